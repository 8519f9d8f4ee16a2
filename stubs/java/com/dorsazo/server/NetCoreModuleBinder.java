// Stand-in for the server app's "netcore" module (com.dorsazo.module.netcore.INetCoreModule), handed out by its
// DorsazoServer binder: it answers each transaction from the app's account with the backend (Account), its
// environment asset and settings, keeps a DNS cache filled by its clients, records reported API calls, and tells the
// registered callbacks (INetCoreCallback) what changed: onChanged(which) when a bit of which is in the flags they gave,
// onFatalError when they gave 0x400. A failure of its account (the MAC, the backend) is such a fatal error.
package com.dorsazo.server;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorsazo.data.DnsInfo;
import com.dorsazo.data.FatalError;
import com.dorsazo.data.NetCoreConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class NetCoreModuleBinder extends ProcessBinder {
    private static final String DESCRIPTOR = "com.dorsazo.module.netcore.INetCoreModule";
    private static final String CALLBACK = "com.dorsazo.module.netcore.INetCoreCallback";
    static final int WHICH_ENV = 1;
    static final int WHICH_TOKEN = 8;
    private static final int FATAL_ERRORS = 0x400;
    private static final int REASON_CANT_READ_WIFI_MAC = 1;
    private static final int REASON_BACKEND = 2;

    private final ServerApp app;
    private final Map<IBinder, Integer> callbacks = new LinkedHashMap<>();
    private final Map<String, DnsInfo> dnsCache = new HashMap<>();
    private final List<String> apiReports = new ArrayList<>();
    private FatalError lastFatalError;

    NetCoreModuleBinder(ServerApp app) {
        this.app = app;
    }

    /** "method code result duration length msg" of each reportApiCall, in order. */
    synchronized List<String> apiReports() {
        return new ArrayList<>(apiReports);
    }

    @Override
    protected boolean onCall(int code, Parcel data, Parcel reply) {
        if (code == INTERFACE_TRANSACTION) {
            reply.writeString(DESCRIPTOR);
            return true;
        }
        if (code < FIRST_CALL_TRANSACTION || code > FIRST_CALL_TRANSACTION + 14) {
            return false;
        }
        data.enforceInterface(DESCRIPTOR);
        switch (code - FIRST_CALL_TRANSACTION) {
            case 0:
                return answer(reply, app.env());
            case 1:
                return answer(reply, account(Account::lookup));
            case 2:
                return answer(reply, account(Account::client));
            case 3:
                return answer(reply, account(Account::user));
            case 4:
                return answer(reply, account(Account::token));
            case 5:
                return answer(reply, account(Account::syncTime));
            case 6:
                reply.writeNoException();
                reply.writeStringList(Arrays.asList(app.setting("dns_servers").split(",")));
                return true;
            case 7:
                return answer(reply, new NetCoreConfig(app.setting("log_level"), Boolean.parseBoolean(app.setting("trust_all"))));
            case 8: {
                String domain = data.readString();
                synchronized (this) {
                    return answer(reply, dnsCache.get(domain));
                }
            }
            case 9:
                if (data.readInt() != 0) {
                    DnsInfo info = DnsInfo.CREATOR.createFromParcel(data);
                    synchronized (this) {
                        dnsCache.put(info.domain, info);
                    }
                }
                return true;
            case 10: {
                IBinder callback = data.readStrongBinder();
                int flags = data.readInt();
                synchronized (this) {
                    callbacks.put(callback, flags);
                }
                reply.writeNoException();
                return true;
            }
            case 11:
                if (account(Account::signIn) != null) {
                    notifyChanged(WHICH_TOKEN);
                }
                return true;
            case 12: {
                String report = data.readString() + " " + data.readInt() + " " + data.readInt() + " " + data.readInt()
                        + " " + data.readInt() + " " + data.readString();
                synchronized (this) {
                    apiReports.add(report);
                }
                return true;
            }
            case 13:
                reply.writeNoException();
                reply.writeInt(Arrays.asList(app.setting("blocked_apis").split(",")).contains(data.readString()) ? 1 : 0);
                return true;
            default:
                synchronized (this) {
                    return answer(reply, lastFatalError);
                }
        }
    }

    void notifyChanged(int which) {
        for (Map.Entry<IBinder, Integer> callback : callbacks()) {
            if ((callback.getValue() & which) != 0) {
                callOneway(callback.getKey(), CALLBACK, FIRST_CALL_TRANSACTION, data -> data.writeInt(which));
            }
        }
    }

    private void notifyFatalError(FatalError error) {
        synchronized (this) {
            lastFatalError = error;
        }
        for (Map.Entry<IBinder, Integer> callback : callbacks()) {
            if ((callback.getValue() & FATAL_ERRORS) != 0) {
                callOneway(callback.getKey(), CALLBACK, FIRST_CALL_TRANSACTION + 1, data -> {
                    data.writeInt(1);
                    error.writeToParcel(data, 0);
                });
            }
        }
    }

    private synchronized List<Map.Entry<IBinder, Integer>> callbacks() {
        return new ArrayList<>(callbacks.entrySet());
    }

    /** What the account gives, or null after telling the callbacks of its failure. */
    private <T> T account(AccountCall<T> call) {
        try {
            return call.get(app.account());
        } catch (IOException e) {
            int reason = e instanceof Account.NoMacException ? REASON_CANT_READ_WIFI_MAC : REASON_BACKEND;
            notifyFatalError(new FatalError(reason, String.valueOf(e.getMessage())));
            return null;
        }
    }

    private static boolean answer(Parcel reply, Parcelable value) {
        reply.writeNoException();
        if (value == null) {
            reply.writeInt(0);
        } else {
            reply.writeInt(1);
            value.writeToParcel(reply, 0);
        }
        return true;
    }

    private interface AccountCall<T> {
        T get(Account account) throws IOException;
    }
}
