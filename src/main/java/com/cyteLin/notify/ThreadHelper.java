/*
 * Starts a new thread named by tag for every task, with no pooling.
 */
package com.cyteLin.notify;

/**
 * Runs work off the main thread.
 */
public class ThreadHelper {

    public static void runAsync(String tag, Runnable task) {
        new Thread(task, tag).start();
    }
}
