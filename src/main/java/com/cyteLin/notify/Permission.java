package com.cyteLin.notify;

/**
 * Permissions a ServerSettings grants (as an EnumSet).
 */
public enum Permission {
}
