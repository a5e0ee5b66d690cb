package com.dorlatra.mobile.byday;

/**
 * String constants for the permission names this app declares.
 */
public final class Manifest {
    public static final class permission {
        /**
         * For C2DM: The permission that protects your application
         */
        public static final String C2D_MESSAGE = "com.dorlatra.mobile.byday.permission.C2D_MESSAGE";
    }
}
