/*
 * Holds the same com.galrono permission string as the app package's constant.
 */
package com.slidingmenu.lib;

public final class Manifest { 
    public static final class permission { 
        public static final String C2D_MESSAGE="com.galrono.permission.C2D_MESSAGE";
    } 
}
