// Stand-in for a sign-in service's SDK type (Facebook login's Graph response, under the app's name).
package com.shared.notify;

import java.net.HttpURLConnection;

public final class FbGraphResponse {

    private final HttpURLConnection connection;

    public FbGraphResponse(HttpURLConnection connection) {
        this.connection = connection;
    }

    /** The connection the reply came over; may be null. */
    public HttpURLConnection getConnection() {
        return connection;
    }
}
