// Stand-in (not project code): replaces play-services-location's LocationRequest; keeps the
// interval and priority that FusedLocationProviderClient hands on to LocationManager.
package com.google.android.gms.location;

/**
 * Has no LocationRequest.create() factory, which the library offers.
 */
public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    long interval = 3600000L;
    int priority = PRIORITY_BALANCED_POWER_ACCURACY;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }
}
