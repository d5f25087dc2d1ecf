package widget;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

// Keeps the last location given by the GPS_PROVIDER updates
public class GpsListener implements LocationListener {
    Context context;
    Location location;

    public GpsListener(Context context) {
        this.context = context;
        location = new Location(LocationManager.GPS_PROVIDER);
    }

    public Location getLocation() {
        return this.location;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location == null) return;

        this.location.set(location);
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
    }

    @Override
    public void onProviderEnabled(String s) {
    }

    @Override
    public void onProviderDisabled(String s) {
    }
}
