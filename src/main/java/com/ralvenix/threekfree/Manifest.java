/*
 * Holds the app's permission name strings as compile-time constants, grouped under a nested class.
 */
package com.ralvenix.threekfree;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.ralvenix.threekfree.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.ralvenix.threekfree.permission.MAPS_RECEIVE";
    }
}
