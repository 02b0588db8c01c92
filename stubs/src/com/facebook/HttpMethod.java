// Stand-in for the Facebook sign-in library: how a Graph request is sent.
package com.facebook;

public enum HttpMethod {
    /**
     * Only POST here; the library also has GET and DELETE.
     */
    POST
}
