package com.elralor.asuite.avant6;

public class Version  implements Comparable {
	byte major;
	byte minor;
	byte patch;

	public Version(byte major, byte minor, byte patch) {
		this.major = major;
		this.minor = minor;
		this.patch = patch;
	}

	/**
	 * Only minor is compared; major and patch are ignored. Bytes are signed, so a minor above 127
	 * sorts below 0.
	 */
	public int compareMinor(Version v) {
		if (this.minor < v.minor) return -1;
		else if (this.minor > v.minor) return 1;
		else return 0;
	}

	@Override
	public int compareTo(Object o) {
		// An argument that is not a Version throws ClassCastException.
		return compareMinor((Version)o);
	}
}
