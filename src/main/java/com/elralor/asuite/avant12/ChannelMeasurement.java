package com.elralor.asuite.avant12;

/**
 * One monitoring sample. AvantDevice fills the channel reception fields from the 0x09 reply, in
 * their order, with state the same lock byte, and from the 0x0A search reply lnbStatus, state,
 * the channel found and its input (band); the monitor page and the PDF report read the channel
 * reception fields. Samples sort by channel.
 */
public class ChannelMeasurement implements Comparable<ChannelMeasurement> {
	// monitoring state (0x09 and 0x0A)
	public int state;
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
		state = lnbStatus = band = 0;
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
