/*
 * Marker type for items that can be parcelled.
 */
package widget;

import android.os.Parcelable;

public interface ParcelableItem extends Parcelable {
}
