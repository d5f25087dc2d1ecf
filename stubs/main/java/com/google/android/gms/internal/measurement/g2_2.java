// Stand-in for the Play services measurement client (in com.google.android.gms.internal.measurement),
// which no registry serves; app.analytics calls it under the minified names g2_2.f (its getInstance)
// and v() (the AppMeasurementSdk it wraps). Only those two members.
package com.google.android.gms.internal.measurement;

import android.content.Context;
import android.os.Bundle;

import app.measurement.MeasurementApi;

public final class g2_2 {
    private static g2_2 instance;
    private final MeasurementApi sdk = new MeasurementApi();

    private g2_2() {
    }

    /** getInstance(context, origin, name, appId, params): one client per process. */
    public static synchronized g2_2 f(Context context, String origin, String name, String appId, Bundle params) {
        if (instance == null) {
            instance = new g2_2();
        }
        return instance;
    }

    public MeasurementApi v() {
        return sdk;
    }
}
