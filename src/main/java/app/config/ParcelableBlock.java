/*
 * Declares a Parcelable block with a short length, a short type and a byte-array payload.
 */
package app.config;

import android.os.Parcelable;

public interface ParcelableBlock extends Parcelable {
	public short getLength();
	public short getType();
	public void setData(byte data[]);
	public byte[] getData();
}
