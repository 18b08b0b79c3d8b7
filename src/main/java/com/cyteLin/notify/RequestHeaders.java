/*
 * Holds a read-only header map that Builder fills with the platform User-Agent, and returns that
 * same map on every getHeaders call.
 */
package com.cyteLin.notify;

import android.text.TextUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A fixed set of HTTP request headers.
 */
public final class RequestHeaders implements HeaderProvider {

    private final Map<String, String> headers;

    RequestHeaders(Map<String, String> headers) {
        // The map is wrapped without being copied, so a caller must not change the map it passes
        // in afterwards.
        this.headers = Collections.unmodifiableMap(headers);
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    public static final class Builder {

        /** The default headers: the platform's User-Agent, when it has one. */
        public RequestHeaders build() {
            Map<String, String> headers = new HashMap<>();
            String agent = System.getProperty("http.agent");
            if (!TextUtils.isEmpty(agent)) {
                headers.put("User-Agent", agent);
            }
            return new RequestHeaders(headers);
        }
    }
}
