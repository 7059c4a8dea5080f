/*
 * Exposes the name of the app's C2D_MESSAGE permission as a Java constant.
 */
package com.pelrivia;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE="com.pelrivia.permission.C2D_MESSAGE";
    }
}
