/*
 * Exercises NetCore's local implementation against the stub backend and a few servers of its own.
 * It covers env changes clearing stored beans, the register, restore and signin flow, retry
 * policies, moving between nodes, error types and codes, cache-only reads, time sync and the
 * shared client's logging. A fresh Backend is started on port 80 before each test and stopped
 * after it. NetCore and DataStore are shared across tests, so what one test stores or caches is
 * seen by the next, and NAME_ASCENDING runs the a and b tests first. Every NetCore call goes
 * through OffMain.call, so it runs off the main thread.
 */
package com.dorsazo.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorsazo.data.ClientInfo;
import com.dorsazo.data.EnvInfo;
import com.dorsazo.data.Lookup;
import com.dorsazo.data.TimeSyncInfo;
import com.dorsazo.data.Token;
import com.dorsazo.data.UserInfo;
import com.sun.net.httpserver.HttpServer;

import app.OffMain;

import ashy.earl.common.packages.CommonUtils;

import core.net.service.client.DataStore;

import kotlinx.serialization.json.Json;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.Backend;
import stubs.SntpResponder;

/**
 * NetCore with its local implementation (no server app installed: DorsazoApp starts it so) against the HTTP backend
 * on 127.0.0.1:80 and the SNTP responder on :123 (run inside stubs/wlan0.sh). Each test class runs in a JVM of its
 * own (pom), so the NetCore singleton is new with this class; the tests named a… and b… run first because they read
 * what NetCore has not cached yet.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetCoreLocalTest {
    /**
     * The device address whose md5 must equal the did that NetCore registers with.
     */
    private static final String MAC = "02:64:6f:72:73:61";
    private static final long T = NetCore.TIMEOUT;

    /**
     * Replaced in every test, and once more inside the 403 test, so stop() always stops the latest
     * one.
     */
    private Backend backend;
    private NetCore netCore;
    private DataStore store;

    @Before
    public void start() throws IOException {
        backend = Backend.start(80);
        // The same instance in every test, so caches filled by one test stay filled for the next.
        netCore = NetCore.getInstance();
        store = DataStore.get();
        // DorsazoApp's background task may have built NetCore first, which posts its start to the main loop.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stop() {
        backend.stop();
    }

    @Test
    public void aChangedEnvClearsTheStoredLookupClientUserAndToken() throws Exception {
        // Stores an env named "old", which differs from the backend's "local" env, along with a
        // lookup, client, user and token that belong to it.
        store.putBean("netcore_env", store.typeOf(EnvInfo.Companion.serializer()), Json.Default.getNonstrict().parse(
                EnvInfo.Companion.serializer(), "{\"env_list\":[{\"name_en\":\"old\",\"name_cn\":\"旧\",\"base_urls\":[],"
                        + "\"ntp_servers\":[]}],\"supported_devices\":[]}"));
        store.putBean("netcore_lookup", store.typeOf(Lookup.Companion.serializer()), lookup("stored"));
        store.putBean("netcore_client", store.typeOf(ClientInfo.Companion.serializer()), new ClientInfo("m", "d", "Android", "2"));
        store.putBean("netcore_user", store.typeOf(UserInfo.Companion.serializer()), new UserInfo(1, "key"));
        store.putBean("netcore_token", store.typeOf(Token.Companion.serializer()), new Token("a", "c", 1));

        // Fetching an env that differs from the stored one is expected to store the new one and
        // remove the four dependent beans.
        EnvInfo env = OffMain.call(() -> netCore.getEnvInfo(T));

        assertEquals("local", env.getEnvList().get(0).getNameEn());
        assertEquals(env, store.getBean("netcore_env", store.typeOf(EnvInfo.Companion.serializer())));
        assertNull(store.getBean("netcore_lookup", store.typeOf(Lookup.Companion.serializer())));
        assertNull(store.getBean("netcore_client", store.typeOf(ClientInfo.Companion.serializer())));
        assertNull(store.getBean("netcore_user", store.typeOf(UserInfo.Companion.serializer())));
        assertNull(store.getBean("netcore_token", store.typeOf(Token.Companion.serializer())));
    }

    @Test
    public void bLocalImplFetchesLookupClientInfoUserAndToken() throws Exception {
        // The did is derived as md5 of the MAC, the same derivation client.did must match below.
        String did = CommonUtils.md5(MAC);
        // The device registered before: register_client answers 414 and the user is restored.
        String registered = post(backend.baseUrl() + "/travel/api/register_client/" + did + "/Android/");

        Lookup lookup = OffMain.call(() -> netCore.getLookup(T));
        ClientInfo client = OffMain.call(() -> netCore.getClientInfo(T));
        UserInfo user = OffMain.call(() -> netCore.getUserInfo(T));
        // A new LocalNetcoreImpl wrapping the same NetCore fetches the token.
        Token token = OffMain.call(() -> new LocalNetcoreImpl(netCore).getToken(T));

        assertEquals(Arrays.asList("us-01", "us-02"), ids(lookup.nodeOf("US")));
        assertEquals(MAC, client.mac);
        assertEquals(did, client.did);
        // The manifest's version, as the register call sends it.
        assertEquals("1.0", client.getVersion());
        // Checks the exact JSON text, spaces included, so changing the format of version or
        // version_code fails here.
        assertTrue(client.getJsonForApi().contains("\"version\":\"1.0\", \"version_code\":1,"));
        // The api key NetCore restored must be the one the first registration returned.
        assertTrue(registered, registered.contains("\"api_key\":\"" + user.apiKey + "\""));
        assertFalse(token.authToken.isEmpty());
        // Index 0 is the test's own registration, so entries 1 to 4 are NetCore's requests in
        // order: lookup, register, restore, signin.
        assertEquals(Arrays.asList("GET /get_system_live_nodes", "POST /travel/api/register_client/" + did + "/Android/",
                "POST /travel/api/restore_client/Android/", "POST /travel/api/signin_client/Android/"),
                backend.requests().subList(1, 5));
    }

    @Test
    public void defaultRetryPolicyThrowsAnApiErrorAtTheFirstNode() throws Exception {
        // Caches the user from the first backend so that the token call below goes straight to
        // signin.
        OffMain.call(() -> netCore.getUserInfo(T));
        backend.stop();
        backend = Backend.start(80); // knows no client: signin_client answers 403

        NetCoreException e = assertThrows(NetCoreException.class, () -> OffMain.call(() -> new LocalNetcoreImpl(netCore).getToken(T)));

        // The backend's 403 is expected as type 6 with code 403.
        assertEquals(6, e.type);
        assertEquals(403, e.code);
        // Exactly one signin request means the default policy neither retried the node nor moved
        // on to the second one.
        assertEquals(1, Collections.frequency(backend.requests(), "POST /travel/api/signin_client/Android/"));
    }

    @Test
    public void createdRetryPolicyRetriesAllButClientErrorsAndItsApiCode() {
        // With 404 as its API code, the policy's expected answers are traced below, one per error
        // type.
        ErrorFilter policy = netCore.createRetryPolicy(404);

        // Type 1 is never retried.
        assertFalse(policy.shouldRetry(new NetCoreException(1, 9)));
        // Type 6 with the policy's own code, 404, is not retried.
        assertFalse(policy.shouldRetry(new NetCoreException(6, 404, "")));
        // Type 6 with any other code, such as 500, is retried.
        assertTrue(policy.shouldRetry(new NetCoreException(6, 500, "")));
        // Code 404 is exempt only for type 6; type 5 with 404 is still retried.
        assertTrue(policy.shouldRetry(new NetCoreException(5, 404, "")));
        assertTrue(policy.shouldRetry(new NetCoreException(2, 13, "")));
    }

    @Test
    public void requestMovesFromATimedOutNodeToTheNextAndThrowsItsServerError() throws Exception {
        // A backlog of 1 accepts the connection, but nothing ever answers it, so the read times
        // out under the 500 ms client below.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            HttpServer busy = answer(500, "busy");
            List<String> tried = new ArrayList<>();
            // The first node asked resolves to the silent socket, and every later node resolves to
            // the server that answers 500 "busy".
            NodeResolver resolver = node -> {
                tried.add(node.getId());
                return get(tried.size() == 1 ? "http://127.0.0.1:" + silent.getLocalPort() + "/" : url(busy));
            };

            NetCoreException e = assertThrows(NetCoreException.class, () -> OffMain.call(() -> netCore.request(
                    netCore.getHttpClient(500), "US", "two_nodes", resolver, raw -> raw, netCore.createRetryPolicy(404))));
            busy.stop(0);

            // Each node is tried once, and the error from the last node is the one thrown: type 5,
            // code 500 and the body as its message.
            assertEquals(Arrays.asList("us-01", "us-02"), tried);
            assertEquals(5, e.type);
            assertEquals(500, e.code);
            assertEquals("busy", e.msg);
        }
    }

    @Test
    public void requestFailsOnAMissingNodeAResolverOrParserFaultAndARefusedConnection() throws Exception {
        OkHttpClient client = netCore.getHttpClient(T);
        ErrorFilter policy = netCore.createRetryPolicy(0);
        String lookupUrl = backend.baseUrl() + "/get_system_live_nodes";
        int closedPort;
        // The socket is closed as soon as its port is read, so connecting to that port is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }

        // Expected (type, code) pairs: an unknown group gives (1, 7), a throwing resolver or
        // parser gives (1, 8), and a refused connection gives (5, 14).
        assertEquals(Arrays.asList(1, 7), failure(() -> netCore.request(client, "NONE", "no_node", node -> get(lookupUrl), raw -> raw, policy)));
        assertEquals(Arrays.asList(1, 8), failure(() -> netCore.request(client, "US", "bad_resolver", node -> {
            throw new IllegalStateException("no url");
        }, raw -> raw, policy)));
        assertEquals(Arrays.asList(1, 8), failure(() -> netCore.request(client, "US", "bad_parser", node -> get(lookupUrl), raw -> {
            throw new IllegalStateException("unparsable");
        }, policy)));
        assertEquals(Arrays.asList(5, 14), failure(() -> netCore.request(client, "US", "refused",
                node -> get("http://127.0.0.1:" + closedPort + "/"), raw -> raw, policy)));
    }

    @Test
    public void requestClearsTheTokenOnA415AndRetriesTheSameNodeOnce() throws Exception {
        // The answer has HTTP status 200, but its body carries error code 415.
        HttpServer api = answer(200, "{\"rst\":\"error\",\"error_code\":415,\"error_msg\":\"token expired\"}");
        // A token is stored so that its removal can be observed.
        store.putBean("netcore_token", store.typeOf(Token.Companion.serializer()), new Token("a", "c", 1));
        List<String> tried = new ArrayList<>();

        NetCoreException e = assertThrows(NetCoreException.class, () -> OffMain.call(() -> netCore.request(
                netCore.getHttpClient(T), "US", "token_rejected", node -> {
                    tried.add(node.getId());
                    return get(url(api));
                }, raw -> raw, netCore.createRetryPolicy(0))));
        api.stop(0);

        // Trace: us-01 answers 415, so the token is cleared and us-01 is tried once more; it fails
        // again, the policy retries type 6 because 415 is not 0, and us-02 fails too.
        assertEquals(Arrays.asList("us-01", "us-01", "us-02"), tried);
        assertEquals(6, e.type);
        assertEquals(415, e.code);
        // The token is still absent afterwards, so the retry did not store a new one.
        assertNull(store.getBean("netcore_token", store.typeOf(Token.Companion.serializer())));
    }

    @Test
    public void timeFromCacheReadsOnlyTheStoredCopy() throws Exception {
        // Lets NetCore fetch once, then removes the stored lookup and user, so any cache-only
        // answer must come from the store.
        OffMain.call(() -> netCore.getLookup(T));
        store.remove("netcore_lookup", "netcore_user");
        int seen = backend.requests().size();

        // Type 3 is expected when nothing is stored and the timeout is TIME_FROM_CACHE.
        assertEquals(3, assertThrows(NetCoreException.class, () -> OffMain.call(() -> netCore.getLookup(NetCore.TIME_FROM_CACHE))).type);
        assertEquals(3, assertThrows(NetCoreException.class, () -> OffMain.call(() -> netCore.getUserInfo(NetCore.TIME_FROM_CACHE))).type);
        store.putBean("netcore_lookup", store.typeOf(Lookup.Companion.serializer()), lookup("stored"));
        assertEquals(lookup("stored"), OffMain.call(() -> netCore.getLookup(NetCore.TIME_FROM_CACHE)));
        // The unchanged request count proves no TIME_FROM_CACHE call went to the network.
        assertEquals(seen, backend.requests().size());
    }

    @Test
    public void timeSyncUsesSntpAndFallsBackToTheHttpDateHeader() throws Exception {
        // SNTP runs only for the first call; the second call finds it stopped and has to fall
        // back.
        SntpResponder sntp = SntpResponder.start(123);
        TimeSyncInfo bySntp;
        try {
            // Both calls use a 1000 ms timeout, so the fallback starts soon after SNTP stops
            // answering.
            bySntp = OffMain.call(() -> netCore.getTimeSyncInfo(1000));
        } finally {
            sntp.stop();
        }
        long sntpAt = System.currentTimeMillis();
        TimeSyncInfo byHttp = OffMain.call(() -> netCore.getTimeSyncInfo(1000));
        long httpAt = System.currentTimeMillis();

        assertEquals("127.0.0.1", bySntp.source);
        assertTrue(Math.abs(bySntp.now() - sntpAt) < 1000);
        // The fallback's source is the lookup URL, and the HEAD request it sends must appear in
        // the backend's log.
        assertEquals("http://127.0.0.1/get_system_live_nodes", byHttp.source);
        // The HTTP Date header has one-second resolution, so this check allows two seconds instead
        // of one.
        assertTrue(Math.abs(byHttp.now() - httpAt) < 2000);
        assertTrue(backend.requests().contains("HEAD /get_system_live_nodes"));
    }

    @Test
    public void httpClientIsSharedForTimeoutAndLogsEachExchangeAtItsLevel() throws Exception {
        OkHttpClient shared = netCore.getHttpClient(T);
        // A timeout other than T gives a derived client with that read timeout that shares the
        // pool, while T always gives the same instance back.
        OkHttpClient derived = netCore.getHttpClient(1234);
        assertSame(shared, netCore.getHttpClient(T));
        assertNotSame(shared, derived);
        assertEquals(1234, derived.readTimeoutMillis());
        assertSame(shared.connectionPool(), derived.connectionPool());
        // The shared client logs at the default config's level, BODY.
        assertEquals(Arrays.asList(true, true, true), logged(shared, "--> GET ", "Date: ", "{\"rst\":\"ok\""));

        LoggingInterceptor interceptor = new LoggingInterceptor();
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(interceptor).build();
        // Each level adds one line kind: NONE logs nothing, BASIC adds the request line, HEADERS
        // adds the Date header, and BODY adds the body.
        interceptor.setLevel(LoggingInterceptor.Level.NONE);
        assertEquals(Arrays.asList(false, false, false), logged(client, "--> GET ", "Date: ", "{\"rst\":\"ok\""));
        interceptor.setLevel(LoggingInterceptor.Level.BASIC);
        assertEquals(Arrays.asList(true, false, false), logged(client, "--> GET ", "Date: ", "{\"rst\":\"ok\""));
        interceptor.setLevel(LoggingInterceptor.Level.HEADERS);
        assertEquals(Arrays.asList(true, true, false), logged(client, "--> GET ", "Date: ", "{\"rst\":\"ok\""));
        // BODY logs a text body, but only the size of a binary one.
        interceptor.setLevel(LoggingInterceptor.Level.BODY);
        // Clears earlier log lines so that only this call's lines are searched.
        ShadowLog.clear();
        OffMain.call(() -> client.newCall(new Request.Builder().url(backend.baseUrl() + "/get_system_live_nodes").post(RequestBody.create(
                MediaType.parse("image/png"), new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'})).build()).execute().code());
        assertTrue(ShadowLog.getLogsForTag("netcore").stream().anyMatch(l -> l.msg.equals("--> END POST (binary 8-byte body omitted)")));
    }

    /** Whether the netcore log of one lookup exchange through the client has a line starting with each text. */
    private List<Boolean> logged(OkHttpClient client, String... starts) throws Exception {
        ShadowLog.clear();
        // Reading the body to the end completes the exchange before the log lines are checked.
        OffMain.call(() -> client.newCall(get(backend.baseUrl() + "/get_system_live_nodes")).execute().body().string());
        List<Boolean> found = new ArrayList<>();
        for (String start : starts) {
            found.add(ShadowLog.getLogsForTag("netcore").stream().anyMatch(l -> l.msg.startsWith(start)));
        }
        return found;
    }

    /** Type and code of the NetCoreException the call fails with, off the main thread. */
    private static List<Integer> failure(Callable<?> call) {
        NetCoreException e = assertThrows(NetCoreException.class, () -> OffMain.call(call));
        // Returns [type, code] so that a test can compare both with one assertion.
        return Arrays.asList(e.type, e.code);
    }

    private static Lookup lookup(String id) {
        return new Lookup(Collections.singletonList(new Lookup.Node("US", id, "", 0, "http://127.0.0.1", "", "", 0)));
    }

    private static List<String> ids(List<Lookup.Node> nodes) {
        List<String> ids = new ArrayList<>();
        for (Lookup.Node node : nodes) ids.add(node.getId());
        return ids;
    }

    private static Request get(String url) {
        return new Request.Builder().url(url).build();
    }

    private static HttpServer answer(int code, String body) throws IOException {
        // Binds an ephemeral loopback port; every caller must stop the server with stop(0).
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Every path gets the same status and body, and the length is sent up front.
            ex.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    private static String url(HttpServer server) {
        // The /api path only needs to match the "/" context, which answers every path.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    private static String post(String url) throws IOException {
        // Sends an empty POST body; getInputStream throws IOException if the backend answers with
        // an error status.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().close();
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
