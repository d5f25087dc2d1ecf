/*
 * Turns an AvantConfig, together with app, device and last-known location details, into a JSON
 * string, and refuses to produce a repeat of the previous send. buildData fills a device object
 * and nests in it a data object decoded from the config's slots, weights, mode and level fields.
 * It then compares the data, device fields, time and distance with the state kept from the last
 * accepted call. A match throws DuplicateDataException and leaves that state unchanged; otherwise
 * the state is replaced and the JSON is returned. updateLocation supplies the location used by the
 * next build.
 */
package com.elralor.asuite.avant6;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerDataBuilder {
    public class DuplicateDataException extends Exception {
        public DuplicateDataException(String message) {
            super(message);
        }
    }

    private String        appId;
    private String        appVersion;
    private String        date;
    private String        deviceId;
    private String        deviceType;
    private String        deviceVersion;
    private Location      location;

    private String        lastDate;
    private String        lastDeviceId;
    private String        lastDeviceType;
    private String        lastDeviceVersion;
    private Location      lastLocation;
    private String        lastData;

    Context               context;

    public ServerDataBuilder(Context context) {
        this.context = context;

        appId  = "";
        appVersion = "";
        date  = "";
        deviceId  = "";
        deviceType  = "";
        deviceVersion  = "";
        location  = new Location("");

        lastDate  = "";
        lastDeviceId  = "";
        lastDeviceType  = "";
        lastDeviceVersion  = "";
        lastLocation = new Location("");
        lastData  = "";
    }

    /**
     * Produces a 24-hour, second-precision UTC timestamp with a fixed US-locale pattern; the same
     * string is compared in the duplicate check.
     */
    private String getCurrentDate() {
        Calendar c = Calendar.getInstance();
        System.out.println("Current time => " + c.getTime());

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        String formattedDate = df.format(c.getTime());

        return formattedDate;
    }

    /**
     * Returns the whole payload, or an empty string if building fails before the final toString,
     * since the outer catch swallows the error. The duplicate check and the state update run in
     * both cases.
     */
    public String buildData(String appId, int deviceType, String deviceId, String deviceVersion, AvantConfig config) throws DuplicateDataException {
        String json         = "";
        String dataString   = "";

        LinkedHashMap<Integer, Integer> channelsFilter = new LinkedHashMap<>();

        try {
            // Build data in Json format

            // First we're going to generate json object with device data & location
            this.appId = appId;

            PackageManager manager = context.getPackageManager();
            PackageInfo info = null;
            try {
                info = manager.getPackageInfo(context.getPackageName(), 0);
                // If the package lookup fails, appVersion keeps its earlier value, which is empty
                // on the first call.
                appVersion = info.versionName;
            } catch (PackageManager.NameNotFoundException e) {
            }

            date = getCurrentDate();
            this.deviceId = deviceId;
            this.deviceType = String.valueOf(deviceType);
            this.deviceVersion = deviceVersion;

            JSONObject deviceObject = new JSONObject();
            try {
                deviceObject.put("appId", this.appId);
                deviceObject.put("appVersion", "Android-" + appVersion);
                deviceObject.put("date", date);
                deviceObject.put("language", Locale.getDefault().getLanguage());
                JSONObject deviceLocation = new JSONObject();
                // Zero longitude and latitude mean updateLocation has accepted no fix yet, so the
                // locale country is sent along with the zero coordinates.
                if ((location.getLongitude() == 0) && (location.getLatitude() == 0)) {
                    deviceLocation.put("country", Locale.getDefault().getCountry());
                }
                // Coordinates are rounded half up to five decimals, so 2.1234567 is sent as
                // 2.12346.
                deviceLocation.put("longitude", BigDecimal.valueOf(location.getLongitude()).setScale(5, RoundingMode.HALF_UP).doubleValue());
                deviceLocation.put("latitude", BigDecimal.valueOf(location.getLatitude()).setScale(5, RoundingMode.HALF_UP).doubleValue());
                Bundle b = location.getExtras();
                // A location whose extras carry a true "simulated" flag reports accuracy -1
                // instead of its own value.
                if ((b != null) && b.containsKey("simulated") && b.getBoolean("simulated")) {
                    deviceLocation.put("accuracy", -1);
                }
                else {
                    deviceLocation.put("accuracy", BigDecimal.valueOf(location.getAccuracy()).setScale(5, RoundingMode.HALF_UP).doubleValue());
                }
                deviceLocation.put("altitude", BigDecimal.valueOf(location.getAltitude()).setScale(5, RoundingMode.HALF_UP).doubleValue());
                deviceObject.put("deviceLocation", deviceLocation);
                deviceObject.put("deviceId", this.deviceId);
                deviceObject.put("deviceType", this.deviceType);
                deviceObject.put("deviceVersion", this.deviceVersion);
                deviceObject.put("deviceFamily", 300);
            } catch (JSONException e) {
            }

            // Then, we create the data object
            JSONObject jsonData = new JSONObject();

            JSONObject jsonDC = new JSONObject();

            jsonDC.put("dc0", config.getBitField(0));
            jsonDC.put("dc1", config.getBitField(1));

            jsonData.put("dc", jsonDC);

            JSONArray jsonFilters = new JSONArray();

            byte inp, ch_in, ch_out, bw, m, lev;
            for (int i = 0; i < 20; i++) {
                JSONObject jsonFilter = new JSONObject();
                // A nonzero value marks a used slot. code holds the input in its top two bits and
                // the input channel in its low six, and value holds the bandwidth and output
                // channel the same way, so value 0x5A gives bw 1 and ch_out 26.
                if (config.slots[i].value != 0) {
                    inp = (byte)((config.slots[i].code & 0xC0) >> 6);
                    ch_in = (byte)((config.slots[i].code & 0x3F) >> 0);

                    bw = (byte)((config.slots[i].value & 0xC0) >> 6);
                    ch_out = (byte)((config.slots[i].value & 0x3F) >> 0);

                    // manual is the low nibble of weightsA; level is weightsB as stored.
                    m = (byte)((config.weightsA[i] & 0x0F) >> 0);
                    lev = config.weightsB[i];

                    // Add every channel of the slot to LinkedHashMap
                    for (int j = 0; j <= bw; j++) {
                        channelsFilter.put(ch_out + j, i);
                    }
                }
                else {
                    // An unused slot is still sent, with zeros and manual 3, so each of slots 0 to
                    // 19 gets a filter entry.
                    inp = 0;
                    ch_in = 0;
                    bw = 0;
                    ch_out = 0;
                    m = 3;
                    lev = 0;
                }
                // A slot on input 2 with output channel 1 is reported as DAB below
                if ((inp == 2) && (ch_out == 1)) {
                    // Such a slot is blanked the same way as an unused one.
                    inp = 0;
                    ch_in = 0;
                    bw = 0;
                    ch_out = 0;
                    m = 3;
                    lev = 0;
                }

                jsonFilter.put("id", i);
                jsonFilter.put("input", inp);
                jsonFilter.put("ch_in", ch_in);
                jsonFilter.put("ch_out", ch_out);
                jsonFilter.put("bw", bw);
                jsonFilter.put("manual", m);
                jsonFilter.put("level", lev);

                jsonFilters.put(jsonFilter);
            }

            jsonData.put("filters", jsonFilters);

            // DAB stays off with manual 5 and level 0 unless a slot matches.
            byte dab, dabM, dabLev;
            dab = 0;
            dabM = 5;
            dabLev = 0;

            // Scans 32 slots, more than the 20 sent as filters, so config.slots must hold at least
            // 32 entries. A used slot whose input bits are 2 and whose output channel is 1 turns
            // DAB on. Here m holds the input bits and lev holds the weightsA nibble, and a later
            // match overwrites an earlier one.
            for (int i = 0; i < 32; i++) {
                if (config.slots[i].value != 0) {
                    m = (byte)((config.slots[i].code & 0xC0) >> 6);
                    lev = (byte)((config.weightsA[i] & 0x0F) >> 0);

                    if ((m == 2) && (((config.slots[i].value & 0x3F) >> 0) == 1)) {
                        dab = 1;
                        dabM = lev;
                        dabLev = config.weightsB[i];
                    }
                }
            }

            JSONObject jsonDAB = new JSONObject();
            jsonDAB.put("status", dab);
            jsonDAB.put("manual", dabM);
            jsonDAB.put("level", dabLev);

            jsonData.put("dab", jsonDAB);

            JSONObject jsonFM = new JSONObject();
            jsonFM.put("status", config.mode);
            // Only FM mode 1 sends the low nibble of timeout and the flags value; other modes send
            // 5 and 0.
            if (config.mode == 1) {
                jsonFM.put("manual", (config.timeout & 0x0F) >> 0);
                jsonFM.put("level", config.flags);
            }
            else{
                jsonFM.put("manual", 5);
                jsonFM.put("level", 0);
            }

            jsonData.put("fm", jsonFM);

            jsonData.put("out_level", config.limit);
            jsonData.put("out_eq", config.level);

            // Only the data part is kept for comparison, so the date, location and app fields in
            // the device object do not affect the duplicate check.
            dataString = jsonData.toString();

            deviceObject.put("data", jsonData);

            // Finally we convert both objects to string
            json = deviceObject.toString();
        }
        catch (Exception e) {
        }

        boolean isDuplicate = false;
        try {
            // Both timestamps go through one formatter, so its assumed time zone cancels out in
            // the difference. Until a build has stored lastDate, parsing it fails, the exception
            // is caught and the call does not count as a duplicate.
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            long time1 = formatter.parse(lastDate).getTime();
            long time2 = formatter.parse(date).getTime();
            // The difference is in seconds and is compared below with 7200, which is two hours.
            long diffs = (time2 - time1) / 1000;

            // distanceTo returns metres; the limit below is 100.
            float distance = location.distanceTo(lastLocation);

            // If data was sent less than 2 hours ago, the location moved less
            // than 100 meters and device and config are unchanged, then
            // it is a duplicate send
            if (diffs < (2 * 60 * 60) && distance < 100 && lastDeviceId.equals(this.deviceId) && lastDeviceType.equals(this.deviceType) &&
                    lastDeviceVersion.equals(this.deviceVersion) && lastData.equals(dataString)) {
                isDuplicate = true;
            }
        } catch (Exception e) {
        }
        if (isDuplicate) {
            throw new DuplicateDataException("DataToServer duplicate exception");
        }

        // Reached only when the call is not a duplicate, so a refused call leaves the reference
        // point unchanged and the two-hour window keeps running from the last accepted send.
        lastDate = date;
        lastDeviceId = this.deviceId;
        lastDeviceType = this.deviceType;
        lastDeviceVersion = this.deviceVersion;
        // set copies the fields, so later updateLocation calls do not move lastLocation.
        lastLocation.set(location);
        lastData = dataString;

        return json;
    }

    /**
     * Ignores fixes in which either coordinate is exactly zero; an accepted fix is copied into the
     * held Location rather than kept by reference.
     */
    public void updateLocation(Location location) {
        if ((location.getLatitude() != 0) && (location.getLongitude() != 0)) {
            this.location.set(location);
        }
    }

}
