/*
 * Passes reply bodies through unchanged before they are parsed.
 */
package com.cyteLin.notify;

/**
 * Prepares a reply body for parsing. Replies are plain JSON text, so it is returned as it is.
 */
public class JsonDecoder {

    public static String decode(String body) {
        return body;
    }
}
