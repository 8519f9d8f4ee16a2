/*
 * Holds one DNS lookup result: a domain, its address strings and an expiry time on the uptime
 * clock. It can be sent across processes as a parcel. The constructor turns each address string
 * into an InetAddress once, so only domain, ips and timeoutAt go into the parcel, and the reader
 * rebuilds addresses by calling the same constructor. isExpired compares timeoutAt with
 * SystemClock.uptimeMillis, so any timeoutAt must come from that clock. getEmpty hands out one
 * shared instance with an empty domain, no addresses and timeoutAt 0.
 */
package com.dorsazo.data;

import android.net.NetworkUtils;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import ashy.earl.common.parcel.SafeParcelReader;
import ashy.earl.common.parcel.SafeParcelWriter;

import app.dorsazo.client.ParcelWriter;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public final class DnsInfo extends ParcelWriter {
    public final String domain;
    public final List<String> ips;
    /**
     * Parsed form of ips, with the same size and order. It is left out of equals, hashCode and the
     * parcel because it is derived entirely from ips.
     */
    public final List<InetAddress> addresses;
    /**
     * Deadline in uptime milliseconds. For example, uptimeMillis() + 30000 makes the entry expire
     * after thirty more seconds of uptime, while 0 means it has already expired.
     */
    public final long timeoutAt;

    public DnsInfo(String domain, List<String> ips, long timeoutAt) {
        Intrinsics.checkParameterIsNotNull(domain, "domain");
        Intrinsics.checkParameterIsNotNull(ips, "ips");
        this.domain = domain;
        this.ips = ips;
        this.timeoutAt = timeoutAt;

        List<String> lst = ips;
        // Presizes the list to the source's size when it is a Collection, and to 10 otherwise.
        ArrayList<InetAddress> dst = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(lst, 10));
        for (String item : lst) {
            dst.add(NetworkUtils.numericToInetAddress(item));
        }
        this.addresses = dst;
    }

    /**
     * Each set bit swaps one argument for its default: bit 1 makes domain an empty string, bit 2
     * makes ips an empty list and bit 4 makes timeoutAt 0. Mask 7 ignores every argument, which is
     * why nulls may be passed with it.
     */
    public DnsInfo(String domain, List list, long timeoutAt, int mask) {
        this((mask & 1) != 0 ? "" : domain, (mask & 2) != 0 ? CollectionsKt.emptyList() : list, (mask & 4) != 0 ? 0L : timeoutAt);
    }

    public DnsInfo() {
        this(null, null, 0, 7);
    }

    /**
     * A set bit keeps the value already in info instead of the passed argument, using the same bit
     * layout as the masked constructor. For example, mask 5 copies info with only the ip list
     * replaced.
     */
    public static DnsInfo copy$default(DnsInfo info, String domain, List list, long timeoutAt, int mask, Object marker) {
        return info.copy((mask & 1) != 0 ? info.domain : domain, (mask & 2) != 0 ? info.ips : list, (mask & 4) != 0 ? info.timeoutAt : timeoutAt);
    }

    public final DnsInfo copy(String domain, List<String> ips, long timeoutAt) {
        Intrinsics.checkParameterIsNotNull(domain, "domain");
        Intrinsics.checkParameterIsNotNull(ips, "ips");
        return new DnsInfo(domain, ips, timeoutAt);
    }

    public final boolean isExpired() {
        // The comparison is strictly greater, so the entry still counts as valid in the
        // millisecond equal to timeoutAt.
        return SystemClock.uptimeMillis() > timeoutAt;
    }

    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof DnsInfo) {
                DnsInfo o = (DnsInfo) other;
                if (Intrinsics.areEqual(this.domain, o.domain)) {
                    if (Intrinsics.areEqual(this.ips, o.ips)) {
                        if (this.timeoutAt == o.timeoutAt) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
        return true;
    }

    public int hashCode() {
        String domain = this.domain;
        int result = (domain != null ? domain.hashCode() : 0) * 31;
        List<String> list = this.ips;
        int result2 = (result + (list != null ? list.hashCode() : 0)) * 31;
        long timeoutAt = this.timeoutAt;
        return result2 + ((int) (timeoutAt ^ (timeoutAt >>> 32)));
    }

    public String toString() {
        // Prints the time left rather than the absolute deadline, which goes negative once
        // expired; timeoutAt 12000 at uptime 10000 prints 2000ms later.
        return "DnsInfo(domain='" + this.domain + "', ips=" + this.ips + ", timeoutAt=" + (this.timeoutAt - SystemClock.uptimeMillis()) + "ms later)";
    }

    public void writeToParcel(Parcel dest, int flags) {
        Intrinsics.checkParameterIsNotNull(dest, "dest");
        // finishObjectHeader patches the object length in at the returned position, so every field
        // write must sit between the two calls. Field ids 1 to 3 must match the ids CREATOR reads.
        int header = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeString(dest, 1, this.domain);
        SafeParcelWriter.writeStringList(dest, 2, this.ips);
        SafeParcelWriter.writeLong(dest, 3, this.timeoutAt);
        SafeParcelWriter.finishObjectHeader(dest, header);
    }

    public static final DnsInfo getEmpty() {
        return EMPTY;
    }

    /**
     * Built with mask 7, so it has an empty domain, no addresses and timeoutAt 0, and isExpired
     * reports true for it.
     */
    private static final DnsInfo EMPTY = new DnsInfo(null, null, 0, 7);
    public static final DnsInfoCompanion Companion = new DnsInfoCompanion();
    public static final Parcelable.Creator<DnsInfo> CREATOR = new Parcelable.Creator<DnsInfo>() {
        @Override
        public DnsInfo createFromParcel(Parcel from) {
            Intrinsics.checkParameterIsNotNull(from, "from");
            List ips = CollectionsKt.emptyList();
            // end marks the position just past this object. Fields may arrive in any order, and
            // any field that is absent keeps the default set around this line.
            int end = SafeParcelReader.validateObjectHeader(from);
            long timeoutAt = 0L;
            String domain = "";
            while (from.dataPosition() < end) {
                int header = SafeParcelReader.readHeader(from);
                int fieldId = SafeParcelReader.getFieldId(header);
                boolean known = true;
                if (fieldId != 1) {
                    if (fieldId != 2) {
                        if (fieldId != 3) {
                            known = false;
                        } else {
                            timeoutAt = SafeParcelReader.readLong(from, header);
                        }
                    } else {
                        ips = SafeParcelReader.createStringList(from, header);
                        if (ips == null) {
                            ips = CollectionsKt.emptyList();
                        }
                    }
                } else {
                    domain = SafeParcelReader.createString(from, header);
                    if (domain == null) {
                        domain = "";
                    }
                }
                if (!known) {
                    // Unknown ids are skipped by their recorded size, so a parcel carrying extra
                    // fields still reads.
                    SafeParcelReader.skipUnknownField(from, header);
                }
            }
            // Stopping anywhere other than exactly at end means a field size disagreed with the
            // object header, so the parcel is rejected instead of yielding a half-read value.
            if (from.dataPosition() != end) {
                throw new SafeParcelReader.ParseException(end, from);
            }
            // Goes through the main constructor, so addresses is rebuilt from the ip strings just
            // read.
            return new DnsInfo(domain, ips, timeoutAt);
        }

        @Override
        public DnsInfo[] newArray(int size) {
            return new DnsInfo[size];
        }
    };

    public static final class DnsInfoCompanion {
        private DnsInfoCompanion() {
        }

        public final DnsInfo getEmpty() {
            return DnsInfo.getEmpty();
        }
    }
}
