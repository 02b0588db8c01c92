// Stand-in for the Facebook sign-in library: the states a Session goes through.
package com.facebook;

public enum SessionState {
    /** Made, nobody logged in yet. */
    CREATED,
    /** Logged in. */
    OPENED,
    /** Still logged in, with new permissions granted. */
    OPENED_TOKEN_UPDATED,
    /** Logged out. */
    CLOSED
}
