/*
 * A Parcelable item that copies its state from another item and reports a short command code.
 */
package app.dialogs;

import android.os.Parcelable;

import java.io.InvalidClassException;

public interface ParcelableItem extends Parcelable {
    void copyFrom(ParcelableItem item) throws InvalidClassException;

    short getCommandCode();
}
