/*
 * Appends one key=value pair to a query string, always with a leading ampersand. Only the value is
 * URL-encoded as UTF-8; the key goes in as it is, and a null query or value counts as empty.
 */
package com.cyteLin.notify;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds query strings: append("", "a", "b c") gives "&a=b+c".
 */
public class UrlParamBuilder {

    public static String append(String query, String key, String value) {
        try {
            return (query == null ? "" : query) + "&" + key + "=" + URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
