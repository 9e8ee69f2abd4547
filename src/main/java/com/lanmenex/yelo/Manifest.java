package com.lanmenex.yelo;

/**
 * Permission name kept as a constant: the system permission that the SMS receiver in
 * AndroidManifest.xml requires of its senders.
 */
public final class Manifest {
   public static final class permission {
       public static final String BROADCAST_SMS
           = "android.permission.BROADCAST_SMS";
   }

}
