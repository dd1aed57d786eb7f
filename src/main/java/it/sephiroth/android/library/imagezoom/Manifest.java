/*
 * Carries an identical copy of the com.galrono permission string for this package.
 */
package it.sephiroth.android.library.imagezoom;

public final class Manifest { 
    public static final class permission { 
        public static final String C2D_MESSAGE="com.galrono.permission.C2D_MESSAGE";
    } 
}
