/*
 * Checked IO exception for network-layer failures, carrying a category (TYPE_), a detail code
 * (CODE_), a message and a cause. fromError converts a ModuleException into one of these.
 * isRetryable picks out the client codes worth another try. describeType and describeCode turn the
 * numbers into short labels, which toString and getDescription use.
 */
package com.dorsazo.net;

import app.dorsazo.client.ModuleException;

import java.io.IOException;

public class NetCoreException extends IOException {

    /**
     * Failure categories stored in type; describeType names each one and gives "unknow-" plus the
     * number for any other value.
     */
    public static final int TYPE_CLIENT = 1;
    public static final int TYPE_NETWORK = 2;
    public static final int TYPE_TIMEOUT = 3;
    public static final int TYPE_HTTP = 4;
    public static final int TYPE_SERVER = 5;
    public static final int TYPE_API = 6;

    /**
     * Detail codes named by describeCode; toString and the two-argument constructor translate them
     * only when type is TYPE_CLIENT.
     */
    public static final int CODE_UNKNOW = 0;
    public static final int CODE_SERVER_DISABLE = 1;
    public static final int CODE_SERVER_NOT_INSTALL = 2;
    public static final int CODE_SERVER_CANT_BIND = 3;
    public static final int CODE_SERVER_SIGNATURE_ERROR = 4;
    public static final int CODE_ENV_FILE_ERROR = 5;
    public static final int CODE_MEDIA_NOT_FOUND = 6;
    public static final int CODE_NODE_NOT_FOUND = 7;
    public static final int CODE_IMPL_BUG = 8;
    public static final int CODE_TIME_NOT_SYNC = 9;
    public static final int CODE_API_SERVER_REFUSED = 10;
    public static final int CODE_DNS_FAILED = 11;
    public static final int CODE_CONSCRYPT_NOT_FOUND = 12;
    public static final int CODE_SOCKET_TIMEOUT = 13;
    public static final int CODE_CONNECTION_REFUSED = 14;
    public static final int CODE_EOF_UNEXPECTED = 15;
    public static final int CODE_MALFORMED_URL = 16;
    public static final int CODE_PROTOCOL = 17;
    public static final int CODE_SSL = 18;
    public static final int CODE_SSL_HANDSHAKE = 19;
    public static final int CODE_SSL_KEY = 20;
    public static final int CODE_SSL_PEER_UNVERIFIED = 21;
    public static final int CODE_SSL_PROTOCOL = 22;
    public static final int CODE_UNKNOW_HOST = 23;
    public static final int CODE_UNSUPPORT_ENCODING = 24;
    public static final int CODE_SOCKET = 25;
    public static final int CODE_BLOCKED = 26;
    public static final int CODE_UNREACH = 27;
    public static final int CODE_NETWORK_INTERFACE = 28;

    /**
     * Public and final, so callers read these fields directly and they never change after
     * construction.
     */
    public final int type;
    public final int code;
    public final String msg;
    /**
     * Kept as a field as well as being passed to IOException, so it can be read directly or
     * through getCause.
     */
    public final Throwable cause;

    /**
     * The code defaults to CODE_UNKNOW and the message to an empty string.
     */
    public NetCoreException(int type) {
        this(type, CODE_UNKNOW, "", null, null);
    }

    public NetCoreException(int type, int code) {
        // Only client failures get the code's label as their message: (TYPE_CLIENT,
        // CODE_DNS_FAILED) gives "dns-failed", while (TYPE_HTTP, 404) gives "".
        this(type, code, type == TYPE_CLIENT ? describeCode(code) : "", null, null);
    }

    public NetCoreException(int type, int code, String msg) {
        this(type, code, msg, null, null);
    }

    public NetCoreException(int type, int code, String msg, Throwable cause, String detail) {
        // Passing the cause up lets standard exception chaining and stack traces show it.
        super(cause);
        this.type = type;
        this.code = code;
        this.msg = msg;
        this.cause = cause;
    }

    /**
     * True only for client failures with CODE_SERVER_CANT_BIND, CODE_SERVER_DISABLE or
     * CODE_SERVER_NOT_INSTALL, the three codes that fromError produces for ModuleException types 1
     * to 3.
     */
    public boolean isRetryable() {
        return type == TYPE_CLIENT && (code == CODE_SERVER_CANT_BIND ||
                code == CODE_SERVER_DISABLE || code == CODE_SERVER_NOT_INSTALL);
    }


    @Override
    public String toString() {
        // Client codes are shown by label and other types by raw number, e.g.
        // "NetCoreException{type=http, code=404, msg='', source=null}".
        return type == TYPE_CLIENT ?
                "NetCoreException{type=" + describeType(type) + ", code=" + describeCode(code) + ", msg='" + msg + "', source=" + cause + '}' :
                "NetCoreException{type=" + describeType(type) + ", code=" + code + ", msg='" + msg + "', source=" + cause + '}';
    }

    /**
     * ModuleException types 1 to 3 become retryable client errors, 4 becomes a timeout with
     * CODE_UNKNOW, and any other value becomes CODE_IMPL_BUG.
     */
    public static NetCoreException fromError(ModuleException err) {
        switch (err.type) {
            case 1:
                return new NetCoreException(NetCoreException.TYPE_CLIENT, NetCoreException.CODE_SERVER_CANT_BIND);
            case 2:
                return new NetCoreException(NetCoreException.TYPE_CLIENT, NetCoreException.CODE_SERVER_DISABLE);
            case 3:
                return new NetCoreException(NetCoreException.TYPE_CLIENT, NetCoreException.CODE_SERVER_NOT_INSTALL);
            case 4:
                return new NetCoreException(NetCoreException.TYPE_TIMEOUT);
            default:
                return new NetCoreException(NetCoreException.TYPE_CLIENT, NetCoreException.CODE_IMPL_BUG);
        }
    }

    public static String describeType(int type) {
        switch (type) {
            case TYPE_API:
                return "api";
            case TYPE_CLIENT:
                return "client";
            case TYPE_HTTP:
                return "http";
            case TYPE_NETWORK:
                return "network";
            case TYPE_SERVER:
                return "server";
            case TYPE_TIMEOUT:
                return "timeout";
            default:
                // Out-of-range types still get a label; for example, 9 gives "unknow-9".
                return "unknow-" + type;
        }
    }

    public static String describeCode(int code) {
        switch (code) {
            case CODE_API_SERVER_REFUSED:
                return "api-server-refused";
            case CODE_BLOCKED:
                return "blocked";
            case CODE_CONNECTION_REFUSED:
                return "connection-refused";
            case CODE_CONSCRYPT_NOT_FOUND:
                return "conscrypt-not-found";
            case CODE_DNS_FAILED:
                return "dns-failed";
            case CODE_ENV_FILE_ERROR:
                return "env-file-error";
            case CODE_EOF_UNEXPECTED:
                return "eof-unexpected";
            case CODE_IMPL_BUG:
                return "impl-bug";
            case CODE_MALFORMED_URL:
                return "malformed-url";
            case CODE_MEDIA_NOT_FOUND:
                return "media-not-found";
            case CODE_NETWORK_INTERFACE:
                return "network-interface";
            case CODE_NODE_NOT_FOUND:
                return "node-not-found";
            case CODE_PROTOCOL:
                return "protocol";
            case CODE_SERVER_CANT_BIND:
                return "server-can't-bind";
            case CODE_SERVER_DISABLE:
                return "server-disable";
            case CODE_SERVER_NOT_INSTALL:
                return "server-not-install";
            case CODE_SERVER_SIGNATURE_ERROR:
                return "server-signature-error";
            case CODE_SOCKET:
                return "socket";
            case CODE_SOCKET_TIMEOUT:
                return "socket-timeout";
            case CODE_SSL:
                return "ssl";
            case CODE_SSL_HANDSHAKE:
                return "ssl-handshake";
            case CODE_SSL_KEY:
                return "ssl-key";
            case CODE_SSL_PEER_UNVERIFIED:
                return "ssl-peer-unverified";
            case CODE_SSL_PROTOCOL:
                return "ssl-protocol";
            case CODE_TIME_NOT_SYNC:
                return "time-not-sync";
            case CODE_UNKNOW:
                return "unknow";
            case CODE_UNKNOW_HOST:
                return "unknow-host";
            case CODE_UNREACH:
                return "unreach";
            case CODE_UNSUPPORT_ENCODING:
                return "unsupported-encoding";
            default:
                // Unknown codes fall back to their decimal text, so 404 prints as "404".
                return String.valueOf(code);
        }
    }

    /**
     * Gives "type/code", e.g. "client/server-disable" or "http/404"; RequestMetrics builds its
     * error status from this.
     */
    public String getDescription() {
        return describeType(type) + "/" + describeCode(code);
    }


}
