// Stand-in for the Facebook sign-in library: the logged-in user, a GraphObject with "id" and
// "name".
package com.facebook.model;

/**
 * Lacks the library's getters such as getId and getName, so "id" and "name" are read only with
 * getProperty.
 */
public interface GraphUser extends GraphObject {
}
