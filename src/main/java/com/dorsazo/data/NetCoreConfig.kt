/*
 * Carries the default network log level name and a trust-all flag between processes as a
 * Parcelable in the SafeParcel layout. The level is written as field 1 and the flag as field 2,
 * and CREATOR reads them back by id within the object header's bounds. logLevel turns the stored
 * name into a LoggingInterceptor.Level.
 */
package com.dorsazo.data

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import app.dorsazo.client.ParcelWriter
import ashy.earl.common.parcel.SafeParcelReader
import ashy.earl.common.parcel.SafeParcelWriter
import com.dorsazo.net.LoggingInterceptor

@Keep
data class NetCoreConfig(@JvmField val defaultLogLevel: String, @JvmField val defaultTrustAll: Boolean) :
    ParcelWriter() {

    /**
     * Matching is exact and case-sensitive, so "BODY" falls back to NONE, and so does the empty
     * string left by a parcel without field 1.
     */
    fun logLevel(): LoggingInterceptor.Level {
        return when (defaultLogLevel) {
            "none" -> LoggingInterceptor.Level.NONE
            "basic" -> LoggingInterceptor.Level.BASIC
            "headers" -> LoggingInterceptor.Level.HEADERS
            "body" -> LoggingInterceptor.Level.BODY
            else -> LoggingInterceptor.Level.NONE
        }
    }

    /**
     * Ids 1 and 2 must stay in step with the when branches in CREATOR.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        val header = SafeParcelWriter.beginObjectHeader(dest)
        SafeParcelWriter.writeString(dest, 1, defaultLogLevel)
        SafeParcelWriter.writeBoolean(dest, 2, defaultTrustAll)
        SafeParcelWriter.finishObjectHeader(dest, header)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NetCoreConfig> = object : Parcelable.Creator<NetCoreConfig> {
            override fun createFromParcel(from: Parcel): NetCoreConfig {
                val end = SafeParcelReader.validateObjectHeader(from)
                // If a field is absent, these defaults stand: an empty level, which logLevel maps
                // to NONE, and trust-all turned off.
                var defaultLogLevel = ""
                var defaultTrustAll = false
                // Fields are read by id; unknown ids are skipped.
                while (from.dataPosition() < end) {
                    val header = SafeParcelReader.readHeader(from)
                    when (SafeParcelReader.getFieldId(header)) {
                        1 -> defaultLogLevel = SafeParcelReader.createString(from, header) ?: ""
                        2 -> defaultTrustAll = SafeParcelReader.readBoolean(from, header)
                        else -> SafeParcelReader.skipUnknownField(from, header)
                    }
                }
                // Stopping past end means the last field overran the object, so parsing fails
                // rather than building a config from it.
                if (from.dataPosition() != end) {
                    throw SafeParcelReader.ParseException(end, from)
                }
                return NetCoreConfig(defaultLogLevel, defaultTrustAll)
            }

            override fun newArray(size: Int): Array<NetCoreConfig?> = arrayOfNulls(size)
        }
    }
}
