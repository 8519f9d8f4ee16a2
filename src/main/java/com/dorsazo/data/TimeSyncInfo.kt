/*
 * Holds a clock-sync result as an offset added to the device's elapsed-realtime clock, with an
 * accuracy in milliseconds and a source label, and derives a synced current time and its drift
 * from the device wall clock. writeToParcel emits fields 1 to 3 inside an object header, and
 * CREATOR reads them back by id, so both sides must keep the same id per field. Every constructor
 * value has a default, so kotlinx.serialization can decode it with any key missing.
 */
package com.dorsazo.data

import android.os.Parcel
import android.os.Parcelable
import android.os.SystemClock
import androidx.annotation.Keep
import ashy.earl.common.parcel.SafeParcelReader
import ashy.earl.common.parcel.SafeParcelWriter
import app.dorsazo.client.ParcelWriter
import app.traffic.TrafficStatsHelper
import kotlinx.serialization.Serializable

@Keep
@Serializable
data class TimeSyncInfo(
    @JvmField val offset: Long = 0,
    @JvmField val accuracy: Long = 0,
    @JvmField val source: String = ""
) : ParcelWriter() {
    // Uptime at which this sync result was created; not part of equality or the parcel.
    val syncUptime: Long = SystemClock.uptimeMillis()

    /**
     * Positive when the device wall clock runs ahead of the synced time: with now() at 1,005,000
     * and currentTimeMillis at 1,005,300 the result is 300.
     */
    fun diff(): Long {
        return System.currentTimeMillis() - now()
    }

    /**
     * elapsedRealtime keeps counting through deep sleep and is not changed when the device clock
     * is set, so the result moves only with offset; e.g. 5,000 + 1,000,000 gives 1,005,000.
     */
    fun now(): Long {
        return SystemClock.elapsedRealtime() + offset
    }

    fun toDebugLog(): String {
        return "TimeSyncInfo{time=${TrafficStatsHelper.formatTime(now())}, accuracy=${accuracy}ms, diff=${diff()}ms}"
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TimeSyncInfo> = object : Parcelable.Creator<TimeSyncInfo> {
            override fun createFromParcel(parcel: Parcel): TimeSyncInfo {
                // The returned end position bounds the read loop below.
                val end = SafeParcelReader.validateObjectHeader(parcel)
                var offset = 0L
                var accuracy = 0L
                var source = ""
                // Known ids 1 to 3 fill their variables and any other id is skipped; a field
                // absent from the parcel keeps its default of 0 or an empty string.
                while (parcel.dataPosition() < end) {
                    val header = SafeParcelReader.readHeader(parcel)
                    val parsed = when (SafeParcelReader.getFieldId(header)) {
                        1 -> {
                            offset = SafeParcelReader.readLong(parcel, header)
                            true
                        }
                        2 -> {
                            accuracy = SafeParcelReader.readLong(parcel, header)
                            true
                        }
                        3 -> {
                            // A null string read here is stored as empty, so source is never null.
                            source = SafeParcelReader.createString(parcel, header) ?: ""
                            true
                        }
                        else -> false
                    }
                    if (!parsed) {
                        SafeParcelReader.skipUnknownField(parcel, header)
                    }
                }
                // The loop exits once the position reaches or passes end, so a mismatch here means
                // a read overshot the object and parsing fails instead of returning partial data.
                if (parcel.dataPosition() != end) {
                    throw SafeParcelReader.ParseException(end, parcel)
                }
                return TimeSyncInfo(offset, accuracy, source)
            }

            override fun newArray(size: Int): Array<TimeSyncInfo?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        val header = SafeParcelWriter.beginObjectHeader(dest)
        SafeParcelWriter.writeLong(dest, 1, offset)
        SafeParcelWriter.writeLong(dest, 2, accuracy)
        SafeParcelWriter.writeString(dest, 3, source)
        SafeParcelWriter.finishObjectHeader(dest, header)
    }
}
