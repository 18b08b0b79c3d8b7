// Stand-in for a sign-in service's SDK type (Facebook login's exception).
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        // Only this message constructor exists, whereas the SDK's class also takes a cause or
        // format arguments.
        super(message);
    }
}
