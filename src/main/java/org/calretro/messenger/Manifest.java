/*
 * Holds the package's C2D_MESSAGE permission name as a constant.
 */
package org.calretro.messenger;

public final class Manifest { 
    public static final class permission { 
        public static final String C2D_MESSAGE="org.calretro.messenger.permission.C2D_MESSAGE"; 
    } 
}
