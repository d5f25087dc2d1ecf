package app.dialog;

/**
 * Reference catalog of the Avant 12 family (REF. 532201 to 532204), like the catalogs of the
 * other families. 532202 and 532204 are the SAT models (satellite IF input, SAT/DCSS table),
 * 532203 and 532204 the PRO models. All four share one channel plan and one configuration file.
 */
public class AdjustUtils {

	public static boolean isAvant12Reference(int ref) {
		return ref >= 532201 && ref <= 532204;
	}

	public static boolean isKnownReference(int ref) {
		return isAvant12Reference(ref);
	}

	public static String getModelName(int ref) {
		return "AVANT 12";
	}

	// Label shown in the action bar and in the reference picker
	public static String formatLabel(int ref) {
		switch (ref) {
			case 532201: return "AVANT 12";
			case 532202: return "AVANT 12 SAT";
			case 532203: return "AVANT 12 PRO";
			case 532204: return "AVANT 12 PRO\u00B7SAT";
			default: return "AVANT 12";
		}
	}

	// Every Avant 12 works in dBuV by default
	public static boolean usesAlternateUnits(int ref) {
		return false;
	}

	public static boolean supportsAutoProgramming(int ref) {
		return ref == 532203 || ref == 532204;
	}

	// SAT models: the SAT source may be a DCSS table (slot 5), sent as a sub-config
	public static boolean isAutoRef(int ref) {
		return supportsSat(ref);
	}

	public static boolean supportsSat(int ref) {
		return ref == 532202 || ref == 532204;
	}

	public static boolean supportsSatellite(int ref) {
		return supportsSat(ref);
	}

	// Satellite IF input
	public static boolean isFi(int ref) {
		return supportsSat(ref);
	}

	// CATV input in place of the satellite IF
	public static boolean isCatv(int ref) {
		return isKnownReference(ref) && !supportsSat(ref);
	}

	public static boolean isDirect(int ref) {
		return false;
	}

	public static boolean isFirstVariant(int ref) {
		return isKnownReference(ref) && !supportsSat(ref);
	}

	// The SAT models show the reference level 4 dB lower
	public static boolean isSecondVariant(int ref) {
		return supportsSat(ref);
	}

	// Name of the file that holds the saved configurations of the family
	public static String getConfigKey(int ref) {
		return "config_avant12.xml";
	}

	public static String getSlotName(int ref) {
		return getConfigKey(ref);
	}

	public static int maxChannels(int ref) {
		return 32;
	}

	// UHF channels 21..48 and VHF channels 5..12 (inputs and outputs)
	public static byte getMinAdjIndex(int ref) {
		return 21;
	}

	public static byte getMaxAdjIndex(int ref) {
		return 48;
	}

	public static byte getMinSlotPosition(int ref) {
		return 5;
	}

	public static byte getMaxEntryPosition(int ref) {
		return 12;
	}

	public static byte getMaxSlotPosition(int ref) {
		return 12;
	}

	// The DAB entry (in 1, out 1)
	public static boolean isAutoEntryAllowed(int ref) {
		return isKnownReference(ref);
	}
}
