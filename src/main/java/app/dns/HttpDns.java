package app.dns;

import android.os.SystemClock;

import ashy.earl.common.packages.Logger;
import ashy.earl.common.packages.StreamCloser;

import com.dorsazo.data.DnsInfo;

import f.a0;
import f.b0;
import f.v;
import f.y;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class HttpDns implements Dns {
    private final v client;
    private final String serverIp;
    private final long timeoutMillis;

    public HttpDns(String mServerIp) {
        long timeoutMillis;
        this.serverIp = mServerIp;
        timeoutMillis = 2000;
        this.timeoutMillis = timeoutMillis;
        v.b_2 builder = new v.b_2();
        TimeUnit unit = TimeUnit.MILLISECONDS;
        builder.c(timeoutMillis, unit);
        builder.g(timeoutMillis, unit);
        builder.i(timeoutMillis, unit);
        this.client = builder.b();
    }

    @Override
    public DnsInfo resolve(String domain, int timeout) throws IOException {
        List dataList;
        y.a_2 builder = new y.a_2();
        builder.c();
        StringBuilder url = new StringBuilder("http://");
        url.append(this.serverIp);
        url.append("/d?ttl=1&dn=");
        url.append(domain);
        builder.j(url.toString());
        y request = builder.b();
        long requestTimeout = timeout;
        a0 response = null;
        try {
            v httpClient;
            if (this.timeoutMillis == requestTimeout) {
                httpClient = this.client;
            } else {
                v.b_2 clientBuilder = this.client.r();
                TimeUnit unit = TimeUnit.MILLISECONDS;
                clientBuilder.c(requestTimeout, unit);
                clientBuilder.g(requestTimeout, unit);
                clientBuilder.i(requestTimeout, unit);
                httpClient = clientBuilder.b();
            }
            response = httpClient.a(request).s();
            StringBuilder message;
            if (response.D() != 200) {
                message = new StringBuilder("Dns response code error:");
                message.append(response.D());
                throw new Dns.DnsException(message.toString());
            }
            b0 body = response.p();
            if (body == null) {
                return DnsInfo.Companion.getEmpty();
            } else if (body.D() > 1024) {
                message = new StringBuilder("Response too big: ");
                message.append(body.D());
                throw new Dns.DnsException(message.toString());
            } else {
                String text = body.I();
                dataList = d.z.g_2.T(text, new char[] {','}, false, 0, 6, null);
                if (dataList.size() != 2) {
                    StringBuilder wrongMessage = new StringBuilder("Wrong response: ");
                    wrongMessage.append(dataList);
                    throw new Dns.DnsException(wrongMessage.toString());
                } else {
                    Integer ttl = d.z.g_2.g((String) dataList.get(1));
                    if (ttl == null) {
                        StringBuilder ttlMessage = new StringBuilder("Can't parse ttl: ");
                        ttlMessage.append((String) dataList.get(1));
                        throw new Dns.DnsException(ttlMessage.toString());
                    } else {
                        int ttlSeconds = ttl;
                        List ips = d.z.g_2.T((CharSequence) dataList.get(0), new char[] {';'}, false, 0, 6, null);
                        if (ips.isEmpty()) {
                            StringBuilder ipMessage = new StringBuilder("No ip found: ");
                            ipMessage.append((String) dataList.get(0));
                            throw new Dns.DnsException(ipMessage.toString());
                        } else {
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
            if (err instanceof Dns.DnsException) {
                throw err;
            } else {
                errorMessage = new StringBuilder();
                errorMessage.append(err.getMessage());
                errorMessage.append("");
                throw new Dns.DnsException(errorMessage.toString());
            }
        } finally {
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
