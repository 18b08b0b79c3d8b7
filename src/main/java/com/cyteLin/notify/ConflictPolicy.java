/*
 * Four named policy constants, carrying no fields or behavior of their own.
 */
package com.cyteLin.notify;

public enum ConflictPolicy {

    REPLACE,
    KEEP,
    APPEND,
    APPEND_OR_REPLACE;
}
