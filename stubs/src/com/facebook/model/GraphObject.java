// Stand-in for the Facebook sign-in library: an object read from the Graph, such as a new post
// ("id") or the logged-in user ("id", "name").
package com.facebook.model;

public interface GraphObject {

    /**
     * Only getProperty here; the library's GraphObject also has setProperty, asMap and more.
     */
    Object getProperty(String propertyName);
}
