/*
 * Builds a JSON request string describing the app, the device, its last known location and a
 * SmartkomConfig. updateLocation keeps the latest usable fix in a Location that buildJson reads.
 * buildJson also stores the app and device values it is given in fields before writing them out.
 * The data object always carries the DC, filter and output values, and adds the LTE, mode and
 * monitoring blocks only when ConfigReferences accepts the device type and version.
 */
package com.elralor.asuite.smartkom;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;

import com.elralor.asuite.AsuiteActivity;

import app.dialogs.ConfigReferences;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartkomRequestBuilder {

    Context context;
    private String appId;
    private String appVersion;
    private String date;
    private String deviceId;
    private String deviceType;
    private String deviceVersion;
    /**
     * Starts with latitude and longitude at 0, which buildJson treats as having no fix.
     */
    private Location location;

    public SmartkomRequestBuilder(Context ctx) {
        context = ctx;
        appId = "";
        appVersion = "";
        date = "";
        deviceId = "";
        deviceType = "";
        deviceVersion = "";
        location = new Location("");
    }

    /**
     * Current time formatted in UTC as yyyy-MM-dd HH:mm:ss; Locale.US keeps the digits ASCII
     * whatever the device language is. The local time is also printed to standard output.
     */
    private String currentTimestamp() {
        Calendar cal = Calendar.getInstance();
        System.out.println("Current time => " + cal.getTime());
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(cal.getTime());
    }

    /**
     * Returns the request as a JSON string, or an empty string if anything fails, such as a part
     * of _deviceVersion that is not numeric. A JSONException in the header block is swallowed on
     * its own, so the header may be partial while data is still added.
     */
    public String buildJson(String _appId, int _deviceType, String _deviceId, String _deviceVersion, SmartkomConfig cfg) {
        String answer = "";
        try {
            appId = _appId;
            PackageManager manager = context.getPackageManager();
            try {
                appVersion = manager.getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException ex0) {
            }
            date = currentTimestamp();
            deviceId = _deviceId;
            deviceType = String.valueOf(_deviceType);
            deviceVersion = _deviceVersion;
            // Splits the version on dots, and missing parts count as 0: "2.1" gives major 2, minor
            // 1 and patch 0.
            String[] tokens = deviceVersion.split("\\.");
            int major = (tokens.length > 0) ? Integer.parseInt(tokens[0]) : 0;
            int minor = (tokens.length > 1) ? Integer.parseInt(tokens[1]) : 0;
            int patch = (tokens.length > 2) ? Integer.parseInt(tokens[2]) : 0;
            JSONObject root = new JSONObject();
            try {
                root.put("appId", appId);
                root.put("appVersion", "Android-" + appVersion);
                root.put("date", date);
                root.put("language", Locale.getDefault().getLanguage());
                JSONObject deviceLocation = new JSONObject();
                // With no fix, the country code is sent in addition to the zero coordinates.
                if ((location.getLongitude() == 0.0) && (location.getLatitude() == 0.0)) {
                    deviceLocation.put("country", AsuiteActivity.getCountryCode(context));
                } 
                // Coordinates are rounded half-up to five decimals; for example, 40.4167754
                // becomes 40.41678.
                double longitude = BigDecimal.valueOf(location.getLongitude()).setScale(5, RoundingMode.HALF_UP).doubleValue();
                deviceLocation.put("longitude", longitude);
                double latitude = BigDecimal.valueOf(location.getLatitude()).setScale(5, RoundingMode.HALF_UP).doubleValue();
                deviceLocation.put("latitude", latitude);
                Bundle bundle = location.getExtras();
                // A location whose extras flag it as simulated reports an accuracy of -1.
                if ((bundle != null) && (bundle.containsKey("simulated")) && (bundle.getBoolean("simulated"))) {
                    deviceLocation.put("accuracy", -1);
                } else {
                    double accuracy = BigDecimal.valueOf(location.getAccuracy()).setScale(5, RoundingMode.HALF_UP).doubleValue();
                    deviceLocation.put("accuracy", accuracy);
                }
                double altitude = BigDecimal.valueOf(location.getAltitude()).setScale(5, RoundingMode.HALF_UP).doubleValue();
                deviceLocation.put("altitude", altitude);
                root.put("deviceLocation", deviceLocation);
                root.put("deviceId", deviceId);
                root.put("deviceType", deviceType);
                root.put("deviceVersion", deviceVersion);
                root.put("deviceFamily", 100);
            } catch (JSONException ex1) {
            }
            JSONObject data = new JSONObject();
            //========= SMARTKOM TAG =========
            JSONObject bloque = new JSONObject();
            // An unset DC value (0) is sent as 3 when its first flag is 1, otherwise as 4
            for (int m = 0; m < 3; m++) {
                byte value = (cfg.portModes[m] == 0) ? (byte) ((cfg.firstFlags[m] == 1) ? 3 : 4) : cfg.portModes[m];
                bloque.put("dc" + m, value);
            }
            data.put("dc", bloque);
            //========= MULTIPLEX TAG =========
            JSONArray bloque2 = new JSONArray();
            for (int t = 0; t < 32; t++) {
                JSONObject filters = new JSONObject();
                filters.put("id", t);
                filters.put("input", cfg.channels[t].mode);
                filters.put("ch_in", cfg.channels[t].channel);
                filters.put("ch_out", cfg.channels[t].sortKey);
                filters.put("bw", cfg.channels[t].group);
                filters.put("manual", cfg.channels[t].level);
                bloque2.put(filters);
            }
            data.put("filters", bloque2);
            //========= CHANNEL GENERAL TAGS =========
            data.put("out_level", cfg.level);
            data.put("out_eq", cfg.offset);
            data.put("ch_type", cfg.flag);
            //========= EXTRA TAGS =========
            if (ConfigReferences.isValidConfig(_deviceType, major, minor, patch)) {
                JSONObject bloque3 = new JSONObject();
                for (int m = 0; m < 3; m++) {
                    // A firstFlags value of 1 sends the second extra value and anything else sends
                    // the first, the same flag that chooses the DC value above.
                    if (cfg.firstFlags[m] == 1) {
                        bloque3.put("lte" + m, cfg.extraSecond[m]);
                    } else {
                        bloque3.put("lte" + m, cfg.extraFirst[m]);
                    }
                }
                data.put("lte", bloque3);
                data.put("mode", cfg.extraFlag);
                JSONArray bloque4 = new JSONArray();
                for (int t = 0; t < 32; t++) {
                    // Channels whose input channel is 0 are left out of monitoring, so the array
                    // can hold fewer than 32 entries while each id keeps its slot number.
                    if (cfg.channels[t].channel == 0) {
                        continue;
                    }
                    JSONObject monitor = new JSONObject();
                    monitor.put("id", t);
                    monitor.put("ch_in", cfg.channels[t].channel);
                    monitor.put("ch_out", cfg.channels[t].sortKey);
                    monitor.put("level_in_off", cfg.firstPairs[t]);
                    monitor.put("level_in_on", cfg.secondPairs[t]);
                    bloque4.put(monitor);
                }
                data.put("monitoring", bloque4);
            }
            root.put("data", data);
            answer = root.toString();

        } catch (Exception e) {
        }
        return answer;
    }

    /**
     * Ignores fixes with a zero latitude or a zero longitude, so the stored location keeps the
     * last fix that had both nonzero; location.set copies the values rather than keeping a
     * reference to loc.
     */
    public void updateLocation(Location loc) {
        if ((loc.getLatitude() != 0.0) && (loc.getLongitude() != 0.0)) {
            location.set(loc);
        }
    }
}
