/*
 * Carries an auth token, a chat token and an auth timeout, decoded by kotlinx.serialization from
 * the snake_case keys named in @SerialName and passed between components through a Parcel. The
 * constructor values have no defaults, so a serialized form must supply all three keys.
 * writeToParcel and CREATOR share field ids 1 to 3, and equals, hashCode and toString are written
 * out by hand over the same fields.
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
data class Token(
    @SerialName("auth_token") @JvmField val authToken: String,
    @SerialName("chat_token") @JvmField val chatToken: String,
    @SerialName("auth_timeout") @JvmField val timout: Long
) : ParcelWriter() {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Token> = object : Parcelable.Creator<Token> {
            override fun createFromParcel(parcel: Parcel): Token {
                val end = SafeParcelReader.validateObjectHeader(parcel)
                var authToken = ""
                var chatToken = ""
                var timout = 0L
                while (parcel.dataPosition() < end) {
                    val header = SafeParcelReader.readHeader(parcel)
                    // The when yields true after storing a known id's value; false sends the field
                    // to skipUnknownField, so a parcel holding extra ids is still read, while
                    // absent fields fall back to empty strings or 0.
                    if (!when (SafeParcelReader.getFieldId(header)) {
                            1 -> { authToken = SafeParcelReader.createString(parcel, header) ?: ""; true }
                            2 -> { chatToken = SafeParcelReader.createString(parcel, header) ?: ""; true }
                            3 -> { timout = SafeParcelReader.readLong(parcel, header); true }
                            else -> false
                        }
                    ) {
                        SafeParcelReader.skipUnknownField(parcel, header)
                    }
                }
                // The loop stops only once the position reaches end, so any other final position
                // means a field read ran past the object's bounds and no partial Token is
                // returned.
                if (parcel.dataPosition() != end) {
                    throw SafeParcelReader.ParseException(end, parcel)
                }
                return Token(authToken, chatToken, timout)
            }

            override fun newArray(size: Int): Array<Token?> {
                return arrayOfNulls(size)
            }
        }
    }


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Token) return false

        if (authToken != other.authToken) return false
        if (chatToken != other.chatToken) return false
        if (timout != other.timout) return false

        return true
    }

    /**
     * Uses the same 31-multiplier scheme over the three fields that equals compares, so tokens
     * that are equal also hash alike.
     */
    override fun hashCode(): Int {
        var result = authToken.hashCode()
        result = 31 * result + chatToken.hashCode()
        result = 31 * result + timout.hashCode()
        return result
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        val header = SafeParcelWriter.beginObjectHeader(dest)
        SafeParcelWriter.writeString(dest, 1, authToken)
        SafeParcelWriter.writeString(dest, 2, chatToken)
        SafeParcelWriter.writeLong(dest, 3, timout)
        SafeParcelWriter.finishObjectHeader(dest, header)
    }

    // timout is in seconds; shown as the time left until expiry.
    override fun toString(): String {
        // With timout 2,000 and currentTimeMillis 1,500,000 this prints 500000ms later; an expiry
        // already passed prints a negative value.
        return "Token(authToken='$authToken', chatToken='$chatToken', timout=${timout * 1000 - System.currentTimeMillis()}ms later)"
    }
}
