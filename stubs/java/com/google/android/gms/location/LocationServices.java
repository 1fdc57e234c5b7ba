package com.google.android.gms.location;

import android.content.Context;

/**
 * Stand-in for the location part of Google Play services, whose fused location provider only works
 * through the Play services app. Replaces the served class of the same name; LocationRequest and
 * LocationResult stay the served ones. See {@link FusedLocationProviderClient}.
 */
public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context.getApplicationContext());
    }
}
