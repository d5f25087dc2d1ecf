/*
 * Handles OK in the location-permission rationale dialog by asking again for fine location through
 * the activity's launcher, whose result returns to onLocationPermissionResult.
 */
package com.elralor.asuite;

import android.content.DialogInterface;

class LocationPermissionClickListener implements DialogInterface.OnClickListener {
    final AsuiteActivity activity;

    LocationPermissionClickListener(AsuiteActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        activity.locationPermissionLauncher.launch(android.Manifest.permission.ACCESS_FINE_LOCATION);
    }
}
