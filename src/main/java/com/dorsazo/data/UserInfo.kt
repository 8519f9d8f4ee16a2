/*
 * Pairs a numeric user id with an API key, decoded from the user_id and api_key keys by
 * kotlinx.serialization and moved across a Parcel in field-tagged form. writeToParcel puts userId
 * at id 1 and apiKey at id 2 within an object header, and CREATOR reads those ids back, skipping
 * any others and requiring that reading ends exactly at the header's end.
 */
package com.dorsazo.data

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import ashy.earl.common.parcel.SafeParcelReader
import ashy.earl.common.parcel.SafeParcelWriter
import app.dorsazo.client.ParcelWriter
import kotlinx.serialization.SerialName

@Keep
@kotlinx.serialization.Serializable
data class UserInfo(
    @SerialName("user_id") @JvmField val userId: Long, @SerialName("api_key") @JvmField val apiKey: String
) : ParcelWriter() {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        val header = SafeParcelWriter.beginObjectHeader(dest)
        SafeParcelWriter.writeLong(dest, 1, userId)
        SafeParcelWriter.writeString(dest, 2, apiKey)
        SafeParcelWriter.finishObjectHeader(dest, header)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UserInfo> = object : Parcelable.Creator<UserInfo> {
            override fun createFromParcel(parcel: Parcel): UserInfo {
                val end = SafeParcelReader.validateObjectHeader(parcel)
                var userId = 0L
                var apiKey = ""
                while (parcel.dataPosition() < end) {
                    val header = SafeParcelReader.readHeader(parcel)
                    // An id other than 1 or 2 is skipped; if either field is absent, userId stays
                    // 0 or apiKey stays empty, and a null string also becomes empty.
                    if (!when (SafeParcelReader.getFieldId(header)) {
                        1 -> { userId = SafeParcelReader.readLong(parcel, header); true }
                        2 -> { apiKey = SafeParcelReader.createString(parcel, header) ?: ""; true }
                        else -> false
                    }) {
                        SafeParcelReader.skipUnknownField(parcel, header)
                    }
                }
                // A final position past the recorded end raises ParseException instead of
                // returning a UserInfo.
                if (parcel.dataPosition() != end) {
                    throw SafeParcelReader.ParseException(end, parcel)
                }
                return UserInfo(userId, apiKey)
            }

            override fun newArray(size: Int): Array<UserInfo?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UserInfo) return false
        if (userId != other.userId) return false
        if (apiKey != other.apiKey) return false

        return true
    }

    /**
     * Combines userId's Long hash with apiKey's hash using 31, matching the two fields equals
     * compares so equal values hash alike.
     */
    override fun hashCode(): Int {
        var result = userId.hashCode()
        result = 31 * result + apiKey.hashCode()
        return result
    }

    override fun toString(): String {
        return "UserInfo(userId=$userId, apiKey=$apiKey)"
    }

}
