/*
 * Holds a three-part version number and orders versions by major, then minor, then patch.
 */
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

	public int compareMinor(Version v) {
		if (this.minor < v.minor) return -1;
		else if (this.minor > v.minor) return 1;
		else return 0;
	}

	@Override
	public int compareTo(Object o) {
		Version v = (Version)o;
		if (this.major != v.major) return this.major < v.major ? -1 : 1;
		int c = compareMinor(v);
		if (c != 0) return c;
		// For example, 1.2.3 against 1.2.5 ties on major and minor, so patch decides and the
		// result is -1.
		return this.patch < v.patch ? -1 : (this.patch > v.patch ? 1 : 0);
	}
}
