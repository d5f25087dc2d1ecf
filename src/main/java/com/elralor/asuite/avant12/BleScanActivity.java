package com.elralor.asuite.avant12;

/**
 * The scan screen of the Avant 12: smartkom's, listing the units whose name contains "AVANT" and
 * the last two MAC octets joined (e.g. address AA:BB:CC:DD:EE:FF needs "EEFF" in the name).
 */
public class BleScanActivity extends com.elralor.asuite.smartkom.BleScanActivity {

	@Override
	protected boolean isListedName(String deviceName, String macCheck) {
		return deviceName.toUpperCase().contains("AVANT") && deviceName.contains(macCheck);
	}
}
