/*
 * Holds the environment list and the supported-device patterns, which arrive through kotlinx
 * serialization under the snake_case names and travel between Android components as Parcels.
 * myDevice scores each Device pattern against the android.os.Build fields of the running phone.
 * pullEnv returns a copy with a chosen Env moved to the front. EnvInfo, Env and Device each write
 * numbered fields between an object header and read them back in their CREATOR, so the field ids
 * in writeToParcel and createFromParcel must stay paired. Env also derives a token from its name
 * and server lists.
 */
package com.dorsazo.data

import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import ashy.earl.common.parcel.SafeParcelReader
import ashy.earl.common.parcel.SafeParcelWriter
import app.dorsazo.client.ParcelWriter
import androidx.annotation.Keep
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Keep
@Serializable
data class EnvInfo(
    @SerialName("env_list") val envList: List<Env>,
    @SerialName("supported_devices") val supportDevices: List<Device>,
) : ParcelWriter() {
    // Picks the supported device that matches the most build fields; "*" matches any value.
    fun myDevice(): Device {
        // Build values are read on every call. PRODUCT is compared against Device.name, and
        // didFrom takes no part in matching.
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        val brand = Build.BRAND
        val device = Build.DEVICE
        val name = Build.PRODUCT

        val devicePatterns = supportDevices
        val matchScoreList = devicePatterns.mapNotNull {
            var score = 0
            // Each field either matches exactly and adds one point, is the wildcard and adds
            // nothing, or rejects the whole pattern. For example, build fields (A, M1, B, D, P)
            // score 1 against pattern (A, *, *, *, *), score 2 against (A, M1, *, *, *), and are
            // dropped against (C, *, *, *, *).
            if (manufacturer == it.manufacturer) ++score else if (it.manufacturer != Device.ALL) return@mapNotNull null
            if (model == it.model) ++score else if (it.model != Device.ALL) return@mapNotNull null
            if (brand == it.brand) ++score else if (it.brand != Device.ALL) return@mapNotNull null
            if (device == it.device) ++score else if (it.device != Device.ALL) return@mapNotNull null
            if (name == it.name) ++score else if (it.name != Device.ALL) return@mapNotNull null
            score to it
        }
        // Ties go to the earliest pattern, because maxBy keeps the first maximum. The !!
        // throws NullPointerException when no pattern survives, including when supportDevices is
        // empty.
        return matchScoreList.maxBy { (score, _) -> score }?.second!!
    }

    // Moves the named env to the front of the list, keeping the others in order.
    fun pullEnv(env: String): EnvInfo {
        // Only the first Env with a matching nameEn counts, and the comparison is case-sensitive.
        val index = envList.indexOfFirst { it.nameEn == env }
        // Returns the same instance, not a copy, when the name is absent or is already first.
        if (index == -1 || index == 0) return this
        val newEnvList = ArrayList<Env>(envList.size)
        // For example, envs [a, b, c] with pullEnv("c") give [c, a, b]. The supportDevices list is
        // shared with the new instance.
        newEnvList.add(0, envList[index])
        for ((i, e) in envList.withIndex()) {
            if (i != index) newEnvList.add(e)
        }
        return EnvInfo(newEnvList, supportDevices)
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Ids 1 and 2 here must equal the ids that CREATOR.createFromParcel matches on.
        SafeParcelWriter.beginObjectHeader(dest).also { header ->
            SafeParcelWriter.writeParcelableList(dest, 1, envList, 0)
            SafeParcelWriter.writeParcelableList(dest, 2, supportDevices, 0)
            SafeParcelWriter.finishObjectHeader(dest, header)
        }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<EnvInfo> {
            override fun createFromParcel(parcel: Parcel): EnvInfo {
                var envList: List<Env> = emptyList()
                var supportDevices: List<Device> = emptyList()
                // Fields are read in any order until the end offset from the header. An absent or
                // null list stays empty, and unknown ids are skipped, so a writer that adds extra
                // fields does not make this read fail.
                val end = SafeParcelReader.validateObjectHeader(parcel)
                while (parcel.dataPosition() < end) {
                    val field = SafeParcelReader.readHeader(parcel)
                    when (SafeParcelReader.getFieldId(field)) {
                        1 -> envList = SafeParcelReader.readParcelableList(parcel, field, Env.CREATOR) ?: emptyList()
                        2 -> supportDevices =
                            SafeParcelReader.readParcelableList(parcel, field, Device.CREATOR) ?: emptyList()
                        else -> SafeParcelReader.skipUnknownField(parcel, field)
                    }
                }
                // Because the loop exits at or past the end offset, a mismatch here means a field
                // read ran beyond it, and this is raised as a ParseException instead of being
                // returned.
                if (parcel.dataPosition() != end) {
                    throw SafeParcelReader.ParseException(end, parcel)
                }
                return EnvInfo(envList, supportDevices)
            }

            // Parcelable.Creator needs this for typed arrays, and its entries start as null.
            override fun newArray(size: Int): Array<EnvInfo?> = arrayOfNulls(size)
        }
    }

    @Keep
    @Serializable
    data class Env(
        @SerialName("name_en") val nameEn: String,
        @SerialName("name_cn") val nameCn: String,
        @SerialName("base_urls") val baseUrls: List<String>,
        @SerialName("ntp_servers") val ntpServers: List<String>,
    ) : ParcelWriter() {
        override fun writeToParcel(dest: Parcel, flags: Int) {
            // Ids 1 to 4 must match the when branches in Env.CREATOR.
            SafeParcelWriter.beginObjectHeader(dest).also { header ->
                SafeParcelWriter.writeString(dest, 1, nameEn)
                SafeParcelWriter.writeString(dest, 2, nameCn)
                SafeParcelWriter.writeStringList(dest, 3, baseUrls)
                SafeParcelWriter.writeStringList(dest, 4, ntpServers)
                SafeParcelWriter.finishObjectHeader(dest, header)
            }
        }

        companion object {
            @JvmStatic
            fun token(nameEn: String, baseUrls: List<String>, ntpServers: List<String>): String {
                // The hash covers the two list strings joined, so baseUrls [u] and ntpServers [n]
                // hash the text "[u][n]". nameCn is not included, and a negative hash produces a
                // double dash such as "dev--42".
                val hashCode = (baseUrls.toString() + ntpServers).hashCode()
                return "$nameEn-$hashCode"
            }

            @JvmField
            val CREATOR = object : Parcelable.Creator<Env> {
                override fun createFromParcel(from: Parcel): Env {
                    // A missing or null string decodes as empty text rather than null, so callers
                    // cannot tell an absent field from an empty one.
                    var nameEn: String = ""
                    var nameCn: String = ""
                    var baseUrls: List<String> = emptyList()
                    var ntpServers: List<String> = emptyList()
                    val end = SafeParcelReader.validateObjectHeader(from)
                    while (from.dataPosition() < end) {
                        val header = SafeParcelReader.readHeader(from)
                        when (SafeParcelReader.getFieldId(header)) {
                            1 -> nameEn = SafeParcelReader.createString(from, header) ?: ""
                            2 -> nameCn = SafeParcelReader.createString(from, header) ?: ""
                            3 -> baseUrls = SafeParcelReader.createStringList(from, header) ?: emptyList()
                            4 -> ntpServers = SafeParcelReader.createStringList(from, header) ?: emptyList()
                            else -> SafeParcelReader.skipUnknownField(from, header)
                        }
                    }
                    if (from.dataPosition() != end) {
                        throw SafeParcelReader.ParseException(end, from)
                    }
                    return Env(nameEn, nameCn, baseUrls, ntpServers)
                }

                override fun newArray(size: Int): Array<Env?> = arrayOfNulls(size)
            }
        }

        /**
         * Computed once, on first access. Because it is outside the constructor, it plays no part
         * in the data class equals, hashCode or copy, though it is derived from the same values.
         */
        val envToken: String by lazy { token(nameEn, baseUrls, ntpServers) }
    }

    @Keep
    @Serializable
    data class Device(
        val manufacturer: String,
        val model: String,
        val brand: String,
        val device: String,
        val name: String,
        @SerialName("did_from") val didFrom: String,
    ) : ParcelWriter() {
        override fun writeToParcel(dest: Parcel, flags: Int) {
            // Ids 1 to 6 must match the when branches in Device.CREATOR.
            SafeParcelWriter.beginObjectHeader(dest).also { header ->
                SafeParcelWriter.writeString(dest, 1, manufacturer)
                SafeParcelWriter.writeString(dest, 2, model)
                SafeParcelWriter.writeString(dest, 3, brand)
                SafeParcelWriter.writeString(dest, 4, device)
                SafeParcelWriter.writeString(dest, 5, name)
                SafeParcelWriter.writeString(dest, 6, didFrom)
                SafeParcelWriter.finishObjectHeader(dest, header)
            }
        }

        companion object {
            /**
             * The wildcard that myDevice uses: a field holding it matches any Build value without
             * adding to the score.
             */
            const val ALL: String = "*"

            @JvmField
            val CREATOR = object : Parcelable.Creator<Device> {
                override fun createFromParcel(from: Parcel): Device {
                    // A field absent from the parcel decodes as empty text. myDevice treats that
                    // as a literal value rather than the wildcard, so such a pattern matches only
                    // an empty Build field.
                    var manufacturer: String = ""
                    var model: String = ""
                    var brand: String = ""
                    var device: String = ""
                    var name: String = ""
                    var didFrom: String = ""
                    val end = SafeParcelReader.validateObjectHeader(from)
                    while (from.dataPosition() < end) {
                        val header = SafeParcelReader.readHeader(from)
                        when (SafeParcelReader.getFieldId(header)) {
                            1 -> manufacturer = SafeParcelReader.createString(from, header) ?: ""
                            2 -> model = SafeParcelReader.createString(from, header) ?: ""
                            3 -> brand = SafeParcelReader.createString(from, header) ?: ""
                            4 -> device = SafeParcelReader.createString(from, header) ?: ""
                            5 -> name = SafeParcelReader.createString(from, header) ?: ""
                            6 -> didFrom = SafeParcelReader.createString(from, header) ?: ""
                            else -> SafeParcelReader.skipUnknownField(from, header)
                        }
                    }
                    if (from.dataPosition() != end) {
                        throw SafeParcelReader.ParseException(end, from)
                    }
                    return Device(manufacturer, model, brand, device, name, didFrom)
                }

                override fun newArray(size: Int): Array<Device?> = arrayOfNulls(size)
            }
        }
    }
}
