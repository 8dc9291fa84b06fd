/*
 * Stand-in for Google Play services' fused location API: receives the fixes that
 * FusedLocationProviderClient delivers.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {}
}
