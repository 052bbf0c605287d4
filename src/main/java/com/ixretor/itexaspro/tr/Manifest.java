package com.ixretor.itexaspro.tr;

/** Holds the permission names declared by the application.
 */
public final class Manifest {
    public static final class permission {
        /**
         * Permissions match by exact string, so keep this identical to the declared name.
         */
        public final static String C2D_MESSAGE="com.lanveria.texas.pokerking.permission.C2D_MESSAGE";
    }
}
