/*
 * Shared constants for safe parcels: a null-string marker and the id used for object headers.
 */
package ashy.earl.common.parcel;

import android.os.Parcelable;

public interface ParcelConstants extends Parcelable {

    String NULL = "SAFE_PARCELABLE_NULL_STRING";

    int SAFE_PARCEL_MAGIC = 20293;
}
