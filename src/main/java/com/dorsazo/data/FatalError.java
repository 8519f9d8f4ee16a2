/*
 * Carries an error code and a message between processes as a parcel, with equality and hashing
 * over both values. writeToParcel stores reason under field id 1 and msg under id 2. CREATOR reads
 * them back by id in any order, defaulting a missing reason to 0 and a missing or null msg to an
 * empty string, the same values EMPTY holds.
 */
package com.dorsazo.data;

import android.os.Parcel;
import android.os.Parcelable;

import ashy.earl.common.parcel.SafeParcelReader;
import ashy.earl.common.parcel.SafeParcelWriter;

import app.dorsazo.client.ParcelWriter;

import kotlin.jvm.internal.Intrinsics;

public final class FatalError extends ParcelWriter {
    public final int reason;
    public final String msg;

    public FatalError(int reason, String msg) {
        // msg may be empty but not null. reason gets no range check here.
        Intrinsics.checkParameterIsNotNull(msg, "msg");
        this.reason = reason;
        this.msg = msg;
    }

    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof FatalError) {
                FatalError o = (FatalError) other;
                if (!(this.reason != o.reason || !Intrinsics.areEqual(this.msg, o.msg))) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public int hashCode() {
        int i = this.reason * 31;
        String str = this.msg;
        return i + (str != null ? str.hashCode() : 0);
    }

    public String toString() {
        return "FatalError(reason=" + this.reason + ", msg=" + this.msg + ")";
    }

    public void writeToParcel(Parcel dest, int flags) {
        Intrinsics.checkParameterIsNotNull(dest, "dest");
        // Field writes must stay between beginObjectHeader and finishObjectHeader, because the
        // second call patches the object length into the header.
        int header = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeInt(dest, 1, this.reason);
        SafeParcelWriter.writeString(dest, 2, this.msg);
        SafeParcelWriter.finishObjectHeader(dest, header);
    }

    public static final FatalError EMPTY = new FatalError(0, "");
    public static final Parcelable.Creator<FatalError> CREATOR = new Parcelable.Creator<FatalError>() {
        @Override
        public FatalError createFromParcel(Parcel from) {
            Intrinsics.checkParameterIsNotNull(from, "from");
            int end = SafeParcelReader.validateObjectHeader(from);
            String msg = "";
            int reason = 0;
            while (from.dataPosition() < end) {
                int header = SafeParcelReader.readHeader(from);
                int fieldId = SafeParcelReader.getFieldId(header);
                boolean known = true;
                if (fieldId != 1) {
                    if (fieldId != 2) {
                        known = false;
                    } else {
                        msg = SafeParcelReader.createString(from, header);
                        if (msg == null) {
                            msg = "";
                        }
                    }
                } else {
                    reason = SafeParcelReader.readInt(from, header);
                }
                if (!known) {
                    // Fields with ids other than 1 and 2 are skipped by their recorded size.
                    SafeParcelReader.skipUnknownField(from, header);
                }
            }
            // Ending anywhere but exactly at end means the field sizes disagree with the header,
            // so parsing fails with ParseException.
            if (from.dataPosition() != end) {
                throw new SafeParcelReader.ParseException(end, from);
            }
            return new FatalError(reason, msg);
        }

        @Override
        public FatalError[] newArray(int size) {
            return new FatalError[size];
        }
    };
}
