/*
 * Lets parcelable subclasses serialize their fields through SafeParcelWriter: a subclass calls
 * writeTo and, inside the action, uses the Parcel extension helpers, each passing a field index
 * and value straight to the matching SafeParcelWriter call. The header position from the begin
 * step is the only state carried from begin to finish.
 */
package app.dorsazo.client

import android.os.Parcel
import android.os.Parcelable
import ashy.earl.common.parcel.ParcelConstants
import ashy.earl.common.parcel.SafeParcelWriter

// Base class for parcelables that write themselves with SafeParcelWriter
//
// writeTo wraps whatever the action writes in an object header, begun before the
// action runs and finished after it.
abstract class ParcelWriter : ParcelConstants {
    /**
     * Returns 0, so no special contents such as file descriptors are reported unless a subclass
     * overrides it.
     */
    override fun describeContents(): Int = 0

    fun writeTo(
        dest: Parcel,
        action: (Parcel) -> Any?,
    ) {
        // This position must reach finishObjectHeader, so begin, action and finish run in this
        // order on the same Parcel.
        val headerPosition = SafeParcelWriter.beginObjectHeader(dest)
        action(dest)
        SafeParcelWriter.finishObjectHeader(dest, headerPosition)
    }

    fun <T : Parcelable?> Parcel.writeParcelable(
        parcelableIndex: Int,
        t: T,
        parcelableFlags: Int = 0,
    ) = SafeParcelWriter.writeParcelable(this, parcelableIndex, t, parcelableFlags)

    fun <T : Parcelable?> Parcel.writeSafeParcelableList(
        index: Int,
        list: List<T>?,
        parcelableFlags: Int = 0,
    ) = SafeParcelWriter.writeParcelableList(this, index, list, parcelableFlags)

    fun Parcel.writeSafeString(
        indexString: Int,
        string: String?,
    ) = SafeParcelWriter.writeString(this, indexString, string)

    /**
     * Values in the map may be null, but the map itself may not.
     */
    fun Parcel.writeSafeStringStringMap(
        index: Int,
        value: Map<String, String?>,
    ) = SafeParcelWriter.writeStringMap(this, index, value)

    fun Parcel.writeSafeInt(
        indexInt: Int,
        int: Int,
    ) = SafeParcelWriter.writeInt(this, indexInt, int)

    fun Parcel.writeSafeLong(
        indexLong: Int,
        int: Long,
    ) = SafeParcelWriter.writeLong(this, indexLong, int)

    fun Parcel.writeSafeBoolean(
        indexBoolean: Int,
        value: Boolean,
    ) = SafeParcelWriter.writeBoolean(this, indexBoolean, value)

    fun Parcel.writeSafeStringList(
        index: Int,
        list: List<String>?,
    ) = SafeParcelWriter.writeStringList(this, index, list)

    companion object {
    }
}
