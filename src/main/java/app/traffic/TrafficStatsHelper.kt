/*
 * Reads this app's network traffic snapshot through a hidden TrafficStats method, then adds up the
 * received and sent bytes for one tag by reading NetworkStats' private arrays. Each reflective
 * handle is looked up and made accessible on first use, then kept for the object's lifetime. Other
 * helpers find an interface's MAC address by display name, join an asset's text lines, and format
 * millisecond times with one shared Calendar.
 */
package app.traffic

import android.content.Context
import android.content.res.AssetManager
import android.net.NetworkStats
import android.net.TrafficStats
import android.text.TextUtils
import ashy.earl.common.app.App
import ashy.earl.common.packages.StreamCloser
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Calendar
import java.util.Locale

object TrafficStatsHelper {
    /**
     * Shared mutable state: only formatTime uses it, and that method is synchronized so that
     * setting the time and reading the fields cannot interleave between threads.
     */
    private val calendar = Calendar.getInstance()
    // Hidden framework APIs, reached through reflection
    private val snapshotMethod by lazy {
        TrafficStats::class.java.getDeclaredMethod(
            "getDataLayerSnapshotForUid",
            Context::class.java
        ).apply { isAccessible = true }
    }
    private val rxBytesField by lazy {
        NetworkStats::class.java.getDeclaredField("rxBytes")
                .apply { isAccessible = true }
    }
    private val tagField by lazy {
        NetworkStats::class.java.getDeclaredField("tag")
                .apply { isAccessible = true }
    }
    private val txBytesField by lazy {
        NetworkStats::class.java.getDeclaredField("txBytes")
                .apply { isAccessible = true }
    }
    /**
     * Returned when stats are null or reflection fails, so callers always get a pair and never
     * null.
     */
    private val emptyPair = Pair(0L, 0L)

    /**
     * Each byte becomes two uppercase hex digits plus a colon, and the trailing colon is then
     * removed; for example, bytes 0x0A and 0xFF give "0A:FF", and an empty array gives "".
     */
    private fun formatMac(hardwareAddress: ByteArray?): String? {
        if (hardwareAddress == null) return null
        val buffer = StringBuilder()
        for (byteVal in hardwareAddress) {
            buffer.append(String.format("%02X:", byteVal))
        }
        if (buffer.isNotEmpty()) {
            buffer.deleteCharAt(buffer.length - 1)
        }
        return buffer.toString()
    }

    // Joins the asset's lines, skipping lines starting with "//" and dropping text after '#'
    @JvmStatic
    @Throws(IOException::class)
    fun readAssetLines(assets: AssetManager, path: String): String {
        var bufferedReader: BufferedReader? = null
        val buffer = StringBuilder()
        try {
            bufferedReader = BufferedReader(InputStreamReader(assets.open(path)))
            var line: String?
            while (bufferedReader.readLine().also { line = it } != null) {
                if (line!!.trim().startsWith("//")) continue
                // Text from the first '#' onward is cut. Lines are appended with no separator, so
                // line breaks are lost in the result.
                val commentIndex = line!!.indexOf('#')
                if (commentIndex != -1) {
                    line = line!!.substring(0, commentIndex)
                }
                buffer.append(line)
            }
        } finally {
            // Runs even when open or readLine throws; the IOException still reaches the caller.
            StreamCloser.close(bufferedReader)
        }
        return buffer.toString()
    }

    fun getSnapshot(): NetworkStats? {
        var result: NetworkStats? = null
        try {
            // A null receiver is passed because the method is static. Any throwable, including a
            // bad cast, is printed and null is returned.
            result = snapshotMethod.invoke(null, App.getAppContext()) as NetworkStats
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
        }
        return result
    }

    fun getMacAddress(name: String): String? {
        if (TextUtils.isEmpty(name)) return null
        try {
            val networks = NetworkInterface.getNetworkInterfaces()!!
            var result: String? = null
            for (network in networks) {
                // Interfaces are matched on display name and the first match wins; if none
                // matches, the result stays null.
                if (name == network.displayName) {
                    result = formatMac(network.hardwareAddress)
                    break
                }
            }
            if (result != null) {
                // Only wlan0 is lowercased; eth0 and every other name keep the uppercase from
                // formatMac.
                if ("wlan0" == name) {
                    result = result.toLowerCase(Locale.CHINA)
                } else if ("eth0" == name) {
                    result = result.toUpperCase(Locale.CHINA)
                }
            }
            return result
        } catch (e: SocketException) {
            e.printStackTrace()
        }
        return null
    }

    fun sumTagBytes(stats: NetworkStats?, targetTag: Int): Pair<Long, Long> {
        if (stats == null) return emptyPair
        try {
            val rxBytes = rxBytesField.get(stats) as LongArray
            val txBytes = txBytesField.get(stats) as LongArray
            val tag = tagField.get(stats) as IntArray

            var sumRxBytes: Long = 0
            var sumTxBytes: Long = 0
            val count = tag.size
            // Rows are matched by index across the three parallel arrays. For example, tags
            // [0,5,5], rx [10,20,30] and tx [1,2,3] with target 5 give (50, 5).
            for (i in 0 until count) {
                if (tag[i] == targetTag) {
                    sumRxBytes += rxBytes[i]
                    sumTxBytes += txBytes[i]
                }
            }
            return Pair(sumRxBytes, sumTxBytes)
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
        }
        return emptyPair
    }

    @Synchronized
    fun formatTime(time: Long): String {
        // Calendar months are zero-based, so 1 is added to the month below; the calendar's default
        // time zone decides the fields.
        calendar.timeInMillis = time
        return String.format(
            Locale.CHINA, "%04d/%02d/%02d %02d:%02d:%02d",
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH) + 1,
            calendar.get(Calendar.DAY_OF_MONTH),
            calendar.get(Calendar.HOUR_OF_DAY),
            calendar.get(Calendar.MINUTE),
            calendar.get(Calendar.SECOND))
    }
}
