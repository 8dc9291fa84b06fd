/*
 * Stand-in for Google Play services' fused location API (Play services is a program on the device
 * that this host lacks): the priority constant that LocationTrackingService passes.
 */
package com.google.android.gms.location;

public final class Priority {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private Priority() {}
}
