// Part of the server app stand-in (see ServerApp): the device's account with the HTTP backend as the server app keeps
// it. The device id is the MD5 of the wlan0 MAC; the user comes from register_client (restore_client when the backend
// answers 414), the token from signin_client, the service nodes from get_system_live_nodes, the time from the Date
// header. Everything is fetched from the backend when first asked for and kept.
package com.dorsazo.server;

import android.os.SystemClock;

import app.traffic.TrafficStatsHelper;

import ashy.earl.common.packages.CommonUtils;

import com.dorsazo.data.ClientInfo;
import com.dorsazo.data.Lookup;
import com.dorsazo.data.TimeSyncInfo;
import com.dorsazo.data.Token;
import com.dorsazo.data.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class Account {
    private final String backendUrl;
    private final String type;
    private ClientInfo client;
    private UserInfo user;
    private Token token;
    private Lookup lookup;

    Account(String backendUrl, boolean pad) {
        this.backendUrl = backendUrl;
        this.type = pad ? "AndroidPad" : "Android";
    }

    synchronized ClientInfo client() throws IOException {
        if (client == null) {
            String mac = TrafficStatsHelper.INSTANCE.getMacAddress("wlan0");
            if (mac == null) {
                throw new NoMacException();
            }
            client = new ClientInfo(mac, CommonUtils.md5(mac), type, type.equals("Android") ? "2" : "12");
        }
        return client;
    }

    synchronized UserInfo user() throws IOException {
        if (user == null) {
            ClientInfo c = client();
            String form = "client_id=" + enc(c.did) + "&mac_addr=" + enc(c.mac);
            JSONObject rst = post("/travel/api/register_client/" + c.did + "/" + type + "/", form, true);
            if (rst == null) {
                rst = post("/travel/api/restore_client/" + type + "/", form, false);
            }
            user = new UserInfo(rst.optLong("user_id"), rst.optString("api_key"));
        }
        return user;
    }

    synchronized Token token() throws IOException {
        return token != null ? token : signIn();
    }

    synchronized Token signIn() throws IOException {
        UserInfo u = user();
        JSONObject rst = post("/travel/api/signin_client/" + type + "/",
                "client_id=" + enc(client().did) + "&client_key=" + enc(u.apiKey), false);
        token = new Token(rst.optString("auth_token"), rst.optString("chat_token"), rst.optLong("auth_timeout"));
        return token;
    }

    synchronized Lookup lookup() throws IOException {
        if (lookup == null) {
            JSONObject data = call("GET", "/get_system_live_nodes", null, false).optJSONObject("data");
            List<Lookup.Node> nodes = new ArrayList<>();
            for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                String name = keys.next();
                JSONArray list = data.optJSONArray(name);
                for (int i = 0; i < list.length(); i++) {
                    JSONObject n = list.optJSONObject(i);
                    nodes.add(new Lookup.Node(name, n.optString("node_id"), n.optString("ip_addr"), n.optInt("port"),
                            n.optString("base_url"), "", "", 0));
                }
            }
            lookup = new Lookup(nodes);
        }
        return lookup;
    }

    /** The base URLs of one service's nodes. */
    List<String> baseUrls(String service) throws IOException {
        List<String> urls = new ArrayList<>();
        for (Lookup.Node node : lookup().nodeOf(service)) {
            urls.add(node.getBaseUrl());
        }
        return urls;
    }

    TimeSyncInfo syncTime() throws IOException {
        long start = SystemClock.elapsedRealtime();
        HttpURLConnection conn = (HttpURLConnection) new URL(backendUrl + "/get_system_live_nodes").openConnection();
        try {
            conn.setRequestMethod("HEAD");
            conn.getResponseCode();
            long date = conn.getHeaderFieldDate("Date", 0);
            long end = SystemClock.elapsedRealtime();
            if (date == 0) {
                throw new IOException("No Date header from " + backendUrl);
            }
            return new TimeSyncInfo(date - (start + end) / 2, end - start, backendUrl);
        } finally {
            conn.disconnect();
        }
    }

    /** A POST to the backend; with allow414 a 414 answer gives null. */
    private JSONObject post(String path, String form, boolean allow414) throws IOException {
        return call("POST", path, form, allow414);
    }

    private JSONObject call(String method, String path, String form, boolean allow414) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(backendUrl + path).openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            if (form != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = conn.getResponseCode();
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; in != null && (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
            JSONObject rst = new JSONObject(body.toString("UTF-8"));
            if ("error".equals(rst.optString("rst"))) {
                if (allow414 && rst.optInt("error_code") == 414) {
                    return null;
                }
                throw new IOException(path + " refused: " + rst.optInt("error_code") + " " + rst.optString("error_msg"));
            }
            if (code != 200) {
                throw new IOException(path + " answered " + code);
            }
            return rst;
        } catch (JSONException e) {
            throw new IOException(path + " answered no JSON", e);
        } finally {
            conn.disconnect();
        }
    }

    static final class NoMacException extends IOException {
        NoMacException() {
            super("Can't read the wlan0 MAC");
        }
    }

    private static String enc(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8");
    }
}
