/*
 * Turns a DeviceConfig and app and device details into one JSON report string. updateLocation
 * stores the latest usable location, and buildReport reads it when it writes the "deviceLocation"
 * block. buildReport then reads the config's fixed-size arrays to build the "data" section. Levels
 * are lowered by an offset chosen per device type and never go below zero. Any exception outside
 * the inner JSON block makes buildReport return an empty string.
 */
package com.elralor.asuite.avant12;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import widget.DeviceUtils;

public class DeviceReportBuilder {

	Context context;
	private Location deviceLocation;
	private String appId;
	private String appVersion;
	private String date;
	private String deviceId;
	private String deviceType;
	private String deviceVersion;

	public DeviceReportBuilder(Context context){
		this.context = context;
		this.appId = "";
		this.appVersion = "";
		this.date = "";
		this.deviceId = "";
		this.deviceType = "";
		this.deviceVersion = "";
		// The location starts at 0,0, so reports include a country code until updateLocation
		// stores a real position.
		this.deviceLocation = new Location("");
	}
	
	/**
	 * Gives the current time in UTC as "yyyy-MM-dd HH:mm:ss"; Locale.US keeps the digits ASCII
	 * whatever the device locale is. It also prints the local time to standard output.
	 */
	private String formatTimestamp(){
		Calendar c = Calendar.getInstance();
		System.out.println("Current time => "+c.getTime());
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		return df.format(c.getTime());
	}
	
	/**
	 * Saves the arguments into fields, then builds the report. inputModes, lowBits, extraA and
	 * extraB need at least 4 entries, and channels, levels, firstCodes and secondCodes need at
	 * least 32; with fewer entries, or a null config, the outer catch returns "".
	 */
	public String buildReport(String appId, int deviceType, String id, String version, DeviceConfig deviceConfig) {
		String report = "";
		try {
			this.appId = appId;
			PackageInfo pInfo;
			
			PackageManager m = context.getPackageManager();
		    // If the package lookup fails, appVersion keeps its earlier value, which is "" at
		    // first, so the report shows "Android-".
		    try {
		    	pInfo = m.getPackageInfo(context.getPackageName(), 0);
		    	this.appVersion = pInfo.versionName;
		    } catch (PackageManager.NameNotFoundException e) {
		    }
			
			this.date = formatTimestamp(); 
			this.deviceId = id;
			this.deviceType = String.valueOf(deviceType);
			this.deviceVersion = version;
			//Builds the report
			JSONObject jRpt = new JSONObject();
			// A JSONException here is swallowed, and building goes on without the fields that were
			// not yet added.
			try {
				jRpt.put("appId", this.appId);
				jRpt.put("appVersion","Android-" + this.appVersion);
				jRpt.put("date", this.date);
				jRpt.put("language", Locale.getDefault().getLanguage());
				
				JSONObject jLocation = new JSONObject();
				// The country is added only when both coordinates are exactly zero, meaning no
				// location has been stored.
				if(deviceLocation.getLongitude() == 0 && deviceLocation.getLatitude() == 0) {
					jLocation.put("country", AsuiteActivity.getCountryCode(context));
				}
                // Coordinates are rounded half-up to five decimals, so 12.3456789 becomes
                // 12.34568.
                jLocation.put("longitude", BigDecimal.valueOf(deviceLocation.getLongitude())
                        .setScale(5, RoundingMode.HALF_UP).doubleValue());
                jLocation.put("latitude", BigDecimal.valueOf(deviceLocation.getLatitude())
                        .setScale(5, RoundingMode.HALF_UP).doubleValue());
                Bundle extras = deviceLocation.getExtras();
                // A location whose extras mark it as simulated reports accuracy -1 in place of its
                // real value.
                if(extras != null && extras.containsKey("simulated") && extras.getBoolean("simulated") ) {
                    jLocation.put("accuracy",-1);
                } else {
                    jLocation.put("accuracy", BigDecimal.valueOf(deviceLocation.getAccuracy())
                            .setScale(5, RoundingMode.HALF_UP).doubleValue());
                }
                jLocation.put("altitude", BigDecimal.valueOf(deviceLocation.getAltitude())
                        .setScale(5, RoundingMode.HALF_UP).doubleValue());

				jRpt.put("deviceLocation", jLocation);

				jRpt.put("deviceId", this.deviceId);
				jRpt.put("deviceType", this.deviceType);
				jRpt.put("deviceVersion", this.deviceVersion);
				jRpt.put("deviceFamily", 210);
			} catch (JSONException e) {
			}

			
			// This per-device-type offset is taken away from each level below.
			int offset = DeviceUtils.getLevelOffset(deviceType);

			//Builds the data
			JSONObject data = new JSONObject();
			JSONObject jDc = new JSONObject(); 

            
            for (int i=0; i<4; i++) {
            	byte inp = deviceConfig.inputModes[i]; 
                // an unset input mode is reported as 3 or 4 depending on the flag
                if (inp == 0) {
                	// For example, with inputModes[2] == 0 and lowBits[2] == 1 the report gives
                	// dc2 = 3; with any other lowBits value it gives 4.
                	inp = (byte) ((deviceConfig.lowBits[i] == 1) ? 3 : 4);
                }
            	jDc.put("dc"+i, inp);
            }
            
			data.put("dc", jDc);

			JSONObject jLte = new JSONObject();

            for (int i=0; i<4; i++) {
            	// lowBits[i] == 1 selects extraB[i]; any other value selects extraA[i].
            	if (deviceConfig.lowBits[i] == 1) {
                    jLte.put("lte"+i, deviceConfig.extraB[i]);
            	} else {
                    jLte.put("lte"+i, deviceConfig.extraA[i]);
            	}
            }

			data.put("lte", jLte);
			
			data.put("mode", deviceConfig.count);

			JSONArray jFilters = new JSONArray();
			for (int i=0; i<32;i++){
				JSONObject jFilter = new JSONObject();
				jFilter.put("id",i);
				jFilter.put("input", deviceConfig.channels[i].polarity);
				jFilter.put("ch_in", deviceConfig.channels[i].lnbType);
				jFilter.put("ch_out", deviceConfig.channels[i].position);
				jFilter.put("bw", deviceConfig.channels[i].band);
				jFilter.put("manual", deviceConfig.channels[i].toneMode);
                // With offset 20, a level of 50 is reported as 30, and a level of 10 is reported
                // as 0, not -10.
                if (deviceConfig.levels[i] >= offset) {
                    jFilter.put("level", deviceConfig.levels[i] - offset);
                } else {
                    jFilter.put("level", 0);
                }

				jFilters.put(jFilter);
			}

			data.put("filters", jFilters);
		
			JSONObject jFm = new JSONObject();
			jFm.put("status", deviceConfig.enabled);
			jFm.put("manual", deviceConfig.level);
			if (deviceConfig.lastIndex >= offset) {
				jFm.put("level", deviceConfig.lastIndex - offset);
			} else {
				jFm.put("level", 0);
			}

			data.put("fm", jFm);
		
			JSONObject jSat = new JSONObject();
			// maxIndex 31 gives status 0; any other value gives status 1.
			if(deviceConfig.maxIndex == 31){
				jSat.put("status", 0);
			} else {
				jSat.put("status", 1);
			}
			jSat.put("at", deviceConfig.maxIndex);
			jSat.put("eq", deviceConfig.offset);
			jSat.put("lnb", deviceConfig.slot);

			data.put("sat",jSat);
			
			// Same clamp as the filter levels: with limit 5 and offset 8 the value is 0.
			data.put("out_level", Math.max(deviceConfig.limit - offset, 0));
			data.put("out_eq", deviceConfig.minSlot);
			data.put("ch_type", deviceConfig.reserved);

			JSONArray jMon = new JSONArray();
			for (int i=0; i<32;i++){
				// Only channels with a nonzero lnbType are listed. Each keeps its own index as id,
				// so the ids can skip numbers.
				if (deviceConfig.channels[i].lnbType != 0) {
                    JSONObject jFilter = new JSONObject();
                    jFilter.put("id", i);
                    jFilter.put("ch_in", deviceConfig.channels[i].lnbType);
                    jFilter.put("ch_out", deviceConfig.channels[i].position);
                    jFilter.put("level_in_off", deviceConfig.firstCodes[i]);
                    jFilter.put("level_in_on", deviceConfig.secondCodes[i]);

                    jMon.put(jFilter);
                }
			}
				
			data.put("monitoring", jMon);

			
			jRpt.put("data", data);

			report = jRpt.toString();
		} catch(Exception e) {

		}
		return report;
	}
	
	public void updateLocation(Location l){
		// A location is stored only when both coordinates are nonzero. Location.set copies its
		// values into the existing object, so later changes to l do not reach the report.
		if(l.getLatitude() != 0 && l.getLongitude() != 0) {
			this.deviceLocation.set(l);
		}
	}

}
