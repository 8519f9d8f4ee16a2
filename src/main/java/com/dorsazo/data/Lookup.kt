/*
 * Holds a list of server nodes that can be serialized with kotlinx.serialization and also written
 * to and read from a Parcel as tagged fields. Each node keeps error counts per method name.
 * sortNodeOf copies the counts for one method into each matching node's sortStatus, then orders
 * those nodes with fewer API errors first, then fewer server errors, then fewer HTTP errors.
 * Counter updates and that copy-and-sort both run while holding the shared comparator object as a
 * lock. Parcel reading matches the field ids used by writeToParcel, skips ids it does not know,
 * and requires the read to stop exactly at the object's end.
 */
package com.dorsazo.data

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import app.dorsazo.client.ParcelWriter
import ashy.earl.common.parcel.SafeParcelReader
import ashy.earl.common.parcel.SafeParcelWriter
import com.dorsazo.net.NetCoreException
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Keep
@Serializable
data class Lookup(val nodes: List<Node>) : ParcelWriter() {

    companion object {
        /**
         * Returns the one comparator instance. Node's report methods and sortNodeOf also lock on
         * it, so one lock covers every Lookup and Node.
         */
        fun getNodeSorter(): Comparator<Node> {
            return NODE_SORTER
        }

        /**
         * Compares by apiErrors, then serverErrors, then httpErrors, each as a difference. For
         * example, A with (api 0, server 3) against B with (api 1, server 0) gives 0 - 1 = -1, so
         * A sorts first even though it has more server errors.
         */
        private val NODE_SORTER = object : Comparator<Node> {
            override fun compare(lhs: Node, rhs: Node): Int {
                val ls = lhs.sortStatus
                val rs = rhs.sortStatus
                return when {
                    ls.apiErrors != rs.apiErrors -> ls.apiErrors - rs.apiErrors
                    ls.serverErrors != rs.serverErrors -> ls.serverErrors - rs.serverErrors
                    else -> ls.httpErrors - rs.httpErrors
                }
            }
        }

        @JvmField val CREATOR = object : Parcelable.Creator<Lookup> {
            override fun createFromParcel(from: Parcel): Lookup {
                with(ParcelWriter) {
                    var nodes = emptyList<Node>()
                    // validateObjectHeader returns the end position of this object. Each loop pass
                    // reads one field header. Id 1 is the node list, and any other id is skipped,
                    // so a parcel with extra fields still parses.
                    val end = SafeParcelReader.validateObjectHeader(from)
                    while (from.dataPosition() < end) {
                        val itemHeader = SafeParcelReader.readHeader(from)
                        var fieldDone = false
                        when (SafeParcelReader.getFieldId(itemHeader)) {
                            1 -> {
                                // A null list is stored as an empty list, so nodes is never null.
                                nodes = SafeParcelReader.readParcelableList(from, itemHeader, Node.CREATOR) ?: emptyList()
                                fieldDone = true
                            }
                        }
                        if (!fieldDone) {
                            SafeParcelReader.skipUnknownField(from, itemHeader)
                        }
                    }
                    // Reading past end, or stopping short of it, means the field lengths did not
                    // match the data, so parsing fails rather than returning a partial object.
                    if (from.dataPosition() != end) {
                        throw SafeParcelReader.ParseException(end, from)
                    }
                    return Lookup(nodes)
                }
            }

            override fun newArray(size: Int): Array<Lookup?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Default values let deserialization succeed when a field is absent, leaving empty strings or
     * 0. Only these constructor properties are part of data-class equality and of both wire
     * formats.
     */
    @Keep
    @Serializable
    data class Node(
            val name: String = "",
            val id: String = "",
            val ip: String = "",
            val port: Int = 0,
            @SerialName("base_url") val baseUrl: String = "",
            @SerialName("c_domain") val cDomain: String = "",
            @SerialName("c_host") val cHost: String = "",
            @SerialName("c_port") val cPort: Int = 0
    ) : ParcelWriter() {
        /**
         * Holds one MethodStatus per method name. Neither the JSON form nor writeToParcel includes
         * it, so a copy made through either starts with no counts.
         */
        @Transient
        private val mStatus = HashMap<String, MethodStatus>()
        /**
         * Set by sortNodeOf just before sorting so the comparator can read the chosen method's
         * counts. It refers to the live entry in mStatus, so later reports change it too.
         */
        @Transient
        internal var sortStatus: MethodStatus = MethodStatus("")

        /**
         * CLIENT, NETWORK, TIMEOUT and HTTP types all go to the HTTP counter. SERVER and API each
         * have their own counter, and any other type is not counted.
         */
        fun reportError(method: String, error: NetCoreException) {
            when (error.type) {
                NetCoreException.TYPE_CLIENT -> reportHttpError(method)
                NetCoreException.TYPE_NETWORK -> reportHttpError(method)
                NetCoreException.TYPE_TIMEOUT -> reportHttpError(method)
                NetCoreException.TYPE_HTTP -> reportHttpError(method)
                NetCoreException.TYPE_SERVER -> reportServerError(method)
                NetCoreException.TYPE_API -> reportApiError(method)
                else -> {}
            }
        }

        fun reportApiError(method: String) {
            // Increments under the comparator lock so they cannot run at the same moment as a sort
            // that reads the same counters.
            synchronized(getNodeSorter()) { status(method).apiErrors++ }
        }

        fun reportHttpError(method: String) {
            synchronized(getNodeSorter()) { status(method).httpErrors++ }
        }

        fun reportServerError(method: String) {
            synchronized(getNodeSorter()) { status(method).serverErrors++ }
        }

        /**
         * Creates the entry the first time a method is seen. Within this file it is only called
         * while the comparator lock is held, and that lock guards the plain HashMap.
         */
        internal fun status(method: String): MethodStatus {
            var status = mStatus[method]
            if (status == null) {
                status = MethodStatus(method)
                mStatus[method] = status
            }
            return status
        }

        companion object {
            @JvmField val CREATOR = object : Parcelable.Creator<Node> {
                override fun createFromParcel(from: Parcel): Node {
                    with(ParcelWriter) {
                        var name : String = ""
                        var id : String = ""
                        var ip : String = ""
                        var port = 0
                        var baseUrl : String = ""
                        var cDomain : String = ""
                        var cHost : String = ""
                        var cPort = 0
                        // Same loop as Lookup's reader. Ids 1 to 8 follow the order in
                        // writeToParcel below. A null string becomes "" and a missing field keeps
                        // its default.
                        val end = SafeParcelReader.validateObjectHeader(from)
                        while (from.dataPosition() < end) {
                            val itemHeader = SafeParcelReader.readHeader(from)
                            var fieldDone = false
                            when (SafeParcelReader.getFieldId(itemHeader)) {
                                1 -> {
                                    name = SafeParcelReader.createString(from, itemHeader) ?: ""
                                    fieldDone = true
                                }
                                2 -> {
                                    id = SafeParcelReader.createString(from, itemHeader) ?: ""
                                    fieldDone = true
                                }
                                3 -> {
                                    ip = SafeParcelReader.createString(from, itemHeader) ?: ""
                                    fieldDone = true
                                }
                                4 -> {
                                    port = SafeParcelReader.readInt(from, itemHeader)
                                    fieldDone = true
                                }
                                5 -> {
                                    baseUrl = SafeParcelReader.createString(from, itemHeader) ?: ""
                                    fieldDone = true
                                }
                                6 -> {
                                    cDomain = SafeParcelReader.createString(from, itemHeader) ?: ""
                                    fieldDone = true
                                }
                                7 -> {
                                    cHost = SafeParcelReader.createString(from, itemHeader) ?: ""
                                    fieldDone = true
                                }
                                8 -> {
                                    cPort = SafeParcelReader.readInt(from, itemHeader)
                                    fieldDone = true
                                }
                            }
                            if (!fieldDone) {
                                SafeParcelReader.skipUnknownField(from, itemHeader)
                            }
                        }
                        if (from.dataPosition() != end) {
                            throw SafeParcelReader.ParseException(end, from)
                        }
                        return Node(name, id, ip, port, baseUrl, cDomain, cHost, cPort)
                    }
                }

                override fun newArray(size: Int): Array<Node?> {
                    return arrayOfNulls(size)
                }
            }
        }

        /**
         * The field ids here must stay in step with the ids in CREATOR above. Changing one without
         * the other would put values in the wrong properties or skip them.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            with(ParcelWriter) {
                val header = SafeParcelWriter.beginObjectHeader(dest)
                SafeParcelWriter.writeString(dest, 1, name)
                SafeParcelWriter.writeString(dest, 2, id)
                SafeParcelWriter.writeString(dest, 3, ip)
                SafeParcelWriter.writeInt(dest, 4, port)
                SafeParcelWriter.writeString(dest, 5, baseUrl)
                SafeParcelWriter.writeString(dest, 6, cDomain)
                SafeParcelWriter.writeString(dest, 7, cHost)
                SafeParcelWriter.writeInt(dest, 8, cPort)
                SafeParcelWriter.finishObjectHeader(dest, header)
            }
        }
    }

    /**
     * Returns a new list of every node whose name matches exactly, in list order. The list is
     * empty if none match.
     */
    fun nodeOf(name: String): List<Node> {
        val search = ArrayList<Node>()
        for (node in nodes) {
            if (node.name == name)
                search.add(node)
        }
        return search
    }

    /**
     * For a method "m", nodes n1 (api 0, server 2) and n2 (api 0, server 0) give n2 first.
     * sortedWith is stable, so nodes with equal counts keep their list order.
     */
    fun sortNodeOf(name: String, method: String): List<Node> {
        synchronized(getNodeSorter()) {
            val search = ArrayList<Node>()
            for (node in nodes) {
                if (node.name != name)
                    continue
                node.sortStatus = node.status(method)
                search.add(node)
            }
            return search.sortedWith(NODE_SORTER)
        }
    }

    /**
     * equals and hashCode use only methodName, so two statuses with different counts but the same
     * method name are equal.
     */
    class MethodStatus(private val methodName: String) {
        var httpErrors: Int = 0
        var serverErrors: Int = 0
        var apiErrors: Int = 0

        override fun equals(obj: Any?): Boolean {
            if (this === obj) {
                return true
            }

            if (obj !is MethodStatus) {
                return false
            }
            return (methodName == obj.methodName)
        }

        override fun hashCode(): Int {
            return methodName.hashCode()
        }

        override fun toString(): String {
            return "StatusOfMethod(method=$methodName)"
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(ParcelWriter) {
            val header = SafeParcelWriter.beginObjectHeader(dest)
            // Writes the whole node list as field 1, and each node writes its own nested header
            // through Node.writeToParcel.
            SafeParcelWriter.writeParcelableList(dest, 1, nodes, 0)
            SafeParcelWriter.finishObjectHeader(dest, header)
        }
    }
}
