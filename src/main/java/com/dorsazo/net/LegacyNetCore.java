/*
 * Backs NetCore by binding to a separate server app's remote service and reading tokens, user
 * data, lookup nodes, environment and device identity from it. Every getter that needs the service
 * first calls waitForService. That method waits for the binding to reach a final state, then for
 * bindCondition, which onStateChanged opens only while connected. The server pushes change events
 * through serviceCallback, which asInterface registers on each new binder. Each event posts a
 * function-reference task to the main loop, and that task ends in notifyUpdate with SyncListener
 * flags. Checked exceptions leave the unchecked NetCoreImpl methods through sneakyThrow, and the
 * security provider is not supported here.
 */
package com.dorsazo.net;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;

import app.dns.Dns;
import app.server.aidl.ServerCallback;
import app.server.aidl.ServerService;
import app.core.traffic.DataErrors;
import app.traffic.TrafficStatsHelper;

import ashy.earl.common.app.App;
import ashy.earl.common.packages.CommonUtils;
import ashy.earl.common.packages.Logger;
import ashy.earl.common.packages.RemoteServiceClient;
import ashy.earl.common.task2.ParamTask;

import com.dorsazo.data.ClientInfo;
import com.dorsazo.data.DnsInfo;
import com.dorsazo.data.Environment;
import com.dorsazo.data.EnvInfo;
import com.dorsazo.data.Lookup;
import com.dorsazo.data.NetCoreConfig;
import com.dorsazo.data.TimeSyncInfo;
import com.dorsazo.data.Token;
import com.dorsazo.data.UserInfo;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;
import kotlinx.serialization.builtins.CollectionSerializersKt;
import kotlinx.serialization.builtins.PrimitiveSerializersKt;
import kotlinx.serialization.json.Json;

import java.io.IOException;
import java.security.Provider;
import java.util.ArrayList;
import java.util.List;

public final class LegacyNetCore extends RemoteServiceClient<ServerService>
        implements NetCore.NetCoreImpl {
    private static final String TAG = "NetCore";

    private final static String SERVER_SERVICE = "com.dorsazo.server.MService";

    private final static String SERVER_PKG = "com.dorsazo.server";

    /**
     * Its callbacks never call the listener directly; they post to the main loop, so updates reach
     * the listener there.
     */
    private final ServerCallback.ServerCallbackStub serviceCallback;

    private final NetCore netCore;

    /**
     * Resolvers taken from NetCore once at construction and tried in this order by resolveDns.
     */
    private final List<Dns> clients;

    /**
     * Starts closed and is open only while the state is connected, so callers block again after a
     * disconnect until the next connection.
     */
    private final ConditionVariable bindCondition;

    /**
     * Null before init and after release; notifyUpdate checks it.
     */
    private SyncListener listener;

    /**
     * A single shared instance thrown by every getSecurityProvider call.
     */
    private final static NetCoreException conscryptError = new NetCoreException(1, 12,
            "Conscrypt not usable in old impl.");

    public LegacyNetCore(NetCore mNetCore) {
        super(SERVER_PKG, SERVER_SERVICE, TAG);
        this.netCore = mNetCore;
        this.clients = mNetCore.getServers();
        this.bindCondition = new ConditionVariable(false);
        this.serviceCallback = new ServerCallback.ServerCallbackStub() {
            @Override
            public void onTokenChange(final String auth_token,
                                      final String chat_token,
                                      final String userId) {
                // Both tokens are masked in the log; only the user id is written out.
                final String msg = "onTokenChange, auth_token:***, chat_token:***, userId:" + userId;
                if (Logger.isLoggable(TAG, 5)) {
                    Logger.warnWithThrowable(TAG, null, msg);
                }

                // Only the token flag is reported; the new token strings are not kept here, and
                // getToken reads them from the service on each call.
                App.getMainLoop2().postTask(new ParamTask<>(new TokenChanged(LegacyNetCore.this),
                        SyncListener.WHICH_TOKEN));
            }

            @Override
            public void onServerError(final int errorCode) {
                // Errors are only logged: no update is posted and no state changes.
                final String msg = "onServerError, errorCode" + errorCode;
                if (Logger.isLoggable(TAG, 5)) {
                    Logger.warnWithThrowable(TAG, null, msg);
                }
            }

            @Override
            public void onBasicInfoChange(final String did,
                                          final String apiKey) {
                final String msg = "onBasicInfoChange, did:" + did + ", apiKey:***";
                if (Logger.isLoggable(TAG, 5)) {
                    Logger.warnWithThrowable(TAG, null, msg);
                }

                // The three flags are OR-ed together, so the listener gets one update covering
                // lookup, user and client info.
                App.getMainLoop2().postTask(new ParamTask<>(new BasicInfoChanged(LegacyNetCore.this),
                        SyncListener.WHICH_LOOKUP | SyncListener.WHICH_USER_INFO | SyncListener.WHICH_CLIENT_INFO));
            }

            @Override
            public void onServerNodeChange(final Bundle bundle) {
                final String msg = "onServerNodeChange, bundle" + bundle;
                if (Logger.isLoggable(TAG, 5)) {
                    Logger.warnWithThrowable(TAG, null, msg);
                }

                // Only the environment flag is reported; the bundle is logged but not read.
                App.getMainLoop2().postTask(new ParamTask<>(new ServerNodeChanged(LegacyNetCore.this),
                        SyncListener.WHICH_ENV));
            }
        };
    }

    /**
     * A static bridge that the three function-reference classes use to reach the private
     * notifyUpdate.
     */
    public static final void dispatchChange(LegacyNetCore netCore, int what) {
        netCore.notifyUpdate(what);
    }

    @Override
    public void release() {
        // Disconnects first, then drops the listener, so an update still queued on the main loop
        // is ignored by notifyUpdate.
        disconnect();
        listener = null;
    }

    @Override
    public Token getToken(long timeout_ms) {
        final ServerService service = waitForService(timeout_ms);
        // Expiry is not read from the server; it is set one day ahead in epoch seconds, e.g. now
        // 1,000,000 gives 1,086,400.
        final long expires_at = (System.currentTimeMillis() / 1000) + 86400;
        // A missing auth or chat token fails the whole call with MissingDataException; no partial
        // Token is built.
        final String auth_token = service.getAuthToken();
        if (auth_token == null) {
            throw new DataErrors.MissingDataException();
        }
        final String chat_token = service.getChatToken();
        if (chat_token == null) {
            throw new DataErrors.MissingDataException();
        }
        return new Token(auth_token, chat_token, expires_at);
    }

    @Override
    public void refreshToken(long timeout_ms) throws RemoteException {
        final ServerService service = waitForService(timeout_ms);
        // Only asks the server to fetch again and returns without waiting for a new token.
        service.retryGetToken();
    }

    @Override
    public void reportStatus(String method, int sentBytes, int receivedBytes,
                             int responseMillis, int finishMillis, String status) {
        // Intentionally a no-op.
    }

    @Override
    public TimeSyncInfo getTimeSync(long timeout_ms) {
        // Time sync comes from NetCore itself, not from the bound service.
        return netCore.getTimeSyncInfo(timeout_ms);
    }

    @Override
    public boolean isMethodBlocked(String method) {
        // No method is ever blocked by this implementation.
        return false;
    }

    @Override
    protected void onStateChanged(int newState) {
        if (newState == STATE_CONNECTED) {
            bindCondition.open();
        } else {
            // Every other state, intermediate ones included, closes the condition, so the next
            // waitForService waits again.
            bindCondition.close();
        }
    }

    @Override
    public void init(Context context, SyncListener listener) {
        // Binding starts before the listener is set; any update dispatched in between is dropped
        // by notifyUpdate.
        start(context);

        this.listener = listener;
    }

    @Override
    public Provider getSecurityProvider() {
        // fail always throws, so the return below is never reached.
        fail();
        return null;
    }

    public Void fail() {
        throw sneakyThrow(conscryptError);
    }

    @Override
    public Lookup getLookup(long timeout_ms) {
        final ServerService service = waitForService(timeout_ms);

        // Eight fixed service keys, each queried separately; the key is passed as the first field
        // of every node built from it.
        final String[] service_strs = new String[]{
                "GC", "WS_GAME", "US", "SRS", "SGS", "CS", "UGC", "UGCBE"
        };
        final ArrayList<com.dorsazo.data.Lookup.Node> dest_nodes = new ArrayList<>();

        for (int i = 0; i < service_strs.length; ++i) {
            // Example: if "GC" returns a JSON list of two addresses, two nodes are added, each
            // holding "GC" and one address, with the other fields empty or zero.
            final String baseurl = service.getBaseurls(service_strs[i]);
            if (baseurl != null && !TextUtils.isEmpty(baseurl)) {
                // The value is a serialized list of node addresses.
                List<String> ips = Json.Default.getNonstrict()
                        .parse(CollectionSerializersKt.ListSerializer(PrimitiveSerializersKt.serializer(StringCompanionObject.INSTANCE)), baseurl);
                if (!ips.isEmpty()) {
                    for (String ip : ips) {
                        dest_nodes.add(new com.dorsazo.data.Lookup.Node(
                                service_strs[i], "", "", 0, ip,
                                "", "", 0));
                    }
                }
            }
        }

        // Keys with no value are skipped; the call fails only when all eight keys together yield
        // no node.
        if (dest_nodes.isEmpty()) {
            throw new DataErrors.MissingDataException();
        }

        return new com.dorsazo.data.Lookup(dest_nodes);
    }

    @Override
    public NetCoreConfig getConfig(long timeout_ms) {
        // Always the default config; the timeout is ignored.
        return NetCore.Companion.getDEFAULT_CONFIG();
    }

    @Override
    public EnvInfo getEnvInfo(long timeout_ms) {
        try {
            // MissingDataException and the NetCoreExceptions thrown before the inner try pass
            // through the outer catch unchanged; checked exceptions such as the one from
            // createPackageContext leave through sneakyThrow.
            final ServerService service = waitForService(timeout_ms);
            final String env_name_cn = service.getEnvNameCn();
            if (env_name_cn == null) {
                throw new DataErrors.MissingDataException();
            }
            final String env_name_en = service.getEnvNameEn();
            if (env_name_en == null) {
                throw new DataErrors.MissingDataException();
            }

            // The environment list is read from the server app's own assets, not from this app's.
            final Context context = App.getAppContext().createPackageContext(SERVER_PKG, 0);
            final AssetManager assets = context.getAssets();
            if (assets == null) {
                throw new NetCoreException(1, 0, "Can't get server asset");
            }
            final String[] roots = assets.list("");
            if (roots == null) {
                throw new NetCoreException(1, 0, "Can't list server asset");
            }
            if (!ArraysKt.contains(roots, "environment")) {
                throw new NetCoreException(1, 0, "old netcore impl - environment not found!");
            }
            // Any failure while reading, parsing or reordering becomes a NetCoreException that
            // carries the original as its cause.
            try {
                final String content = TrafficStatsHelper.readAssetLines(assets, "environment");
                final EnvInfo info = Json.Default.getNonstrict()
                        .parse(Environment.Companion.serializer(), content).toEnvInfo();
                // found stays -1 when no entry matches both the English and the Chinese name.
                int found = -1;
                int idx = 0;
                for (EnvInfo.Env i : info.getEnvList()) {
                    if (Intrinsics.areEqual(i.getNameEn(), env_name_en) &&
                            Intrinsics.areEqual(i.getNameCn(), env_name_cn)) {
                        found = idx;
                        break;
                    }
                    idx += 1;
                }
                // Both -1 (no match) and 0 (already first) return the parsed info unchanged.
                if (found <= 0) {
                    return info;
                }
                // Move the server's current environment to the front, keep the others in order.
                final ArrayList<EnvInfo.Env> env_list = new ArrayList<>();
                // Example: entries [A, B, C] with found 2 become [C, A, B].
                env_list.add(info.getEnvList().get(found));
                int index = 0;
                for (EnvInfo.Env o : info.getEnvList()) {
                    if (index != found) {
                        env_list.add(o);
                    }
                    index++;
                }
                // Supported-device data is carried over exactly as parsed.
                return new EnvInfo(env_list, info.getSupportDevices());
            } catch (Throwable err) {
                throw new NetCoreException(1, 0, "Can't read environment!", err, null);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public ClientInfo getClientInfo(long timeout_ms) {
        try {
            final ServerService service = waitForService(timeout_ms);

            // Goes through NetCore rather than calling this class's getEnvInfo directly.
            final com.dorsazo.data.EnvInfo env = netCore.getEnvInfo(timeout_ms);
            final String did_from = env.myDevice().getDidFrom();
            String did;

            // Every did source currently maps to the wlan0 MAC address.
            switch (did_from) {
                case "wlanMac":
                default:
                    // Every did source, known or not, reads the wlan0 MAC address.
                    did = TrafficStatsHelper.INSTANCE.getMacAddress("wlan0");
                    break;
            }
            // If the MAC can't be read, the call fails here before the server's did is fetched.
            if (did == null) {
                throw new NullPointerException();
            }
            // The server's did is compared with the MD5 of the local MAC, while the raw MAC is
            // what goes into ClientInfo as its first field.
            final String local_did = CommonUtils.md5(did);

            final String server_did = service.getDid();
            if (server_did == null) {
                throw new DataErrors.MissingDataException();
            }

            if (!Intrinsics.areEqual(local_did, server_did)) {
                throw new NetCoreException(1, 0, "Exampleco has different did with local");
            }

            String platform;
            String platform_version;

            final Context ctx = App.getAppContext();
            // The smallest screen width decides the platform: 411 dp gives "Android"/"2", and 800
            // dp gives "AndroidPad"/"12".
            final boolean is_phone = ctx.getResources().getConfiguration().smallestScreenWidthDp < 600;
            if (is_phone) {
                platform = "Android";
                platform_version = "2";
            } else {
                platform = "AndroidPad";
                platform_version = "12";
            }

            return new com.dorsazo.data.ClientInfo(did, server_did, platform, platform_version);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public UserInfo getUserInfo(long timeout_ms) {
        final ServerService service = waitForService(timeout_ms);
        final String user_id = service.getUserId();
        if (user_id == null) {
            throw new DataErrors.MissingDataException();
        }
        final String user_name = service.getUserName();
        if (user_name == null) {
            throw new DataErrors.MissingDataException();
        }
        // The user id must be a decimal number; otherwise Long.parseLong throws
        // NumberFormatException.
        return new UserInfo(Long.parseLong(user_id), user_name);
    }

    @Override
    public DnsInfo resolveDns(long timeout_ms, String domain) throws NetCoreException {
        // The first resolver that returns wins; an IOException moves on to the next, and any other
        // exception propagates.
        for (Dns client : clients) {
            try {
                return client.resolve(domain, (int) (timeout_ms));
            } catch (IOException exc) {
                // Try the next resolver.
            }
        }
        // Reached when the list is empty or every resolver threw IOException.
        throw new NetCoreException(2, 11);
    }

    private ServerService waitForService(long timeout_ms) {
        try {
            int state;
            // Wait until the binding settles into one of the final states (3..6).
            while (true) {
                // timeout_ms does not bound this polling; it limits only the condition wait below.
                state = getState();
                if (state == STATE_CONNECTED || state == STATE_SERVIER_NOT_INSTALL
                        || state == STATE_SERVIER_DISABLED || state == STATE_SERVIER_CANT_BIND) {
                    break;
                }
                SystemClock.sleep(10);
            }
            // Each failed final state maps to its own NetCoreException code.
            if (state == STATE_SERVIER_NOT_INSTALL) {
                throw new NetCoreException(1, 2);
            }
            if (state == STATE_SERVIER_DISABLED) {
                throw new NetCoreException(1, 1);
            }
            if (state == STATE_SERVIER_CANT_BIND) {
                throw new NetCoreException(1, 3);
            }
            // Connected was seen, but the condition opens from the state callback, so wait up to
            // timeout_ms for it.
            if (!bindCondition.block(timeout_ms)) {
                throw new NetCoreException(3, 0, "ExamplecoServer bind time out!");
            }
            // A null service here is reported with the same code as a failed bind.
            final ServerService service = getService();
            if (service == null) {
                throw new NetCoreException(1, 3);
            }
            return service;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    protected ServerService asInterface(IBinder binder) throws RemoteException {
        // The callback is registered on every new binder, so each new binding gets the same
        // serviceCallback.
        final ServerService service = ServerService.ServerServiceStub.asInterface(binder);
        service.registerTestCall(serviceCallback);
        return service;
    }

    /**
     * Nothing to do here; bindCondition is closed through onStateChanged instead.
     */
    @Override
    protected void onDisconnected() {

    }

    private void notifyUpdate(int which) {
        // Updates with no listener, before init or after release(), are dropped.
        if (listener != null) {
            listener.onUpdate(which);
        }
    }

    // Rethrows checked exceptions from methods whose signatures don't declare them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
