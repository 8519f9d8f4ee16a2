/*
 * Holds four identifying strings for a client and carries them across process boundaries as a
 * Parcelable in the SafeParcel layout. writeToParcel emits the strings as fields 1 to 4 inside an
 * object header, and CREATOR reads them back by field id until it reaches the header's end. Three
 * lazy properties add the device JSON, version name and version code. Each is computed once per
 * instance, on first access, by its supplier object.
 */
package com.dorsazo.data

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import app.dorsazo.client.ParcelWriter
import ashy.earl.common.parcel.SafeParcelReader
import ashy.earl.common.parcel.SafeParcelWriter
import kotlinx.serialization.Serializable

@Keep
@Serializable
data class ClientInfo(
    @JvmField val mac: String,
    @JvmField val did: String,
    @JvmField val type: String,
    @JvmField val dType: String
) : ParcelWriter() {

    /**
     * These lazies are declared in the class body, so they take no part in data class equals, copy
     * or toString, and they are not written to the parcel; the receiving side computes them again.
     */
    val jsonForApi by lazy(ApiJsonSupplier)

    val version by lazy(VersionNameSupplier)

    val versionCode by lazy(VersionCodeSupplier)

    /**
     * The field ids used here must match the ones CREATOR dispatches on; flags is not used.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        val header = SafeParcelWriter.beginObjectHeader(dest)
        SafeParcelWriter.writeString(dest, 1, mac)
        SafeParcelWriter.writeString(dest, 2, did)
        SafeParcelWriter.writeString(dest, 3, type)
        SafeParcelWriter.writeString(dest, 4, dType)
        // Closing the header pairs with validateObjectHeader on the reading side, which yields the
        // end position that the read loop runs to.
        SafeParcelWriter.finishObjectHeader(dest, header)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ClientInfo> = object : Parcelable.Creator<ClientInfo> {
            override fun createFromParcel(from: Parcel): ClientInfo {
                val end = SafeParcelReader.validateObjectHeader(from)
                var mac = ""
                var did = ""
                var type = ""
                var dType = ""
                // Fields are read by id; missing strings fall back to "" and unknown ids are skipped.
                while (from.dataPosition() < end) {
                    val header = SafeParcelReader.readHeader(from)
                    when (SafeParcelReader.getFieldId(header)) {
                        1 -> mac = SafeParcelReader.createString(from, header) ?: ""
                        2 -> did = SafeParcelReader.createString(from, header) ?: ""
                        3 -> type = SafeParcelReader.createString(from, header) ?: ""
                        4 -> dType = SafeParcelReader.createString(from, header) ?: ""
                        else -> SafeParcelReader.skipUnknownField(from, header)
                    }
                }
                // The loop exits only at or past end, so a mismatch means the last field ran over
                // the object's boundary; the parcel is then rejected instead of producing a
                // partial object.
                if (from.dataPosition() != end) {
                    throw SafeParcelReader.ParseException(end, from)
                }
                return ClientInfo(mac, did, type, dType)
            }

            override fun newArray(size: Int): Array<ClientInfo?> = arrayOfNulls(size)
        }
    }
}
