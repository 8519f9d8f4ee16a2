/*
 * Writes Parcel fields in a tagged layout. Each field starts with an int header whose low 16 bits
 * hold the caller's id and whose high 16 bits hold the payload size. If the size does not fit
 * there, the high 16 bits are all set and a separate size int follows. Fixed-size values use the
 * one-int form. Variable-size values use beginHeader, which writes a zero size placeholder, and
 * then finishObjectHeader, which seeks back and fills in the real size. Null object, string, list
 * and map arguments write nothing, so the field is absent.
 */
package ashy.earl.common.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class SafeParcelWriter {

    public static void writeBoolean(Parcel parcel, int id, boolean value) {
        writeHeader(parcel, id, 4);
        int i;
        if (value) {
            i = 1;
        } else {
            i = 0;
        }
        parcel.writeInt(i);
    }

    /**
     * mark is the position beginHeader returned, with the size slot in the 4 bytes before it; if
     * the payload ended at mark + 12, 12 is written there and the position returns to the end.
     */
    public static void finishObjectHeader(Parcel parcel, int mark) {
        int dataPosition = parcel.dataPosition();
        parcel.setDataPosition(mark - 4);
        parcel.writeInt(dataPosition - mark);
        parcel.setDataPosition(dataPosition);
    }

    /**
     * With id 3 the header is 3 | (4 << 16) = 262147, followed by the value.
     */
    public static void writeInt(Parcel parcel, int id, int value) {
        writeHeader(parcel, id, 4);
        parcel.writeInt(value);
    }

    public static void writeLong(Parcel parcel, int id, long value) {
        writeHeader(parcel, id, 8);
        parcel.writeLong(value);
    }

    public static void writeParcelable(Parcel parcel, int id, Parcelable value, int flags) {
        if (value == null) {
            return;
        }
        int beginHeader = beginHeader(parcel, id);
        value.writeToParcel(parcel, flags);
        finishObjectHeader(parcel, beginHeader);
    }

    /**
     * Payload: item count, then per item either int 0 for null or the item's byte length followed
     * by its bytes.
     */
    public static <T extends Parcelable> void writeParcelableList(Parcel parcel, int id, List<T> itemList, int flags) {
        if (itemList == null) {
            return;
        }
        int header = beginHeader(parcel, id);
        parcel.writeInt(itemList.size());
        Iterator<T> it = itemList.iterator();
        while (it.hasNext()) {
            T next = it.next();
            if (next == null) {
                parcel.writeInt(0);
            } else {
                writeParcelableItem(parcel, next, flags);
            }
        }
        finishObjectHeader(parcel, header);
    }

    /**
     * Writes 1 as a placeholder, then overwrites it with the byte count written by writeToParcel,
     * measured from after the placeholder.
     */
    private static <T extends Parcelable> void writeParcelableItem(Parcel parcel, T parcelable, int flags) {
        int start = parcel.dataPosition();
        parcel.writeInt(1);
        int itemStart = parcel.dataPosition();
        parcelable.writeToParcel(parcel, flags);
        int end = parcel.dataPosition();
        parcel.setDataPosition(start);
        parcel.writeInt(end - itemStart);
        parcel.setDataPosition(end);
    }

    /**
     * Callers write an object's fields after this and pass the returned mark to
     * finishObjectHeader, so the object becomes one long-form field tagged with SAFE_PARCEL_MAGIC.
     */
    public static int beginObjectHeader(Parcel parcel) {
        return beginHeader(parcel, ParcelConstants.SAFE_PARCEL_MAGIC);
    }

    /**
     * Always uses the long form, with a zero size for finishObjectHeader to patch; the id must fit
     * in 16 bits, or its upper bits are lost under the all-ones marker.
     */
    private static int beginHeader(Parcel parcel, int id) {
        parcel.writeInt(id | -65536);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    private static void writeHeader(Parcel parcel, int id, int bytes) {
        // A size of 65535 or more cannot go in the high 16 bits, because all ones there marks the
        // long form, so the size moves to its own int.
        if (bytes >= 65535) {
            parcel.writeInt(id | -65536);
            parcel.writeInt(bytes);
            return;
        }
        parcel.writeInt(id | (bytes << 16));
    }

    public static void writeString(Parcel parcel, int id, String value) {
        if (value == null) {
            return;
        }
        int beginHeader = beginHeader(parcel, id);
        parcel.writeString(value);
        finishObjectHeader(parcel, beginHeader);
    }

    public static void writeStringList(Parcel parcel, int id, List<String> value) {
        if (value == null) {
            return;
        }
        int beginHeader = beginHeader(parcel, id);
        parcel.writeStringList(value);
        finishObjectHeader(parcel, beginHeader);
    }

    /**
     * Payload: entry count, then each key and value as strings, in the map's iteration order.
     */
    public static void writeStringMap(Parcel parcel, int id, Map<String, String> value) {
        if (value == null) {
            return;
        }
        int beginHeader = beginHeader(parcel, id);
        parcel.writeInt(value.size());
        for (Map.Entry<String, String> next : value.entrySet()) {
            parcel.writeString(next.getKey());
            parcel.writeString(next.getValue());
        }
        finishObjectHeader(parcel, beginHeader);
    }
}
