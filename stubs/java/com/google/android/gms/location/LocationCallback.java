// Stand-in for fused location (it needs the Play services app): receives the fixes.
package com.google.android.gms.location;

/**
 * This lacks the SDK's onLocationAvailability, so changes in availability are never reported.
 */
public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
