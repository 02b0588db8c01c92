// Stand-in for the Facebook sign-in library: the error a request, a dialog or a session
// change reports.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
