/*
 * Builds the JSON report sent to a server from a device's configuration, optional LTE level data
 * and optional channel readings, and suppresses reports that repeat the previous one. buildPayload
 * first writes app, device and location header fields, then decodes the 32 filter slots into a
 * "data" object and gathers the output channels those slots cover. Those channels then drive
 * per-channel monitoring entries. The fields hold the current device location, set through
 * updateLocation, and a snapshot of the last accepted report. That snapshot is compared with each
 * new build, and the build is rejected when it counts as a duplicate.
 */
package com.elralor.asuite.avantx;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;

import com.elralor.asuite.AsuiteActivity;
import app.config.ProductCatalog;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataToServerBuilder {
    Context context;
    private String appId;
    private String appVersion;
    private String date;
    private String deviceId;
    private String deviceType;
    private String deviceVersion;
    /**
     * Current device fix; it starts at latitude and longitude 0 and changes only through
     * updateLocation, so until a usable fix arrives the header carries a country code instead of a
     * position.
     */
    private Location location;
    private String lastDate;
    private String lastDeviceId;
    private String lastDeviceType;
    private String lastDeviceVersion;
    private Location lastLocation;
    /**
     * The last* fields describe the most recently returned payload and are overwritten only when a
     * build is accepted, never when it fails or is a duplicate.
     */
    private String lastData;
    private String lastLevels;
    private String lastMonitoring;
    /**
     * Key subset copied from each monitoring entry into the separate levels list used by the
     * duplicate check.
     */
    private String[] levelKeys = {"id", "ch", "level_in_off", "level_in_on"};
    /**
     * Key subset copied from each monitoring entry into the separate readings list; keys an entry
     * lacks (cber or per) are left out of the copy.
     */
    private String[] monitoringKeys = {"id", "ch", "status", "level", "cnr", "cber", "per"};

    /**
     * Every string starts empty and both locations start at 0,0, so the first duplicate comparison
     * cannot match.
     */
    public DataToServerBuilder(Context context) {
        this.context = context;
        this.appId = "";
        this.appVersion = "";
        this.date = "";
        this.deviceId = "";
        this.deviceType = "";
        this.deviceVersion = "";
        this.location = new Location("");
        this.lastDate = "";
        this.lastDeviceId = "";
        this.lastDeviceType = "";
        this.lastDeviceVersion = "";
        this.lastLocation = new Location("");
        this.lastData = "";
        this.lastLevels = "";
        this.lastMonitoring = "";
    }

    /**
     * Thrown both when building fails and when the result repeats the last accepted payload, so
     * callers tell the cases apart only by the message.
     */
    public static class DataToServerException extends Exception {
        public DataToServerException(String message) {
            super(message);
        }
    }

    /**
     * Formats the current instant in UTC as "yyyy-MM-dd HH:mm:ss" with a fixed US locale, so
     * digits do not depend on the device language.
     */
    private String currentTimestamp() {
        Calendar cal = Calendar.getInstance();
        System.out.println("Current time => " + cal.getTime());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(cal.getTime());
    }

    /**
     * Returns the JSON text of the report, or throws when any step fails or the report counts as a
     * duplicate. configData must be non-null with at least 32 slots, weights and masks; extraData
     * and channelsData may be null. The deviceType argument is the raw number; its string form is
     * what gets stored and compared.
     */
    public String buildPayload(String appId, int deviceType, String deviceId, String deviceVersion, ConfigData configData, ArrayList<ChannelReading> channelsData, ExtraData extraData) throws DataToServerException {
        String data = "";
        String levels = "";
        String monitoring = "";
        String payload = "";
        // Maps each covered output channel to the slot index that covers it; insertion order is
        // kept, and a channel covered again by a later slot keeps its place but takes the later
        // slot index.
        LinkedHashMap<Integer, Integer> monitoredChannels = new LinkedHashMap<>();
        JSONArray levelsList = new JSONArray();
        JSONArray monitoringList = new JSONArray();
        try {
            this.appId = appId;
            // If the package lookup fails, appVersion keeps its previous value, which is empty on
            // the first call.
            PackageManager manager = this.context.getPackageManager();
            try {
                this.appVersion = manager.getPackageInfo(this.context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
            }
            // Saved in a field because the duplicate check below parses it against lastDate.
            this.date = currentTimestamp();
            this.deviceId = deviceId;
            this.deviceType = String.valueOf(deviceType);
            this.deviceVersion = deviceVersion;
            JSONObject json = new JSONObject();
            try {
                json.put("appId", this.appId);
                json.put("appVersion", "Android-" + this.appVersion);
                json.put("date", this.date);
                json.put("language", Locale.getDefault().getLanguage());
                JSONObject locObj = new JSONObject();
                // Only when no fix has been stored yet is the country code added; the coordinates
                // are sent either way.
                if (this.location.getLongitude() == 0.0d && this.location.getLatitude() == 0.0d) {
                    locObj.put("country", AsuiteActivity.getCountryCode(this.context));
                }
                locObj.put("longitude", BigDecimal.valueOf(this.location.getLongitude()).setScale(5, RoundingMode.HALF_UP).doubleValue());
                locObj.put("latitude", BigDecimal.valueOf(this.location.getLatitude()).setScale(5, RoundingMode.HALF_UP).doubleValue());
                Bundle extras = this.location.getExtras();
                // A fix whose extras mark it as simulated reports accuracy -1 instead of its own
                // value.
                if (extras == null || !extras.containsKey("simulated") || !extras.getBoolean("simulated")) {
                    locObj.put("accuracy", BigDecimal.valueOf(this.location.getAccuracy()).setScale(5, RoundingMode.HALF_UP).doubleValue());
                } else {
                    locObj.put("accuracy", -1);
                }
                locObj.put("altitude", BigDecimal.valueOf(this.location.getAltitude()).setScale(5, RoundingMode.HALF_UP).doubleValue());
                json.put("deviceLocation", locObj);
                json.put("deviceId", this.deviceId);
                json.put("deviceType", this.deviceType);
                json.put("deviceVersion", this.deviceVersion);
                json.put("deviceFamily", 200);
            } catch (JSONException e) {
            }
            JSONObject dataJson = new JSONObject();
            JSONObject dcJson = new JSONObject();
            // Without extraData the four bit fields are sent as read; with it, a zero field is
            // replaced by 3 when that input's lte flag is 1 and by 4 otherwise.
            if (extraData == null) {
                dcJson.put("dc0", configData.getBitField(0));
                dcJson.put("dc1", configData.getBitField(1));
                dcJson.put("dc2", configData.getBitField(2));
                dcJson.put("dc3", configData.getBitField(3));
            } else {
                for (int i = 0; i < 4; i++) {
                    byte dc = configData.getBitField(i);
                    if (dc == 0) {
                        dc = extraData.levelsIn[i].lte == 1 ? (byte) 3 : 4;
                    }
                    dcJson.put("dc" + i, (int) dc);
                }
            }
            dataJson.put("dc", dcJson);
            // The lte value per input is lteLevelOn when the flag is 1, else lteLevelOff.
            if (extraData != null) {
                JSONObject lteJson = new JSONObject();
                for (int i2 = 0; i2 < 4; i2++) {
                    if (extraData.levelsIn[i2].lte == 1) {
                        lteJson.put("lte" + i2, extraData.levelsIn[i2].lteLevelOn);
                    } else {
                        lteJson.put("lte" + i2, extraData.levelsIn[i2].lteLevelOff);
                    }
                }
                dataJson.put("lte", lteJson);
                dataJson.put("mode", extraData.mode);
            }
            // Slot bytes pack two values each: the top two bits and the low six bits. For example
            // code 69 (binary 01000101) gives input 1 and ch_in 5, and arg binary 10001010 gives
            // bw 2 and ch_out 10.
            JSONArray filters = new JSONArray();
            for (int i3 = 0; i3 < 32; i3++) {
                JSONObject slot = new JSONObject();
                ConfigData.Slot filter = configData.slots[i3];
                int input;
                int channelIn;
                int level;
                int mode;
                int bw;
                int channelOut;
                // A slot whose arg is zero is treated as unused and sent with zeros and manual
                // mode 3, and it adds nothing to the monitored channels.
                if (filter.arg != 0) {
                    byte code = filter.code;
                    input = (code & 192) >> 6;
                    channelIn = (code & 63) >> 0;
                    // model 532182 with the variant flag keeps the whole output channel in arg, without bandwidth
                    if (deviceType == 532182 && configData.getVariantFlag() == 1) {
                        channelOut = configData.slots[i3].arg & 255;
                        bw = 0;
                    } else {
                        byte arg = configData.slots[i3].arg;
                        bw = (arg & 192) >> 6;
                        channelOut = (arg & 63) >> 0;
                    }
                    // Only the low four bits of the weight are the mode.
                    mode = (configData.weights[i3] & 15) >> 0;
                    level = configData.masks[i3];
                    // For basic-sat devices the stored level is offset by 4 and clamped at 0: 6 is
                    // sent as 2, and 3 is sent as 0.
                    if (ProductCatalog.isBasicSat(deviceType)) {
                        if (level >= 4) {
                            level -= 4;
                        } else {
                            level = 0;
                        }
                    }
                    // A slot covers bw + 1 consecutive output channels; with ch_out 10 and bw 2 it
                    // registers channels 10, 11 and 12.
                    for (int b = 0; b <= bw; b++) {
                        monitoredChannels.put(channelOut + b, i3);
                    }
                } else {
                    input = 0;
                    channelIn = 0;
                    level = 0;
                    mode = 3;
                    bw = 0;
                    channelOut = 0;
                }
                slot.put("id", i3);
                slot.put("input", input);
                slot.put("ch_in", channelIn);
                slot.put("ch_out", channelOut);
                slot.put("bw", bw);
                slot.put("manual", mode);
                slot.put("level", level);
                filters.put(slot);
            }
            dataJson.put("filters", filters);
            JSONObject fmJson = new JSONObject();
            fmJson.put("status", configData.flag);
            // When the FM flag is off, fixed values are sent (manual 5, level 0) regardless of the
            // reserved bytes.
            if (configData.flag == 1) {
                fmJson.put("manual", (configData.reservedB & 15) >> 0);
                if (ProductCatalog.isBasicSat(deviceType)) {
                    byte fmLevel = configData.reservedC;
                    if (fmLevel >= 4) {
                        fmJson.put("level", fmLevel - 4);
                    } else {
                        fmJson.put("level", 0);
                    }
                } else {
                    fmJson.put("level", configData.reservedC);
                }
            } else {
                fmJson.put("manual", 5);
                fmJson.put("level", 0);
            }
            dataJson.put("fm", fmJson);
            // Americas devices report the limit, step and variant as a "catv" block plus ch_type;
            // others report them as a "sat" block with variant as lnb. In both blocks a limit of
            // 31 means status 0.
            if (ProductCatalog.isAmericasEdition(deviceType)) {
                JSONObject catvJson = new JSONObject();
                if (configData.limit == 31) {
                    catvJson.put("status", 0);
                } else {
                    catvJson.put("status", 1);
                }
                catvJson.put("at", configData.limit);
                catvJson.put("eq", configData.step);
                dataJson.put("catv", catvJson);
                dataJson.put("ch_type", configData.variant);
            } else {
                JSONObject satJson = new JSONObject();
                if (configData.limit == 31) {
                    satJson.put("status", 0);
                } else {
                    satJson.put("status", 1);
                }
                satJson.put("at", configData.limit);
                satJson.put("eq", configData.step);
                satJson.put("lnb", configData.variant);
                dataJson.put("sat", satJson);
            }
            // Same basic-sat offset of 4 as the slot levels, but here without clamping.
            if (ProductCatalog.isBasicSat(deviceType)) {
                dataJson.put("out_level", configData.version - 4);
            } else {
                dataJson.put("out_level", configData.version);
            }
            dataJson.put("out_eq", configData.offset);
            // Captured before the monitoring array is added, so the duplicate check compares only
            // the configuration part of the data object.
            data = dataJson.toString();
            // monitoring is sent when there are LTE levels or channel readings
            if (extraData != null || (channelsData != null && channelsData.size() > 0)) {
                // One entry per covered channel, in the order the channels were first registered.
                JSONArray monitoringLevels = new JSONArray();
                for (Integer channel : monitoredChannels.keySet()) {
                    Integer output = monitoredChannels.get(channel);
                    int firstChannel;
                    // Recomputes the covering slot's first output channel with the same rule used
                    // when the slot was decoded.
                    if (deviceType == 532182 && configData.getVariantFlag() == 1) {
                        firstChannel = configData.slots[output.intValue()].arg & 255;
                    } else {
                        firstChannel = (configData.slots[output.intValue()].arg & 63) >> 0;
                    }
                    // delta is the channel's offset inside its slot, applied to the slot's input
                    // channel: with ch_in 5 and first ch_out 10, channel 11 is reported as ch_in
                    // 6.
                    if (channel.intValue() >= firstChannel) {
                        int delta = channel.intValue() - firstChannel;
                        int start = ((configData.slots[output.intValue()].code & 63) >> 0) + 0;
                        JSONObject slot2 = new JSONObject();
                        slot2.put("id", output);
                        slot2.put("ch_in", start + delta);
                        slot2.put("ch_out", channel);
                        if (extraData != null) {
                            slot2.put("level_in_off", extraData.getLevelInOff(output.intValue(), delta));
                            slot2.put("level_in_on", extraData.getLevelInOn(output.intValue(), delta));
                        }
                        if (channelsData != null && channelsData.size() > 0) {
                            Iterator<ChannelReading> it = channelsData.iterator();
                            while (it.hasNext()) {
                                ChannelReading cr = it.next();
                                // Only the first reading whose header equals the channel is used;
                                // channels without a reading get no status or level fields.
                                if (cr.header == channel.intValue()) {
                                    if (cr.lock == 1) {
                                        slot2.put("status", (int) cr.standard);
                                    } else {
                                        slot2.put("status", 0);
                                    }
                                    // Whole and decimal parts are joined as text: level 45 with
                                    // decimal 3 becomes 45.3. For cnr the decimal is divided by 10
                                    // first, so 12 with 57 becomes 12.5.
                                    slot2.put("level", Double.parseDouble(((int) cr.level) + "." + ((int) cr.levelDecimal)));
                                    slot2.put("cnr", Double.parseDouble(((int) cr.cnr) + "." + (cr.cnrDecimal / 10)));
                                    if (cr.standard == 1) {
                                        // Standard 1 reports cber and standard 2 reports per, each
                                        // rebuilt from a mantissa and exponent: mantissa 34 with
                                        // exponent 5 becomes "3.4E-5", that is 0.000034.
                                        slot2.put("cber", Double.parseDouble(String.valueOf(cr.cberMantissa / 10) + "." + (cr.cberMantissa % 10) + "E-" + ((int) cr.cberExponent)));
                                    } else if (cr.standard == 2) {
                                        slot2.put("per", Double.parseDouble(String.valueOf(cr.perMantissa / 10) + "." + (cr.perMantissa % 10) + "E-" + ((int) cr.perExponent)));
                                    }
                                    break;
                                }
                            }
                        }
                        monitoringLevels.put(slot2);
                    }
                }
                dataJson.put("monitoring", monitoringLevels);
                // Splits every entry into the two key subsets; if reading an entry fails, the loop
                // stops and keeps what it has copied so far.
                int i4 = 0;
                while (i4 < monitoringLevels.length()) {
                    try {
                        JSONObject monitoringLevel = monitoringLevels.getJSONObject(i4);
                        if (extraData != null) {
                            levelsList.put(new JSONObject(monitoringLevel, this.levelKeys));
                        }
                        if (channelsData != null && channelsData.size() > 0) {
                            monitoringList.put(new JSONObject(monitoringLevel, this.monitoringKeys));
                        }
                        i4++;
                    } catch (Exception e) {
                        break;
                    }
                }
                // An empty list leaves its string empty, which the duplicate check treats as
                // "nothing to compare".
                if (levelsList.length() > 0) {
                    levels = levelsList.toString();
                }
                if (monitoringList.length() > 0) {
                    monitoring = monitoringList.toString();
                }
            }
            try {
                json.put("data", dataJson);
                payload = json.toString();
            } catch (Exception e) {
            }
        } catch (Exception e) {
            // a build failure is reported to the caller and the last-sent state is kept
            throw new DataToServerException("DataToServer build exception: " + e);
        }
        // A report counts as a duplicate when it is under 7200 seconds (two hours) newer than the
        // last accepted one and within 100 metres of it. Its device id, type, version and
        // configuration data must also match. Levels and readings must match too, but only when
        // the new report has them.
        boolean duplicated = false;
        try {
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            // Before any payload has been accepted, lastDate is empty and cannot be parsed, so the
            // exception is swallowed and the report is never a duplicate.
            Date oldDate = dateFormat.parse(this.lastDate);
            Date newDate = dateFormat.parse(this.date);
            if (((newDate.getTime() - oldDate.getTime()) / 1000 < 7200 && this.location.distanceTo(this.lastLocation) < 100.0f && this.lastDeviceId.equals(this.deviceId) && this.lastDeviceType.equals(this.deviceType) && this.lastDeviceVersion.equals(this.deviceVersion) && this.lastData.equals(data) && (levelsList.length() == 0 || this.lastLevels.equals(levels))) && (monitoringList.length() == 0 || this.lastMonitoring.equals(monitoring))) {
                duplicated = true;
            }
        } catch (Exception e) {
        }
        // Only an accepted report replaces the snapshot; the location is copied into the existing
        // lastLocation object rather than shared.
        if (!duplicated) {
            this.lastDate = this.date;
            this.lastDeviceId = this.deviceId;
            this.lastDeviceType = this.deviceType;
            this.lastDeviceVersion = this.deviceVersion;
            this.lastLocation.set(this.location);
            this.lastData = data;
            this.lastLevels = levels;
            this.lastMonitoring = monitoring;
            return payload;
        }
        // A duplicate leaves the snapshot unchanged, so later builds keep being compared with the
        // last report that was actually returned.
        throw new DataToServerException("DataToServer duplicate exception");
    }

    /**
     * A fix is accepted only when both latitude and longitude are non-zero; otherwise the previous
     * fix, or the initial 0,0, stays in place.
     */
    public void updateLocation(Location newLocation) {
        if (newLocation.getLatitude() != 0.0d && newLocation.getLongitude() != 0.0d) {
            this.location.set(newLocation);
        }
    }
}
