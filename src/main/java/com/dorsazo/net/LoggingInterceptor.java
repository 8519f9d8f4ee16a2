/*
 * OkHttp interceptor that writes a readable trace of each request and response to a Logger, with
 * the amount of detail set by a volatile Level. intercept reads the level once, logs the request
 * line, headers and body as allowed, times chain.proceed, then logs the status line, headers and
 * body. Bodies are read from copies or from the peeked source buffer, so the caller still receives
 * them intact, and gzip responses are inflated from a clone for display. Companion.isPlainText
 * decides whether a body is printed or omitted as binary. The default Logger, kept in
 * LoggerCompanion, sends output to both logcat and a netcore file.
 */
package com.dorsazo.net;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

import kotlin.text.StringsKt;

import okhttp3.Connection;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.http.HttpHeaders;

import okio.Buffer;
import okio.BufferedSource;
import okio.ByteString;
import okio.GzipSource;

public final class LoggingInterceptor implements Interceptor {
    /**
     * Shared holder of isPlainText, used for both request and response bodies.
     */
    public static final Companion COMPANION = new Companion();
    /**
     * Written ahead of the request body in the logging buffer. The logged request text therefore
     * begins with this marker line; the plain-text check skips it.
     */
    private static final ByteString LOG_PREFIX = ByteString.encodeUtf8("##ExampleDevLOG##\n");
    /**
     * Fallback charset when a body's media type names none.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final Logger logger;
    /**
     * Volatile so that a setLevel on another thread is seen by the next intercept; each intercept
     * call reads it only once.
     */
    private volatile Level level;

    /**
     * Each level adds to the one before: BASIC logs the request and status lines, HEADERS adds
     * headers and END lines, and BODY adds bodies.
     */
    public enum Level {
        NONE, BASIC, HEADERS, BODY
    }

    public interface Logger {
        LoggerCompanion DEFAULT = LoggerCompanion.INSTANCE;

        /**
         * Single instance holding the process-wide file writer and the default logger, shared by
         * every LoggingInterceptor built with the no-argument constructor.
         */
        static final class LoggerCompanion {
            static final LoggerCompanion INSTANCE = new LoggerCompanion();

            /**
             * One writer for the file given by defaultLogFile("netcore"), shared by every
             * LogcatLogger.
             */
            private static final ashy.earl.common.packages.Logger.FileLogWriter logCache = 
                new ashy.earl.common.packages.Logger.FileLogWriter(1024 * 2048, 
                ashy.earl.common.packages.Logger.FileLogWriter.defaultLogFile("netcore"));

            /**
             * INSTANCE is already assigned here because static initialisers run in textual order
             * and it is declared first.
             */
            private static final Logger logger = new LogcatLogger(INSTANCE);

            private LoggerCompanion() {
            }

            /**
             * The argument is ignored; the one static writer is always returned.
             */
            public static final ashy.earl.common.packages.Logger.FileLogWriter getLogCache(LoggerCompanion companion) {
                return logCache;
            }

            public final Logger getLogger() {
                return logger;
            }
        }

        void log(String message);
    }

    /**
     * Starts at NONE, so nothing is logged until setLevel raises the level.
     */
    public LoggingInterceptor(Logger logger) {
        this.logger = logger;
        this.level = Level.NONE;
    }

    /**
     * Uses the shared logger, which writes to logcat and the netcore log file.
     */
    public LoggingInterceptor() {
        this(Logger.DEFAULT.getLogger());
    }

    /**
     * Returns this so the call can be chained onto the constructor.
     */
    public final LoggingInterceptor setLevel(Level level) {
        this.level = level;
        return this;
    }

    /**
     * True only when Content-Encoding is present and is neither identity nor gzip, compared
     * ignoring case. For example, br gives true, GZIP gives false and a missing header gives
     * false. Gzip is excluded because the response path inflates it.
     */
    private final boolean isEncoded(Headers headers) {
        String str = headers.get("Content-Encoding");
        return str != null && !StringsKt.equals(str, "identity", true) && !StringsKt.equals(str, "gzip", true);
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        try {
            // Copied into a local so that a concurrent setLevel cannot change the level partway
            // through one exchange.
            Level level = this.level;
            Request request = chain.request();
            if (level == Level.NONE) {
                // At NONE the request passes straight through, with no logging or timing.
                return chain.proceed(request);
            }
            boolean logBody = level == Level.BODY;
            // BODY implies HEADERS, so body logging always comes with header logging.
            boolean logHeaders = logBody || level == Level.HEADERS;
            RequestBody requestBody = request.body();
            boolean hasRequestBody = requestBody != null;
            // OkHttp gives null here for application interceptors, so the protocol is appended
            // only when a connection exists.
            Connection connection = chain.connection();
            StringBuilder requestLine = new StringBuilder();
            requestLine.append("--> ");
            requestLine.append(request.method());
            requestLine.append(' ');
            requestLine.append(request.url());
            requestLine.append(connection != null ? " " + connection.protocol() : "");
            String requestStartMessage = requestLine.toString();
            // Only at BASIC is the body size put on the request line; a 12-byte body adds "
            // (12-byte body)", and an unknown length shows as -1.
            if (!logHeaders && hasRequestBody) {
                requestStartMessage = requestStartMessage + " (" + requestBody.contentLength() + "-byte body)";
            }
            this.logger.log(requestStartMessage);
            if (logHeaders) {
                // Content-Type and Content-Length come from the body object, so they are logged
                // here and skipped in the header loop below to avoid printing them twice.
                if (hasRequestBody) {
                    if (requestBody.contentType() != null) {
                        this.logger.log("Content-Type: " + requestBody.contentType());
                    }
                    if (requestBody.contentLength() != -1) {
                        this.logger.log("Content-Length: " + requestBody.contentLength());
                    }
                }
                Headers requestHeaders = request.headers();
                int requestHeaderCount = requestHeaders.size();
                for (int i = 0; i < requestHeaderCount; i++) {
                    String name = requestHeaders.name(i);
                    if (!StringsKt.equals("Content-Type", name, true) && !StringsKt.equals("Content-Length", name, true)) {
                        this.logger.log(name + ": " + requestHeaders.value(i));
                    }
                }
                if (logBody && hasRequestBody) {
                    // Only encodings other than identity and gzip are skipped here; a gzip request
                    // body goes on to the plain-text check.
                    if (isEncoded(request.headers())) {
                        this.logger.log("--> END " + request.method() + " (encoded body omitted)");
                    } else {
                        Buffer buffer = new Buffer();
                        buffer.write(LOG_PREFIX);
                        requestBody.writeTo(buffer);
                        Charset charset = UTF8;
                        MediaType contentType = requestBody.contentType();
                        if (contentType != null) {
                            charset = contentType.charset(charset);
                        }
                        this.logger.log("");
                        // The plain-text check reads the body, past the marker.
                        Buffer body = new Buffer();
                        // Copies from offset LOG_PREFIX.size() for buffer.size() -
                        // LOG_PREFIX.size() bytes, which is the body alone, and leaves buffer
                        // whole for printing.
                        buffer.copyTo(body, LOG_PREFIX.size(), buffer.size() - LOG_PREFIX.size());
                        if (COMPANION.isPlainText(body)) {
                            // readString drains the local buffer and prints the marker and body as
                            // one message.
                            this.logger.log(buffer.readString(charset));
                            this.logger.log("--> END " + request.method() + " (" + requestBody.contentLength() + "-byte body)");
                        } else {
                            this.logger.log("--> END " + request.method() + " (binary " + requestBody.contentLength() + "-byte body omitted)");
                        }
                    }
                } else {
                    this.logger.log("--> END " + request.method());
                }
            }
            // The clock starts after request logging, so the reported time covers only proceed.
            long nanoTime = System.nanoTime();
            Response response;
            try {
                response = chain.proceed(request);
            } catch (Exception exc) {
                this.logger.log("<-- HTTP FAILED: " + exc);
                throw exc;
            }
            long millis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - nanoTime);
            ResponseBody responseBody = response.body();
            if (responseBody == null) {
                throw new NullPointerException();
            }
            long contentLength = responseBody.contentLength();
            // For example, 512 gives "512-byte" and -1 gives "unknown-length".
            String bodySize = (contentLength == -1) ? "unknown-length" : contentLength + "-byte";
            StringBuilder responseLine = new StringBuilder();
            responseLine.append("<-- ");
            responseLine.append(response.code());
            // An empty reason phrase, as HTTP/2 responses have, adds nothing, which avoids a
            // double space.
            responseLine.append(response.message().length() == 0 ? "" : String.valueOf(' ') + response.message());
            responseLine.append(' ');
            responseLine.append(response.request().url());
            responseLine.append(" (");
            responseLine.append(millis);
            responseLine.append("ms");
            // The body size goes on the status line only at BASIC; at higher levels the END line
            // carries it.
            responseLine.append(!logHeaders ? ", " + bodySize + " body" : "");
            responseLine.append(')');
            this.logger.log(responseLine.toString());
            if (logHeaders) {
                Headers responseHeaders = response.headers();
                int responseHeaderCount = responseHeaders.size();
                for (int i = 0; i < responseHeaderCount; i++) {
                    this.logger.log(responseHeaders.name(i) + ": " + responseHeaders.value(i));
                }
                // hasBody rules out responses that cannot carry a body, such as replies to HEAD
                // and 204 or 304 statuses.
                if (logBody && HttpHeaders.hasBody(response)) {
                    if (!isEncoded(response.headers())) {
                        BufferedSource source = responseBody.source();
                        // Requesting Long.MAX_VALUE loads the whole body into the source's buffer
                        // without consuming it, so the caller can still read every byte
                        // afterwards.
                        source.request(Long.MAX_VALUE);
                        Buffer buffer = source.buffer();
                        Long gzippedLength;
                        // For gzip, the compressed size is kept for the END line and a clone is
                        // inflated, so the buffer the caller reads stays compressed and unread.
                        if (StringsKt.equals("gzip", responseHeaders.get("Content-Encoding"), true)) {
                            gzippedLength = buffer.size();
                            GzipSource gzipSource = null;
                            try {
                                gzipSource = new GzipSource(buffer.clone());
                                buffer = new Buffer();
                                buffer.writeAll(gzipSource);
                            } catch (Throwable e) {
                                // Closes on failure before rethrowing; the success path closes
                                // just below.
                                if (gzipSource != null) {
                                    gzipSource.close();
                                }
                                throw e;
                            }
                            gzipSource.close();
                        } else {
                            gzippedLength = null;
                        }
                        Charset charset = UTF8;
                        MediaType contentType = responseBody.contentType();
                        if (contentType != null) {
                            charset = contentType.charset(charset);
                        }
                        // Binary bodies are summarised by their size, measured after inflation
                        // when gzip was used.
                        if (!COMPANION.isPlainText(buffer)) {
                            this.logger.log("");
                            this.logger.log("<-- END HTTP (binary " + buffer.size() + "-byte body omitted)");
                            return response;
                        }
                        // A declared length of 0 skips the text, while an unknown length of -1
                        // still prints it.
                        if (contentLength != 0) {
                            this.logger.log("");
                            // Printed from a clone, so the source buffer keeps every byte for the
                            // caller.
                            this.logger.log(buffer.clone().readString(charset));
                        }
                        if (gzippedLength != null) {
                            // For example, a 300-byte gzip payload that inflates to 1200 bytes
                            // logs "<-- END HTTP (1200-byte, 300-gzipped-byte body)".
                            this.logger.log("<-- END HTTP (" + buffer.size() + "-byte, " + gzippedLength + "-gzipped-byte body)");
                        } else {
                            this.logger.log("<-- END HTTP (" + buffer.size() + "-byte body)");
                        }
                        return response;
                    }
                    // Reached only when Content-Encoding is something other than identity or gzip.
                    this.logger.log("<-- END HTTP (encoded body omitted)");
                } else {
                    this.logger.log("<-- END HTTP");
                }
            }
            return response;
        } catch (Throwable e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Stateless holder; its one instance is COMPANION.
     */
    public static final class Companion {
        private Companion() {
        }

        // Looks at up to 16 code points of the first 64 bytes for control characters.
        public final boolean isPlainText(Buffer buffer) {
            try {
                Buffer prefix = new Buffer();
                // Works on a copy of at most 64 bytes, so the caller's buffer is never moved or
                // drained; a 10-byte buffer copies all 10.
                buffer.copyTo(prefix, 0L, buffer.size() < 64 ? buffer.size() : 64L);
                for (int i = 0; i <= 15; i++) {
                    // Running out of bytes before 16 code points, including an empty buffer,
                    // counts as plain text.
                    if (prefix.exhausted()) {
                        return true;
                    }
                    int codePoint = prefix.readUtf8CodePoint();
                    // Control characters mark the data as binary, except whitespace ones such as
                    // newline, tab and carriage return.
                    if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                        return false;
                    }
                }
                return true;
            } catch (EOFException e) {
                // readUtf8CodePoint throws this when a multi-byte sequence is incomplete, for
                // example when it is cut at the 64-byte limit, and that counts as binary.
                return false;
            }
        }
    }
}
