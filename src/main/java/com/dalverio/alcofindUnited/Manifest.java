/*
 * Exposes the package's custom MAPS_RECEIVE permission name as a string constant for code
 * references.
 */
package com.dalverio.alcofindUnited;

public final class Manifest {
    public static final class permission {
        public final static String MAPS_RECEIVE = "com.dalverio.alcofindUnited.permission.MAPS_RECEIVE";
    }
}
