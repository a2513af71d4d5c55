/*
 * Exposes one custom permission name as a string constant for other code.
 */
package com.fenrato.metric;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.fenrato.metric.permission.C2D_MESSAGE";
    }
}
