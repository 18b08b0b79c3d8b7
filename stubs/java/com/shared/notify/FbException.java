// Stand-in for a sign-in service's SDK type (Facebook login's exception, under the app's name).
package com.shared.notify;

public class FbException extends RuntimeException {

    public FbException(String message) {
        super(message);
    }
}
