package com.lanmenex.yelo;

/**
 * Permission name kept as a constant, namespaced under the app package rather than
 * android.permission.
 */
public final class Manifest {
   public static final class permission {
       public static final String BROADCAST_SMS
           = "com.lanmenex.yelo.android.permission.BROADCAST_SMS";
   }

}
