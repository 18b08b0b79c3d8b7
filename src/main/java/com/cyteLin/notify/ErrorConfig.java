package com.cyteLin.notify;

/**
 * Error handling settings of a ServerSettings.
 */
public class ErrorConfig {
}
