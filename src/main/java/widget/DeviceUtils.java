/*
 * Every method either forwards to AdjustUtils or returns a constant, so changes to the channel
 * plan belong in AdjustUtils. Several pairs return the same thing: channelCapacity and maxChannels
 * give 32, showsDab and hasDab agree, and lowerStart and minChannelFor both give 5.
 */
package widget;

import app.dialog.AdjustUtils;

/**
 * Channel plan and model rules of the Avant 12 family by reference: UHF 21..48 and VHF 5..12, 32
 * filters in all, DAB on input 4. The SAT models (532202, 532204) read levels 4 dB lower.
 */
public class DeviceUtils {

	/**
	 * AdjustUtils ignores ref, so every reference, known or not, gets 21 here and 48 from
	 * lastChannel.
	 */
	public static byte firstChannel(int ref) {
		return AdjustUtils.getMinAdjIndex(ref);
	}

	public static byte lastChannel(int ref) {
		return AdjustUtils.getMaxAdjIndex(ref);
	}

	public static byte lowerStart(int ref) {
		return AdjustUtils.getMinSlotPosition(ref);
	}

	/**
	 * lowerEnd and upperEnd both return 12.
	 */
	public static byte lowerEnd(int ref) {
		return AdjustUtils.getMaxEntryPosition(ref);
	}

	public static byte upperEnd(int ref) {
		return AdjustUtils.getMaxSlotPosition(ref);
	}

	public static int channelCapacity(int ref) {
		return AdjustUtils.maxChannels(ref);
	}

	public static int maxChannels(int ref) {
		return AdjustUtils.maxChannels(ref);
	}

	public static boolean isWideBand(int ref) {
		return false;
	}

	public static boolean usesAltLevels(int ref) {
		return false;
	}

	public static boolean showsDab(int ref) {
		return AdjustUtils.isAutoEntryAllowed(ref);
	}

	public static boolean hasDab(int ref) {
		return AdjustUtils.isAutoEntryAllowed(ref);
	}

	public static boolean hasSatellite(int ref) {
		return AdjustUtils.supportsSatellite(ref);
	}

	public static int minChannelFor(int ref) {
		return AdjustUtils.getMinSlotPosition(ref);
	}

	public static boolean isSupported(int ref) {
		return AdjustUtils.isKnownReference(ref);
	}

	public static boolean hasExtendedPrecision(int ref) {
		return AdjustUtils.isSecondVariant(ref);
	}

	public static int getLevelOffset(int ref) {
		// Gives 4 for 532202 and 532204 and 0 for every other reference, including unknown ones.
		return AdjustUtils.isSecondVariant(ref) ? 4 : 0;
	}

	public static String getModelName(int ref) {
		return AdjustUtils.getModelName(ref);
	}

	public static String getModelCode(int ref) {
		String label = AdjustUtils.formatLabel(ref);
		// Cuts the model name off the front of the label. For 532203 this gives "PRO"; for 532201
		// or an unknown reference the label equals the name, so the result is "". It throws if the
		// label is ever shorter than the name.
		return label.substring(AdjustUtils.getModelName(ref).length()).trim();
	}
}
