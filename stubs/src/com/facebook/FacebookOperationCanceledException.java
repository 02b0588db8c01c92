// Stand-in for the Facebook sign-in library: the user closed a login or share dialog.
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {

    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
