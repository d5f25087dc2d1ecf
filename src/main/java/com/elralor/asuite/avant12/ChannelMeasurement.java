package com.elralor.asuite.avant12;

/**
 * One monitoring sample. AvantDevice fills the 0x09 fields (state, levels of the input, output,
 * supply and the nine bands) and the 0x0A search fields (lnbStatus, band, channel); the monitor
 * page and the PDF report read the channel reception fields. Samples sort by channel.
 */
public class ChannelMeasurement implements Comparable<ChannelMeasurement> {
	// 0x09 monitoring reply
	public int state;
	public int inputLevel;
	public int outputLevel;
	public int supplyLevel;
	public int bandLevel1, bandLevel2, bandLevel3, bandLevel4, bandLevel5, bandLevel6, bandLevel7, bandLevel8, bandLevel9;
	// 0x0A search progress
	public int lnbStatus;
	public int band;
	// channel reception
	public byte channel;
	public int lockState;
	public int standard;
	public int level;
	public int cnrRaw;
	public int cberMantissa;
	public int cberExponent;
	public int flagA;
	public int flagB;
	public int perMantissa;
	public int perExponent;
	public int extraA;
	public int extraB;
	public int extraC;

	public void clear() {
		state = inputLevel = outputLevel = supplyLevel = 0;
		bandLevel1 = bandLevel2 = bandLevel3 = bandLevel4 = bandLevel5 = bandLevel6 = bandLevel7 = bandLevel8 = bandLevel9 = 0;
		lnbStatus = band = 0;
		channel = 0;
		lockState = standard = level = cnrRaw = cberMantissa = cberExponent = 0;
		flagA = flagB = perMantissa = perExponent = extraA = extraB = extraC = 0;
	}

	// Takes the reception fields of a newer sample of the same channel
	public void update(ChannelMeasurement other) {
		channel = other.channel;
		lockState = other.lockState;
		standard = other.standard;
		level = other.level;
		cnrRaw = other.cnrRaw;
		cberMantissa = other.cberMantissa;
		cberExponent = other.cberExponent;
		flagA = other.flagA;
		flagB = other.flagB;
		perMantissa = other.perMantissa;
		perExponent = other.perExponent;
		extraA = other.extraA;
		extraB = other.extraB;
		extraC = other.extraC;
	}

	@Override
	public int compareTo(ChannelMeasurement other) {
		return Integer.compare(channel, other.channel);
	}
}
