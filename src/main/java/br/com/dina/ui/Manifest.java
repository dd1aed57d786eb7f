/*
 * Holds a single permission name string in a nested permission class.
 */
package br.com.dina.ui;

public final class Manifest {
    public static final class permission {
          public static final String C2D_MESSAGE="com.galrono.permission.C2D_MESSAGE";
    }

}
