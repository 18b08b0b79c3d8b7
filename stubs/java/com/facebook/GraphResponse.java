// Stand-in for a sign-in service's SDK type (Facebook login's Graph response).
package com.facebook;

import java.net.HttpURLConnection;

public final class GraphResponse {

    private final HttpURLConnection connection;

    public GraphResponse(HttpURLConnection connection) {
        this.connection = connection;
    }

    /** The connection the reply came over; may be null. */
    public HttpURLConnection getConnection() {
        return connection;
    }
}
