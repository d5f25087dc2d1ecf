/*
 * Builds a JSON string that describes the app, the device, its last known location and the
 * settings held in a MixerConfig. A caller constructs it with a Context, may pass location fixes
 * to updateLocation, and then calls buildJson, which refreshes the cached identity fields, stamps
 * the current UTC time and writes the mixer data under "data". The location is the only state
 * carried between calls, since every other field is overwritten on each build. Exceptions are
 * caught inside buildJson, so callers always get a string back, which may be empty.
 */
package com.elralor.asuite.smartnova;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;

import com.elralor.asuite.AsuiteActivity;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import app.channel.ChannelCapacity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigJsonBuilder {

    /**
     * Supplies the package manager for the app version and the argument for the country-code
     * lookup.
     */
    Context context;
    private String appId;
    private String appVersion;
    private String date;
    private String deviceId;
    private String deviceType;
    private String deviceVersion;

    /**
     * Starts as a Location with an empty provider at 0,0, which buildJson treats as unknown;
     * updateLocation overwrites this object in place instead of replacing it.
     */
    private Location location;

    public ConfigJsonBuilder(Context context) {
        this.context = context;
        this.appId = "";
        this.appVersion = "";
        this.date = "";
        this.deviceId = "";
        this.deviceType = "";
        this.deviceVersion = "";
        this.location = new Location("");
    }

    /**
     * Formats the current instant with the pattern "yyyy-MM-dd HH:mm:ss" in UTC. Locale.US keeps
     * the digits ASCII whatever the device locale is. The local time is also printed to standard
     * output.
     */
    private String currentTimestamp() {
        Calendar currentTime = Calendar.getInstance();
        System.out.println("Current time => " + currentTime.getTime());


        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        String currdate = df.format(currentTime.getTime());
        return currdate;
    }

    /**
     * Returns "" when anything throws before toString runs, because the outer catch leaves json at
     * its initial value. For example, a version part such as "x" in "2.x" makes parseInt throw
     * before any JSON exists. mixerConfig needs at least 32 filters and at least three entries in
     * dcModes, lteSelect, lteOn and lteOff.
     */
    public String buildJson(String appId, int deviceModel, String deviceIdString, String deviceVersion, MixerConfig mixerConfig) {
        String json = "";
        try {
            this.appId = appId;
            PackageManager packageManager = context.getPackageManager();
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                // If the lookup fails, appVersion keeps its previous value, which is "" on the
                // first call, so the output becomes just "Android-".
                this.appVersion = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
            }
            this.date = currentTimestamp();
            this.deviceId = deviceIdString;
            this.deviceType = String.valueOf(deviceModel);

            this.deviceVersion = deviceVersion;
            // "2.1.7" gives 2, 1, 7 and "3" gives 3, 0, 0. These numbers are only used for the
            // monitoring capability check below.
            String[] versionParts = deviceVersion.split("\\.");
            int major = versionParts.length > 0 ? Integer.parseInt(versionParts[0]) : 0;
            int minor = versionParts.length > 1 ? Integer.parseInt(versionParts[1]) : 0;
            int bugfix = versionParts.length > 2 ? Integer.parseInt(versionParts[2]) : 0;

            byte dcChans = 4, dcClass, filtIdx;

            JSONObject mainObject = new JSONObject();
            // If a put here fails, mainObject stays partly filled and the build goes on to the
            // mixer section.
            try {
                mainObject.put("appId", appId);
                mainObject.put("appVersion", "Android-" + this.appVersion);
                mainObject.put("date", this.date);
                mainObject.put("language", Locale.getDefault().getLanguage());

                JSONObject deviceLocation = new JSONObject();

                // 0,0 is the constructor's unset position. In that case the country code is added,
                // and the coordinates are still written as 0.0.
                if (location.getLongitude() == 0 && location.getLatitude() == 0)
                    deviceLocation.put("country", AsuiteActivity.getCountryCode(context));

                // Rounds to five decimals half-up, so 48.1234567 becomes 48.12346.
                deviceLocation.put("longitude", BigDecimal.valueOf(location.getLongitude()).setScale(5, RoundingMode.HALF_UP).doubleValue());
                deviceLocation.put("latitude", BigDecimal.valueOf(location.getLatitude()).setScale(5, RoundingMode.HALF_UP).doubleValue());
                Bundle locBundle = location.getExtras();
                // A fix whose extras carry a true "simulated" flag reports accuracy -1 instead of
                // its measured accuracy.
                if (locBundle != null
                        && locBundle.containsKey("simulated")
                        && locBundle.getBoolean("simulated")) {
                    deviceLocation.put("accuracy", -1);
                } else {
                    deviceLocation.put("accuracy", BigDecimal.valueOf(location.getAccuracy()).setScale(5, RoundingMode.HALF_UP).doubleValue());
                }
                deviceLocation.put("altitude", BigDecimal.valueOf(location.getAltitude()).setScale(5, RoundingMode.HALF_UP).doubleValue());

                mainObject.put("deviceLocation", deviceLocation);
                mainObject.put("deviceId", this.deviceId);
                mainObject.put("deviceType", this.deviceType);
                mainObject.put("deviceVersion", this.deviceVersion);
                mainObject.put("deviceFamily", 400);
            } catch (JSONException e) {
            }

            JSONObject deviceConfig = new JSONObject();
            JSONObject dc = new JSONObject();
            // Runs for dcIdx 0 to 2, because dcChans - 1 is 3, which gives the keys dc0 to dc2.
            // Mode 0 maps to class 3 when that band's lteSelect is 1 and to 4 otherwise; any other
            // mode passes through unchanged, so mode 2 stays 2.
            for (byte dcIdx = 0; dcIdx < dcChans - 1; dcIdx++) {
                if (mixerConfig.dcModes[dcIdx] == 0)
                    if (mixerConfig.lteSelect[dcIdx] == 1)
                        dcClass = 3;
                    else
                        dcClass = 4;
                else
                    dcClass = mixerConfig.dcModes[dcIdx];
                dc.put("dc" + dcIdx, dcClass);
            }
            deviceConfig.put("dc", dc);

            JSONArray inputArray = new JSONArray();

            // Emits one object for each of the 32 slots, empty ones included, so every id equals
            // its array index.
            for (filtIdx = 0; filtIdx < 32; filtIdx++) {
                JSONObject input = new JSONObject();
                input.put("id", filtIdx);
                input.put("input", mixerConfig.filters[filtIdx].group);
                input.put("ch_in", mixerConfig.filters[filtIdx].channel);
                input.put("ch_out", mixerConfig.filters[filtIdx].sortKey);
                input.put("bw", mixerConfig.filters[filtIdx].flag);
                input.put("manual", mixerConfig.filters[filtIdx].variant);
                inputArray.put(input);
            }
            deviceConfig.put("filters", inputArray);
            deviceConfig.put("out_level", mixerConfig.outLevel);
            deviceConfig.put("out_eq", mixerConfig.outEq);
            deviceConfig.put("ch_type", mixerConfig.chType);

            // The lte and monitoring sections are added only when
            // ChannelCapacity.supportsMonitoring returns true for this model and the parsed
            // version.
            boolean productIsSmartNovaT = ChannelCapacity.supportsMonitoring(deviceModel, major, minor, bugfix);
            if (productIsSmartNovaT) {
                JSONObject ltes = new JSONObject();
                // Covers bands 0 to 2. A selected band reports its lteOn value and any other band
                // its lteOff value.
                for (byte ltIdx = 0; ltIdx < 3; ltIdx++) {
                    if (mixerConfig.lteSelect[ltIdx] == 1)
                        ltes.put("lte" + ltIdx, mixerConfig.lteOn[ltIdx]);
                    else
                        ltes.put("lte" + ltIdx, mixerConfig.lteOff[ltIdx]);
                }
                deviceConfig.put("lte", ltes);
                deviceConfig.put("mode", mixerConfig.monitorMode);

                JSONArray chArray = new JSONArray();
                // Lists only the slots whose channel is nonzero, so the ids here can skip numbers.
                for (byte chIdx = 0; chIdx < 32; chIdx++) {
                    if (mixerConfig.filters[chIdx].channel != 0) {
                        JSONObject ch = new JSONObject();
                        ch.put("id", chIdx);
                        ch.put("ch_in", mixerConfig.filters[chIdx].channel);
                        ch.put("ch_out", mixerConfig.filters[chIdx].sortKey);
                        ch.put("level_in_off", mixerConfig.levelInOff[chIdx]);
                        ch.put("level_in_on", mixerConfig.levelInOn[chIdx]);
                        chArray.put(ch);
                    }
                }
                deviceConfig.put("monitoring", chArray);
            }

            mainObject.put("data", deviceConfig);
            json = mainObject.toString();

        } catch (Exception e) {
        }

        return json;
    }

    /**
     * Copies a fix only when both latitude and longitude are nonzero. The values are copied into
     * the held Location, so the caller's object is never kept.
     */
    public void updateLocation(Location newLocation) {
        if (newLocation.getLatitude() != 0 && newLocation.getLongitude() != 0)
            location.set(newLocation);
    }
}
