// Stand-in (not project code): replaces play-services-location's LocationCallback.
package com.google.android.gms.location;

/**
 * Lacks the library's onLocationAvailability.
 */
public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
