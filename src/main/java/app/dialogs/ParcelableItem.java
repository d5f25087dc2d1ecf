package app.dialogs;

import android.os.Parcelable;

/**
 * Marker type for list items that can be written to a Parcel.
 */
public interface ParcelableItem extends Parcelable {
}
