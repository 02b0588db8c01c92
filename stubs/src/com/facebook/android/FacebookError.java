// Stand-in for the older Facebook sign-in library: the error its request listeners may raise.
package com.facebook.android;

public class FacebookError extends RuntimeException {

    public FacebookError(String message) {
        super(message);
    }
}
