/*
 * Holds one switch output's settings as bytes, with toneMode defaulting to 3 and the other fields
 * to 0. Instances sort by position alone, while equals and hashCode compare lnbType, position,
 * polarity and band and ignore toneMode.
 */
package com.elralor.asuite.avant12;

// Switch configuration data, ordered by position
public class SwitchSetting implements Comparable {
	byte lnbType;		// LNB Type
	byte position;		// Switch Output Position
	byte band;			// LNB band
	byte polarity;		// LNB polarization
	byte toneMode;		// Tone mode

	public SwitchSetting() {
		lnbType = 0;
		position = 0 ;
		band = 0;
		polarity = 0;
		toneMode = 3;
	}

	public int compareByPosition(SwitchSetting other) {
		if (this.position < other.position) return -1;
		if (this.position > other.position) return 1;
		return 0;
	}
	@Override
	public int compareTo(Object another) {
		return this.compareByPosition((SwitchSetting) another);
	}
	@Override
	public boolean equals(Object o){
		if (o == null){
			return false;
		}
		SwitchSetting s = (SwitchSetting)o;
		if (this.lnbType != s.lnbType) {
			return false;
		}
		if (this.position != s.position) {
			return false;
		}
		if (this.polarity != s.polarity){
			return false;
		}
		if (this.band != s.band){
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Combines the same four fields that equals compares, using a multiplier of 31, so equal
		// settings get equal hashes.
		int h = lnbType;
		h = 31 * h + position;
		h = 31 * h + polarity;
		h = 31 * h + band;
		return h;
	}

	/**
	 * Takes polarity before band, the reverse of the field declaration order.
	 */
	public SwitchSetting(	byte lnbType,
						byte position,
						byte polarity,
						byte band,
						byte toneMode) {
	this.lnbType = lnbType;
	this.position = position ;
	this.polarity = polarity;
	this.band = band;
	this.toneMode = toneMode;
	}
}
