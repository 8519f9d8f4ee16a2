/*
 * Resolves a domain with an HTTP GET to a resolver at a fixed server address and parses a short
 * text reply of the form "ips,ttl", where the ips are separated by semicolons. One OkHttpClient
 * built with the default timeout is reused, and a call asking for another timeout derives a client
 * from it. Transport failures are rewrapped as DnsException, and the response is passed to
 * StreamCloser on every exit. The DnsInfo returned expires ttl seconds after the current uptime.
 */
package app.dns;

import android.os.SystemClock;

import ashy.earl.common.packages.Logger;
import ashy.earl.common.packages.StreamCloser;

import com.dorsazo.data.DnsInfo;

import kotlin.text.StringsKt;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class HttpDns implements Dns {
    private final OkHttpClient client;
    private final String serverIp;
    /**
     * This is the timeout the shared client was built with, and resolve compares the requested
     * timeout against it to pick a client.
     */
    private final long timeoutMillis;

    public HttpDns(String mServerIp) {
        this.serverIp = mServerIp;
        this.timeoutMillis = DEFAULT_TIMEOUT;
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.MILLISECONDS;
        // Connect, read and write each get the same 2000 ms limit.
        builder.connectTimeout(timeoutMillis, unit);
        builder.readTimeout(timeoutMillis, unit);
        builder.writeTimeout(timeoutMillis, unit);
        this.client = builder.build();
    }

    @Override
    public DnsInfo resolve(String domain, int timeout) throws IOException {
        List dataList;
        Request.Builder builder = new Request.Builder();
        builder.get();
        StringBuilder url = new StringBuilder("http://");
        url.append(this.serverIp);
        url.append("/d?ttl=1&dn=");
        // The domain is appended without encoding as the value of the dn parameter.
        url.append(domain);
        builder.url(url.toString());
        Request request = builder.build();
        long requestTimeout = timeout;
        Response response = null;
        try {
            OkHttpClient httpClient;
            // Equal timeouts reuse the shared client: 2000 takes this branch, while 5000 derives a
            // client whose three limits are all 5000 ms.
            if (this.timeoutMillis == requestTimeout) {
                httpClient = this.client;
            } else {
                // newBuilder keeps the shared client's other settings, and only the three timeouts
                // are overridden.
                OkHttpClient.Builder clientBuilder = this.client.newBuilder();
                TimeUnit unit = TimeUnit.MILLISECONDS;
                clientBuilder.connectTimeout(requestTimeout, unit);
                clientBuilder.readTimeout(requestTimeout, unit);
                clientBuilder.writeTimeout(requestTimeout, unit);
                httpClient = clientBuilder.build();
            }
            response = httpClient.newCall(request).execute();
            StringBuilder message;
            // Any status other than 200, including other 2xx codes, is treated as a failure.
            if (response.code() != 200) {
                message = new StringBuilder("Dns response code error:");
                message.append(response.code());
                throw new Dns.DnsException(message.toString());
            }
            ResponseBody body = response.body();
            // A missing body yields the empty DnsInfo instead of an error.
            if (body == null) {
                return DnsInfo.Companion.getEmpty();
            } else if (body.contentLength() > 1024) {
                message = new StringBuilder("Response too big: ");
                message.append(body.contentLength());
                throw new Dns.DnsException(message.toString());
            } else {
                String text = body.string();
                dataList = StringsKt.split(text, new char[] {','}, false, 0);
                if (dataList.size() != 2) {
                    StringBuilder wrongMessage = new StringBuilder("Wrong response: ");
                    wrongMessage.append(dataList);
                    throw new Dns.DnsException(wrongMessage.toString());
                } else {
                    // toIntOrNull returns null for any text that is not a plain integer, such as
                    // "60 " with a trailing space.
                    Integer ttl = StringsKt.toIntOrNull((String) dataList.get(1));
                    if (ttl == null) {
                        StringBuilder ttlMessage = new StringBuilder("Can't parse ttl: ");
                        ttlMessage.append((String) dataList.get(1));
                        throw new Dns.DnsException(ttlMessage.toString());
                    } else {
                        int ttlSeconds = ttl;
                        List ips = StringsKt.split((CharSequence) dataList.get(0), new char[] {';'}, false, 0);
                        if (ips.isEmpty()) {
                            StringBuilder ipMessage = new StringBuilder("No ip found: ");
                            ipMessage.append((String) dataList.get(0));
                            throw new Dns.DnsException(ipMessage.toString());
                        } else {
                            // Expiry is counted on the uptime clock, not wall-clock time: ttl 60
                            // at uptime 10000 gives an expiry of 70000.
                            long now = SystemClock.uptimeMillis();
                            StringBuilder logMessage = new StringBuilder("domain: ");
                            logMessage.append(domain);
                            logMessage.append(", ips:");
                            logMessage.append(ips);
                            Logger.error("ddd", logMessage.toString());
                            return new DnsInfo(domain, ips, now + ttlSeconds * 1000);
                        }
                    }
                }
            }
        } catch (IOException err) {
            StringBuilder errorMessage;
            // A DnsException thrown above is rethrown unchanged, so it is not wrapped twice.
            if (err instanceof Dns.DnsException) {
                throw err;
            } else {
                // Other IOExceptions, such as timeouts, become a DnsException that keeps only the
                // original message.
                errorMessage = new StringBuilder();
                errorMessage.append(err.getMessage());
                errorMessage.append("");
                throw new Dns.DnsException(errorMessage.toString());
            }
        } finally {
            // Reached on every exit, including when execute threw and response is still null.
            StreamCloser.close(response);
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("HttpDns[");
        builder.append(this.serverIp);
        builder.append(']');
        return builder.toString();
    }
}
