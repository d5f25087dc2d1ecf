// Stand-in for Play services' AppMeasurementSdk (com.google.android.gms.measurement.api), which no
// registry serves; app.analytics names it app.measurement.MeasurementApi. Only the members it calls.
// No measurement service exists here, so what it is given goes nowhere.
package app.measurement;

import android.os.Bundle;

public class MeasurementApi {
    public void setUserProperty(String origin, String name, Object value) {
    }

    public void logEvent(String origin, String name, Bundle params) {
    }
}
