/*
 * Defines the Binder contract of a service that hands out environment, token, client, user,
 * time-sync, DNS and config data and accepts reports and callback registrations, together with its
 * caller-side proxy. asInterface turns a service binder into a NetCoreModule, either the local
 * object registered on it or a Proxy wrapping it. Each Proxy method writes the interface token and
 * its arguments into a pooled Parcel and sends it under a fixed transaction code. For two-way
 * calls it then rethrows any exception the service reported before decoding the result. Nullable
 * objects travel as a presence int followed by their parcelable fields.
 */
package app.netcore.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.dorsazo.data.ClientInfo;
import com.dorsazo.data.DnsInfo;
import com.dorsazo.data.EnvInfo;
import com.dorsazo.data.FatalError;
import com.dorsazo.data.Lookup;
import com.dorsazo.data.NetCoreConfig;
import com.dorsazo.data.TimeSyncInfo;
import com.dorsazo.data.Token;
import com.dorsazo.data.UserInfo;

import java.util.ArrayList;
import java.util.List;

public interface NetCoreModule extends IInterface {

    EnvInfo env();

    Lookup lookup();

    Token token();

    ClientInfo clientInfo();

    UserInfo userInfo();

    TimeSyncInfo syncTime();

    List<String> getDnsServers() throws RemoteException;

    NetCoreConfig getConfig();

    DnsInfo dnsLookup(String domain) throws RemoteException;

    void dnsPutCache(DnsInfo info) throws RemoteException;

    void registCallback(NetCoreCallback callback, int flags) throws RemoteException;

    void tokenInvalid() throws RemoteException;

    void reportApiCall(String cls, int code, int result, int duration, int len, String msg) throws RemoteException;

    boolean shouldBlockApi(String api) throws RemoteException;

    FatalError getLastFatalError();

    abstract class Stub extends Binder implements NetCoreModule {

        private static final String DESCRIPTOR = "com.dorsazo.module.netcore.INetCoreModule";

        /**
         * A null binder yields null. If queryLocalInterface finds a NetCoreModule registered on
         * the binder under DESCRIPTOR, it is used directly with no marshalling. Any other binder,
         * including one from another process, is wrapped in a Proxy.
         */
        public static NetCoreModule asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof NetCoreModule) {
                return (NetCoreModule) iin;
            }
            return new NetCoreModule.Stub.Proxy(binder);
        }

        /**
         * Each code is FIRST_CALL_TRANSACTION plus a fixed offset that the receiving side
         * dispatches on, so offsets must stay equal on both ends. They do not follow declaration
         * order: clientInfo is +2 and token is +4. Reordering the interface methods must therefore
         * not renumber them.
         */
        static final int TRANSACTION_env = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_lookup = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_clientInfo = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_userInfo = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_token = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_syncTime = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_getDnsServers = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_getConfig = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_dnsLookup = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_dnsPutCache = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_registCallback = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_tokenInvalid = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_reportApiCall = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_shouldBlockApi = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_getLastFatalError = IBinder.FIRST_CALL_TRANSACTION + 14;

        /**
         * Holds only the remote binder and keeps no state between calls. Every call blocks for a
         * reply except the three sent with FLAG_ONEWAY: dnsPutCache, tokenInvalid and
         * reportApiCall.
         */
        private static class Proxy implements NetCoreModule {
            private IBinder remote;

            Proxy(IBinder binder) {
                remote = binder;
            }

            // Methods declared without a checked exception pass remote failures on unchecked.
            @Override
            public EnvInfo env() {
                // Both parcels are obtained inside the outer try, so any failure reaches rethrow:
                // a RemoteException from transact or an exception rebuilt by readException. The
                // inner finally recycles both parcels on success and failure alike.
                try {
                    Parcel _data = Parcel.obtain();
                    Parcel _reply = Parcel.obtain();
                    EnvInfo _result;
                    try {
                        _data.writeInterfaceToken(DESCRIPTOR);
                        remote.transact(TRANSACTION_env, _data, _reply, 0);
                        // readException throws whatever the service wrote as its exception, so a
                        // failed call stops here before the result is decoded.
                        _reply.readException();
                        _result = _reply.readInt() != 0 ? EnvInfo.CREATOR.createFromParcel(_reply) : null;
                    } finally {
                        _reply.recycle();
                        _data.recycle();
                    }
                    return _result;
                } catch (Throwable thrown) {
                    // Catches Throwable, so runtime exceptions and errors pass through rethrow
                    // too, unchanged.
                    throw rethrow(thrown);
                }
            }

            @Override
            public Lookup lookup() {
                try {
                    Parcel _data = Parcel.obtain();
                    Parcel _reply = Parcel.obtain();
                    Lookup _result;
                    try {
                        _data.writeInterfaceToken(DESCRIPTOR);
                        remote.transact(TRANSACTION_lookup, _data, _reply, 0);
                        _reply.readException();
                        // As in env, a 0 flag in the reply returns null rather than an empty
                        // Lookup.
                        _result = _reply.readInt() != 0 ? Lookup.CREATOR.createFromParcel(_reply) : null;
                    } finally {
                        _reply.recycle();
                        _data.recycle();
                    }
                    return _result;
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            @Override
            public Token token() {
                try {
                    Parcel _data = Parcel.obtain();
                    Parcel _reply = Parcel.obtain();
                    Token _result;
                    try {
                        _data.writeInterfaceToken(DESCRIPTOR);
                        remote.transact(TRANSACTION_token, _data, _reply, 0);
                        _reply.readException();
                        // Sent under TRANSACTION_token, offset 4, even though token is declared
                        // before clientInfo.
                        _result = _reply.readInt() != 0 ? Token.CREATOR.createFromParcel(_reply) : null;
                    } finally {
                        _reply.recycle();
                        _data.recycle();
                    }
                    return _result;
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            @Override
            public ClientInfo clientInfo() {
                try {
                    Parcel _data = Parcel.obtain();
                    Parcel _reply = Parcel.obtain();
                    ClientInfo _result;
                    try {
                        _data.writeInterfaceToken(DESCRIPTOR);
                        remote.transact(TRANSACTION_clientInfo, _data, _reply, 0);
                        _reply.readException();
                        _result = _reply.readInt() != 0 ? ClientInfo.CREATOR.createFromParcel(_reply) : null;
                    } finally {
                        _reply.recycle();
                        _data.recycle();
                    }
                    return _result;
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            @Override
            public UserInfo userInfo() {
                try {
                    Parcel _data = Parcel.obtain();
                    Parcel _reply = Parcel.obtain();
                    UserInfo _result;
                    try {
                        _data.writeInterfaceToken(DESCRIPTOR);
                        remote.transact(TRANSACTION_userInfo, _data, _reply, 0);
                        _reply.readException();
                        _result = _reply.readInt() != 0 ? UserInfo.CREATOR.createFromParcel(_reply) : null;
                    } finally {
                        _reply.recycle();
                        _data.recycle();
                    }
                    return _result;
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            @Override
            public TimeSyncInfo syncTime() {
                try {
                    Parcel _data = Parcel.obtain();
                    Parcel _reply = Parcel.obtain();
                    TimeSyncInfo _result;
                    try {
                        _data.writeInterfaceToken(DESCRIPTOR);
                        remote.transact(TRANSACTION_syncTime, _data, _reply, 0);
                        _reply.readException();
                        _result = _reply.readInt() != 0 ? TimeSyncInfo.CREATOR.createFromParcel(_reply) : null;
                    } finally {
                        _reply.recycle();
                        _data.recycle();
                    }
                    return _result;
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            @Override
            public List<String> getDnsServers() throws RemoteException {
                // Declares RemoteException, so transport failures leave as checked exceptions
                // without the rethrow wrapper.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                ArrayList<String> _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_getDnsServers, _data, _reply, 0);
                    _reply.readException();
                    // The reply holds a length and then each string. A negative length, which is
                    // how a null list is written, makes createStringArrayList return null, so
                    // callers must handle null as well as an empty list.
                    _result = _reply.createStringArrayList();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public NetCoreConfig getConfig() {
                try {
                    Parcel _data = Parcel.obtain();
                    Parcel _reply = Parcel.obtain();
                    NetCoreConfig _result;
                    try {
                        _data.writeInterfaceToken(DESCRIPTOR);
                        remote.transact(Stub.TRANSACTION_getConfig, _data, _reply, 0);
                        _reply.readException();
                        _result = _reply.readInt() != 0 ? NetCoreConfig.CREATOR.createFromParcel(_reply) : null;
                    } finally {
                        _reply.recycle();
                        _data.recycle();
                    }
                    return _result;
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            @Override
            public DnsInfo dnsLookup(String domain) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                DnsInfo _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Arguments follow the interface token in the order the receiving side reads
                    // them. A null domain is sent as a null string, not rejected here.
                    _data.writeString(domain);
                    remote.transact(Stub.TRANSACTION_dnsLookup, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt() != 0 ? DnsInfo.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public IBinder asBinder() {
                // Returns the wrapped binder, so asInterface(proxy.asBinder()) builds a new Proxy
                // over the same connection.
                return remote;
            }

            @Override
            public void dnsPutCache(DnsInfo info) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Writes flag 1 followed by the parcelable's fields, or 0 alone for null,
                    // mirroring how nullable results are read.
                    if (info != null) {
                        _data.writeInt(1);
                        info.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // With FLAG_ONEWAY and a null reply parcel, transact does not wait for the
                    // service's handler. The caller gets no result and sees no exception thrown
                    // there, and only _data needs recycling.
                    remote.transact(Stub.TRANSACTION_dnsPutCache, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void registCallback(NetCoreCallback callback, int flags) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The callback crosses as a binder reference, not a copy, so the service can
                    // later transact on it to reach the caller's NetCoreCallback.Stub. A null
                    // callback is sent as a null binder. This call is two-way, so readException
                    // reports a failure during registration.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    _data.writeInt(flags);
                    remote.transact(Stub.TRANSACTION_registCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void tokenInvalid() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // One-way like dnsPutCache, so the caller returns without waiting for the
                    // service to handle it.
                    remote.transact(Stub.TRANSACTION_tokenInvalid, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void reportApiCall(String cls, int code, int result, int duration, int len, String msg) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The six values go out as string, four ints, string. The parcel carries no
                    // field names, so this order must match the receiver's reads exactly.
                    _data.writeString(cls);
                    _data.writeInt(code);
                    _data.writeInt(result);
                    _data.writeInt(duration);
                    _data.writeInt(len);
                    _data.writeString(msg);
                    remote.transact(Stub.TRANSACTION_reportApiCall, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public boolean shouldBlockApi(String api) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(api);
                    remote.transact(Stub.TRANSACTION_shouldBlockApi, _data, _reply, 0);
                    _reply.readException();
                    // Any non-zero int decodes as true: 1 gives true, 0 gives false.
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public FatalError getLastFatalError() {
                try {
                    Parcel _data = Parcel.obtain();
                    Parcel _reply = Parcel.obtain();
                    FatalError _result;
                    try {
                        _data.writeInterfaceToken(DESCRIPTOR);
                        remote.transact(Stub.TRANSACTION_getLastFatalError, _data, _reply, 0);
                        _reply.readException();
                        // A 0 flag returns null; otherwise the FatalError is rebuilt through its
                        // CREATOR from the remaining reply data.
                        _result = _reply.readInt() != 0 ? FatalError.CREATOR.createFromParcel(_reply) : null;
                    } finally {
                        _reply.recycle();
                        _data.recycle();
                    }
                    return _result;
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }

            // Throws the given throwable unchanged without declaring it.
            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                // At each call site T is inferred as RuntimeException, so the compiler sees no
                // checked exception. The erased cast never fails at run time, so the original
                // throwable, such as a RemoteException, escapes as is. The RuntimeException return
                // type only lets callers write throw rethrow(...) to end the method.
                throw (T) thrown;
            }
        }
    }
}
