// Stand-in for the legacy server app's service com.dorsazo.server.MService (com.dorsazo.server.aidl.IDorsazoService):
// it answers the env names of the environment in use, the base URLs of a service's nodes (a JSON list of strings),
// the did, user and tokens from the app's account with the backend (Account), and tells each registered callback
// (com.dorsazo.server.aidl.IDorsazoClient) 1 onBasicInfoChange and 2 onTokenChange when it registers, 2 onTokenChange
// after each new sign-in, 3 onServerNodeChange when the environment in use changes.
package com.dorsazo.server;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import com.dorsazo.data.EnvInfo;
import com.dorsazo.data.Token;
import com.dorsazo.data.UserInfo;

import org.json.JSONArray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class MService extends ProcessBinder {
    private static final String DESCRIPTOR = "com.dorsazo.server.aidl.IDorsazoService";
    private static final String CALLBACK = "com.dorsazo.server.aidl.IDorsazoClient";

    private final ServerApp app;
    private final List<IBinder> callbacks = new ArrayList<>();

    MService(ServerApp app) {
        this.app = app;
    }

    @Override
    protected boolean onCall(int code, Parcel data, Parcel reply) {
        if (code == INTERFACE_TRANSACTION) {
            reply.writeString(DESCRIPTOR);
            return true;
        }
        data.enforceInterface(DESCRIPTOR);
        try {
            switch (code) {
                case 0x1: {
                    IBinder callback = data.readStrongBinder();
                    synchronized (this) {
                        callbacks.add(callback);
                    }
                    reply.writeNoException();
                    // A new client is told the account it serves: its basic info, then its tokens.
                    UserInfo user = app.account().user();
                    String did = app.account().client().did;
                    callOneway(callback, CALLBACK, 1, args -> {
                        args.writeString(did);
                        args.writeString(user.apiKey);
                    });
                    tellToken(Collections.singletonList(callback), app.account().token());
                    return true;
                }
                case 0x4:
                    return answer(reply, current().getNameEn());
                case 0x5:
                    return answer(reply, current().getNameCn());
                case 0x7: {
                    List<String> urls = app.account().baseUrls(data.readString());
                    return answer(reply, urls.isEmpty() ? null : new JSONArray(urls).toString());
                }
                case 0x8:
                    return answer(reply, app.account().client().did);
                case 0xa:
                    return answer(reply, app.account().token().authToken);
                case 0xb:
                    return answer(reply, String.valueOf(app.account().user().userId));
                case 0xc:
                    return answer(reply, app.account().token().chatToken);
                case 0xd:
                    reply.writeNoException();
                    tellToken(callbacks(), app.account().signIn());
                    return true;
                case 0x10:
                    // The old server's user name is the key its clients keep with the user id.
                    return answer(reply, app.account().user().apiKey);
                default:
                    return false;
            }
        } catch (IOException e) {
            // The old service answers what it can't get with null.
            return answer(reply, null);
        }
    }

    private EnvInfo.Env current() {
        return app.env().getEnvList().get(0);
    }

    private void tellToken(List<IBinder> told, Token token) throws IOException {
        long userId = app.account().user().userId;
        for (IBinder callback : told) {
            callOneway(callback, CALLBACK, 2, args -> {
                args.writeString(token.authToken);
                args.writeString(token.chatToken);
                args.writeString(String.valueOf(userId));
            });
        }
    }

    void envChanged(String nameEn) {
        Bundle bundle = new Bundle();
        bundle.putString("env", nameEn);
        for (IBinder callback : callbacks()) {
            callOneway(callback, CALLBACK, 3, data -> {
                data.writeInt(1);
                bundle.writeToParcel(data, 0);
            });
        }
    }

    private synchronized List<IBinder> callbacks() {
        return new ArrayList<>(callbacks);
    }

    private static boolean answer(Parcel reply, String value) {
        reply.writeNoException();
        reply.writeString(value);
        return true;
    }
}
