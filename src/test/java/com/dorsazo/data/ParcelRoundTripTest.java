/*
 * Checks that each data class's writeToParcel and CREATOR agree on the SafeParcel format. It also
 * checks that a reader skips field ids it does not know and that malformed input raises
 * SafeParcelReader.ParseException. Each test builds its input with SafeParcelWriter's begin and
 * finish header calls, or with the objects' own writeToParcel, and then rewinds to position 0
 * before reading. The parcel field is obtained when each test instance is created and recycled
 * after the test.
 */
package com.dorsazo.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.os.Parcel;
import android.os.Parcelable;

import ashy.earl.common.parcel.SafeParcelReader;
import ashy.earl.common.parcel.SafeParcelWriter;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Data objects cross the server module's binder as SafeParcelWriter writes them and SafeParcelReader reads them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ParcelRoundTripTest {
    /**
     * JUnit creates a new instance for each test method, so every test starts with a fresh, empty
     * parcel.
     */
    private final Parcel parcel = Parcel.obtain();

    @After
    public void tearDown() {
        parcel.recycle();
    }

    @Test
    public void everyDataClassReadsBackWhatItWrote() {
        Lookup.Node node = new Lookup.Node("US", "us-01", "127.0.0.1", 80, "http://127.0.0.1", "c.example", "c-host", 8080);
        // The values cover a null element inside a list, empty strings, zero ports, a negative
        // long, a thirteen-digit long and non-ASCII text, so each of these encodings must survive
        // the round trip.
        Parcelable[] values = {
                new EnvInfo(Arrays.asList(new EnvInfo.Env("local", "本机", Arrays.asList("http://127.0.0.1", "http://localhost"),
                        Collections.<String>emptyList())), Arrays.asList(new EnvInfo.Device("*", "m", "b", "d", "n", "wlan0"))),
                new Lookup(Arrays.asList(node, null, new Lookup.Node("NTP", "", "", 123, "127.0.0.1", "", "", 0))),
                new ClientInfo("02:00:00:00:00:01", "0123abcd", "tv", "box"),
                new UserInfo(1234567890123L, "key"),
                new Token("auth", "chat", 1700000000L),
                new TimeSyncInfo(-5000L, 12L, "ntp:127.0.0.1"),
                new NetCoreConfig("body", true),
                new DnsInfo("example.test", Arrays.asList("127.0.0.1", "::1"), 99L),
                new FatalError(3, "server gone"),
        };
        // Must match values index for index: creators[i] reads back values[i].
        Parcelable.Creator<?>[] creators = {EnvInfo.CREATOR, Lookup.CREATOR, ClientInfo.CREATOR, UserInfo.CREATOR,
                Token.CREATOR, TimeSyncInfo.CREATOR, NetCoreConfig.CREATOR, DnsInfo.CREATOR, FatalError.CREATOR};
        // All objects in one parcel: each reader must stop exactly where its object ends.
        for (Parcelable value : values) {
            value.writeToParcel(parcel, 0);
        }
        // Rewinds so that the reads start at the first object written.
        parcel.setDataPosition(0);
        for (int i = 0; i < values.length; i++) {
            // Relies on the data classes' equals, so a field that writeToParcel drops or a reader
            // misreads shows up as a mismatch.
            assertEquals(values[i], creators[i].createFromParcel(parcel));
        }
        // The position equal to the data size proves the last reader stopped at the last byte
        // written, with no bytes left over or read beyond.
        assertEquals(parcel.dataSize(), parcel.dataPosition());
    }

    @Test
    public void unknownFieldsAreSkipped() {
        // The returned position is just after the object's size int; finishObjectHeader uses it to
        // fill in the size once the fields are written.
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, 7);
        // Ids 9 and 10 sit between known ids 1 and 2 and have different types, so the reader must
        // skip each one by its own declared size and still find field 2.
        SafeParcelWriter.writeString(parcel, 9, "from a newer writer");
        SafeParcelWriter.writeLong(parcel, 10, 42L);
        SafeParcelWriter.writeString(parcel, 2, "msg");
        SafeParcelWriter.finishObjectHeader(parcel, header);
        parcel.setDataPosition(0);

        // Expects only fields 1 and 2 to be used: code 7 and message "msg".
        assertEquals(new FatalError(7, "msg"), FatalError.CREATOR.createFromParcel(parcel));
    }

    @Test
    public void malformedObjectsThrow() {
        // A field that runs past the size its object declares.
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeLong(parcel, 1, 5L);
        SafeParcelWriter.finishObjectHeader(parcel, header);
        // The int just before the returned position is the object's declared size; overwriting it
        // with 4 makes the object claim fewer bytes than its long field needs.
        parcel.setDataPosition(header - 4);
        parcel.writeInt(4);
        parcel.setDataPosition(0);
        assertThrows(SafeParcelReader.ParseException.class, () -> UserInfo.CREATOR.createFromParcel(parcel));

        // A field whose size does not fit its type (a string where a long belongs).
        Parcel other = Parcel.obtain();
        // A second parcel keeps this case apart from the bytes already in the first one.
        header = SafeParcelWriter.beginObjectHeader(other);
        SafeParcelWriter.writeString(other, 3, "soon");
        SafeParcelWriter.finishObjectHeader(other, header);
        other.setDataPosition(0);
        assertThrows(SafeParcelReader.ParseException.class, () -> Token.CREATOR.createFromParcel(other));

        // No object header at all.
        other.setDataSize(0);
        SafeParcelWriter.writeInt(other, 1, 5);
        other.setDataPosition(0);
        // FatalError is read from a parcel that starts directly with a field, so the reader finds
        // no object header and must throw.
        assertThrows(SafeParcelReader.ParseException.class, () -> FatalError.CREATOR.createFromParcel(other));
        other.recycle();
    }
}
