/*
 * Decodes SafeParcelWriter fields from an Android Parcel. A caller reads a header with readHeader,
 * picks the field by getFieldId, then calls the matching read or create method with that header,
 * or skipUnknownField for ids it has no case for. validateObjectHeader gives the position where
 * the whole object ends. The variable-length readers jump to the field's start plus its declared
 * size after reading, so the parcel stays aligned on the next header whatever the content
 * consumed.
 */
package ashy.earl.common.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads what SafeParcelWriter writes. Each field starts with an int header: the low 16 bits hold
 * the id and the high 16 bits the byte size, where 0xFFFF means the size follows in the next int.
 */
public final class SafeParcelReader {

    /**
     * Reads the object header written by SafeParcelWriter.beginObjectHeader and returns the
     * position where the object ends.
     */
    public static int validateObjectHeader(Parcel parcel) {
        int header = readHeader(parcel);
        int size = readSize(parcel, header);
        // The body starts after the size, not after the header, so the returned end also accounts
        // for a long-form size int.
        int start = parcel.dataPosition();
        if (getFieldId(header) != ParcelConstants.SAFE_PARCEL_MAGIC) {
            throw new ParseException("Expected object header. Got 0x" + Integer.toHexString(header), parcel);
        }
        return start + size;
    }

    public static int readHeader(Parcel parcel) {
        return parcel.readInt();
    }

    public static int getFieldId(int header) {
        return header & 0xFFFF;
    }

    private static int readSize(Parcel parcel, int header) {
        // The long form: 0xFFFF in the high 16 bits, the real size in the next int.
        if ((header & -65536) != -65536) {
            // Short-form example: header 0x00080003 gives field id 3 and size 8.
            return (header >> 16) & 0xFFFF;
        }
        return parcel.readInt();
    }

    private static void checkSize(Parcel parcel, int header, int expected) {
        int size = readSize(parcel, header);
        // A fixed-width field with a different size fails here, before anything is read, instead
        // of shifting every later field.
        if (size != expected) {
            throw new ParseException("Expected size " + expected + " got " + size + " (0x"
                    + Integer.toHexString(size) + ")", parcel);
        }
    }

    public static void skipUnknownField(Parcel parcel, int header) {
        int size = readSize(parcel, header);
        // Only the declared size is passed over, which lets a reader step past ids it has no case
        // for.
        parcel.setDataPosition(parcel.dataPosition() + size);
    }

    public static int readInt(Parcel parcel, int header) {
        checkSize(parcel, header, 4);
        return parcel.readInt();
    }

    public static long readLong(Parcel parcel, int header) {
        checkSize(parcel, header, 8);
        return parcel.readLong();
    }

    public static boolean readBoolean(Parcel parcel, int header) {
        // Booleans are full 4-byte ints holding 1 or 0.
        checkSize(parcel, header, 4);
        return parcel.readInt() != 0;
    }

    public static String createString(Parcel parcel, int header) {
        int size = readSize(parcel, header);
        int start = parcel.dataPosition();
        // A size of 0 reads as null, and nothing after the header is consumed.
        if (size == 0) {
            return null;
        }
        String value = parcel.readString();
        parcel.setDataPosition(start + size);
        return value;
    }

    public static List<String> createStringList(Parcel parcel, int header) {
        int size = readSize(parcel, header);
        int start = parcel.dataPosition();
        if (size == 0) {
            return null;
        }
        List<String> value = parcel.createStringArrayList();
        parcel.setDataPosition(start + size);
        return value;
    }

    public static <T extends Parcelable> List<T> readParcelableList(Parcel parcel, int header, Parcelable.Creator<T> creator) {
        int size = readSize(parcel, header);
        int start = parcel.dataPosition();
        if (size == 0) {
            return null;
        }
        // The list body starts with an element count, followed by the elements.
        int count = parcel.readInt();
        ArrayList<T> list = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Each element is preceded by its byte length, and a lone 0 stands for a null element.
            int itemSize = parcel.readInt();
            if (itemSize == 0) {
                list.add(null);
            } else {
                int itemStart = parcel.dataPosition();
                list.add(creator.createFromParcel(parcel));
                // Jumping to the item's start plus its size keeps the loop aligned even if the
                // creator reads fewer bytes.
                parcel.setDataPosition(itemStart + itemSize);
            }
        }
        parcel.setDataPosition(start + size);
        return list;
    }

    /**
     * Thrown when a field or an object does not fit the bounds its header gives.
     */
    public static class ParseException extends RuntimeException {
        public ParseException(int end, Parcel parcel) {
            this("Overread allowed size end=" + end, parcel);
        }

        private ParseException(String message, Parcel parcel) {
            super(message + " Parcel: pos=" + parcel.dataPosition() + " size=" + parcel.dataSize());
        }
    }
}
