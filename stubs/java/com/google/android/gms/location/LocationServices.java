// Stand-in (not project code): replaces com.google.android.gms:play-services-location, whose fused
// location provider needs Google Play services. The client it hands out passes requests on to
// Android's LocationManager (which Robolectric serves).
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
