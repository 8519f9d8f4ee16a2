/*
 * A single shared instance sends API requests through one OkHttp client, picking server nodes from
 * a lookup table, and keeps environment, lookup, client, user, token and time data in memory
 * caches backed by a persistent store. Its init block runs on the main thread: it picks a
 * NetCoreImpl backend in updateImpl and then opens initLatch, and calls that need the backend
 * first wait on that latch for up to a timeout. Values come from the backend and go into CacheBox
 * instances and the DataStore, and a changed upstream value clears the values below it: env clears
 * lookup, client, user and token, client clears user and token, and user clears token. The backend
 * pushes change flags through netListener into dataChanged, which reloads the values, saves them
 * and notifies listeners. TLS connections compare the device clock with synced time unless the
 * config sets trust-all, and host lookups go through getDnsResolver, which uses a DNS cache and
 * then the backend.
 */
package com.dorsazo.net

import android.content.Context
import android.net.NetworkUtils
import android.os.Build
import android.os.ConditionVariable
import android.os.RemoteException
import android.os.SystemClock
import android.system.ErrnoException
import android.system.OsConstants
import android.text.TextUtils
import android.util.Log
import ashy.earl.common.app.App
import ashy.earl.common.packages.Logger
import ashy.earl.common.packages.NetworkMonitor
import ashy.earl.common.packages.RemoteServiceClient
import ashy.earl.common.packages.ObjectList
import ashy.earl.common.util.PackageMonitor
import ashy.earl.common.packages.CommonUtils
import com.dorsazo.data.Rst
import com.dorsazo.data.ClientInfo
import com.dorsazo.data.DnsInfo
import com.dorsazo.data.EnvInfo
import com.dorsazo.data.FatalError
import com.dorsazo.data.Lookup
import com.dorsazo.data.NetCoreConfig
import com.dorsazo.data.TimeSyncInfo
import com.dorsazo.data.Token
import com.dorsazo.data.UserInfo
import app.dns.Dns
import app.dns.HttpDns
import app.dns.MapDns
import app.dns.DnsCache
import app.dns.NormalDns
import core.net.service.client.DataStore
import app.dorsazo.client.ServerClient
import core.net.util.CacheBox
import core.net.util.EarlSntpClient
import app.traffic.TrafficStatsHelper
import java.io.EOFException
import java.io.FileNotFoundException
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.ConnectException
import java.net.InetAddress
import java.net.MalformedURLException
import java.net.NoRouteToHostException
import java.net.ProtocolException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.KeyStore
import java.security.Provider
import java.security.Security
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Arrays
import java.util.Date
import java.util.concurrent.TimeUnit
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLKeyException
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLProtocolException
import javax.net.ssl.SSLSession
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.tls.OkHostnameVerifier

/**
 * The constructor is private, so the only instance is the one built lazily behind instance.
 */
class NetCore private constructor() {
    companion object {
        private const val TAG = "NetCore"

        /**
         * In milliseconds. It is the default OkHttp connect, read and write timeout and also the
         * default wait on initLatch. getHttpClient returns the shared client unchanged only when
         * it is passed exactly this value.
         */
        const val TIMEOUT = 5000L

        /**
         * A sentinel timeout. getLookup and getUserInfo then return the persisted DataStore bean
         * directly, without waiting on the latch or asking the backend, and throw code 3 when
         * nothing is stored.
         */
        const val TIME_FROM_CACHE = -2L

        /**
         * Used until dataChanged receives flag 0x40 and replaces config. applyConfigInternal reads
         * its logLevel() and defaultTrustAll.
         */
        val DEFAULT_CONFIG: NetCoreConfig = NetCoreConfig("body", true)

        /**
         * Kotlin's lazy is synchronized by default, so the constructor, and with it the init
         * block, runs once, on the first read of instance.
         */
        private val HOLDER by lazy {
            NetCore()
        }

        @JvmStatic
        val instance: NetCore get() = HOLDER

        /**
         * Returns true when request should move on to the next node. Type 1 and type 6 errors are
         * thrown at once, except type 1 code 9 and type 6 with the exact message "Process logic
         * error". For example, a socket timeout (2, 13) is retried, while an API error (6, 500,
         * "bad arg") is thrown.
         */
        private val DEFAULT_RETRY_POLICY: ErrorFilter = ErrorFilter { error ->
            if (error.type == 1 && error.code == 9) {
                true
            } else if (error.type == 6 && error.msg == "Process logic error") {
                true
            } else {
                error.type != 1 && error.type != 6
            }
        }

        /**
         * Public key for persisted block data. dataChanged removes it together with the other keys
         * when the env changes.
         */
        const val CONFIG_BLOCK = "netcore_block"

        /**
         * DataStore keys under which each cached bean is saved. When an upstream value changes,
         * the same keys are removed, so stale data is not reloaded from disk.
         */
        private const val CONFIG_CLIENT = "netcore_client"

        private const val CONFIG_LOOKUP = "netcore_lookup"

        private const val CONFIG_USER = "netcore_user"

        private const val CONFIG_ENV = "netcore_env"

        private const val CONFIG_TOKEN = "netcore_token"

        private const val CONFIG_TIME = "netcore_time"

        /**
         * Inclusive bounds that isTimeValid checks the device clock against.
         */
        private const val MIN_TIME_BASELINE = 1562816473000L

        private const val MAX_TIME_BASELINE = 1757046896000L

        /**
         * checkTime uses this as a hard check of System.currentTimeMillis(), separate from the
         * comparison with synced time.
         */
        fun isTimeValid(time: Long): Boolean {
            return MIN_TIME_BASELINE <= time && MAX_TIME_BASELINE >= time
        }

        /**
         * Order matters. A CertificateTimeException cause is checked first, so a failed clock
         * check wrapped in any SSL exception becomes (2, 9). ConnectException and
         * NoRouteToHostException are SocketException subclasses, and the SSL subclasses extend
         * SSLException, so each is tested before its parent. A NetCoreException, which is itself
         * an IOException here, passes through unchanged. Anything unmatched becomes (4, 0).
         */
        private fun mapIoError(e: IOException): NetCoreException {
            if (e.cause is CertificateTimeException) {
                return NetCoreException(2, 9, NetCoreException.describeCode(9), e, null)
            } else if (e is NetCoreException) {
                return e
            } else if (e is SocketTimeoutException) {
                return NetCoreException(2, 13, "", e, null)
            } else if (e is ConnectException) {
                return mapConnectError(e)
            } else if (e is NoRouteToHostException) {
                return NetCoreException(4, 11, "", e, null)
            } else if (e is EOFException) {
                return NetCoreException(4, 15, "", e, null)
            } else if (e is FileNotFoundException) {
                return NetCoreException(4, 6, "", e, null)
            } else if (e is MalformedURLException) {
                return NetCoreException(4, 16, "", e, null)
            } else if (e is ProtocolException) {
                return NetCoreException(4, 17, "", e, null)
            } else if (e is SSLHandshakeException) {
                return NetCoreException(4, 19, "", e, null)
            } else if (e is SSLKeyException) {
                return NetCoreException(4, 20, "", e, null)
            } else if (e is SSLPeerUnverifiedException) {
                return NetCoreException(4, 21, "", e, null)
            } else if (e is SSLProtocolException) {
                return NetCoreException(4, 22, "", e, null)
            } else if (e is SSLException) {
                return NetCoreException(4, 18, "", e, null)
            } else if (e is UnsupportedEncodingException) {
                return NetCoreException(4, 24, "", e, null)
            } else if (e is UnknownHostException) {
                return NetCoreException(2, 23, "", e, null)
            } else if (e is SocketException) {
                return NetCoreException(2, 25, "", e, null)
            } else {
                return NetCoreException(4, 0, "", e, null)
            }
        }

        private fun mapConnectError(e: ConnectException): NetCoreException {
            // android.system.ErrnoException only exists from API 21, so older devices skip the
            // cause walk and report the generic (5, 14).
            if (Build.VERSION.SDK_INT < 21) {
                return NetCoreException(5, 14, "", e, null)
            }
            // Walk at most 20 causes looking for "network unreachable".
            var t: Throwable? = e
            var i = 20
            while (i-- > 0) {
                if (t is ErrnoException) {
                    if (t.errno == OsConstants.ENETUNREACH) {
                        return NetCoreException(2, 27, "", e, null)
                    }
                }
                // Stops early when the chain ends. A chain with no ENETUNREACH ErrnoException in
                // its first 20 links falls through to (5, 14).
                t = t?.cause ?: break
            }
            return NetCoreException(5, 14, "", e, null)
        }
    }

    /**
     * The backend that updateImpl chooses. It is constructed, then init is called with
     * netListener, and release is called when another backend replaces it. dataChanged calls the
     * getters with timeout 0.
     */
    interface NetCoreImpl {
        fun release()

        fun getToken(timeout: Long): Token

        @Throws(RemoteException::class)
        fun refreshToken(timeout: Long)

        fun reportStatus(method: String, sentBytes: Int, receivedBytes: Int, responseMillis: Int, finishMillis: Int, status: String)

        fun getTimeSync(timeout: Long): TimeSyncInfo

        fun isMethodBlocked(method: String): Boolean

        fun init(context: Context, listener: SyncListener)

        fun getSecurityProvider(): Provider

        fun getLookup(timeout: Long): Lookup

        fun getConfig(timeout: Long): NetCoreConfig

        fun getEnvInfo(timeout: Long): EnvInfo

        fun getClientInfo(timeout: Long): ClientInfo

        fun getUserInfo(timeout: Long): UserInfo

        @Throws(RemoteException::class, NetCoreException::class)
        fun resolveDns(timeout: Long, domain: String): DnsInfo
    }

    /**
     * Marks a failed clock check so that mapIoError can recognise it in the cause of the I/O error
     * and report type 2, code 9.
     */
    private class CertificateTimeException(msg: String?, cause: Throwable?) : CertificateException(msg, cause) {
        constructor(msg: String) : this(msg, null)

        constructor(source: Throwable) : this(null, source)
    }

    // Skips the device clock check when trustAll is set, otherwise checks the device clock before the default checks.
    private inner class TimeCheckTrustManager : X509TrustManager, HostnameVerifier {
        /**
         * Set from config.defaultTrustAll by applyConfigInternal. When true, only the clock check
         * is skipped: the platform certificate check and the OkHttp hostname check still run in
         * every method below.
         */
        var trustAll = false

        // 2 hours
        private val maxTimeDiff = 7200000L

        private val defaultTrustManager: X509TrustManager = createDefaultTrustManager()

        private val hostnameVerifier: OkHostnameVerifier = OkHostnameVerifier.INSTANCE!!

        /**
         * A TrustManagerFactory initialised with a null KeyStore uses the platform's default CA
         * store. The factory must yield exactly one X509TrustManager, otherwise an
         * IllegalStateException is thrown while NetCore is being constructed, because trustManager
         * is a field initializer.
         */
        private fun createDefaultTrustManager(): X509TrustManager {
            val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            trustManagerFactory.init(null as KeyStore?)
            val trustManagers = trustManagerFactory.trustManagers
            if (trustManagers.size != 1 || trustManagers[0] !is X509TrustManager) {
                throw IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers))
            }
            return trustManagers[0] as X509TrustManager
        }

        /**
         * getSyncTime may wait on the latch and the network and asserts it is not on the main
         * thread, so TLS handshakes that reach this point must run off the main thread.
         */
        private fun checkTime() {
            try {
                val info = getSyncTime()
                val now = System.currentTimeMillis()
                // The absolute difference is used, so a device clock that is ahead fails just as
                // one that is behind. For example, a synced now of 1,000,000,000 against a device
                // clock of 1,009,000,000 gives 9,000,000 > 7,200,000, so the check fails.
                if (Math.abs(info.now() - now) > maxTimeDiff) {
                    throw CertificateTimeException("real[" + TrafficStatsHelper.formatTime(info.now()) + "] vs now["
                            + TrafficStatsHelper.formatTime(now) + "] diff too big(>2hour)")
                }
                if (!isTimeValid(now)) {
                    throw CertificateTimeException("Time not sync by hard check: " + TrafficStatsHelper.formatTime(now))
                }
            } catch (e: Throwable) {
                // Every failure leaves as a CertificateTimeException, so an unreachable time
                // source also fails the handshake. That includes the two thrown above, which end
                // up nested as the cause, and any error from getSyncTime.
                throw CertificateTimeException(e)
            }
        }

        /**
         * A clock check followed by platform validation. Either one throws to reject the chain.
         */
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
            if (trustAll) {
                if (Logger.isLoggable("netcore", 5)) {
                    Logger.warnWithThrowable("netcore", null, "NetCore~ checkClientTrusted - skip time check")
                }
            } else {
                checkTime()
            }
            defaultTrustManager.checkClientTrusted(chain, authType)
        }

        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
            if (trustAll) {
                if (Logger.isLoggable("netcore", 5)) {
                    Logger.warnWithThrowable("netcore", null, "NetCore~ checkServerTrusted - skip time check")
                }
            } else {
                checkTime()
            }
            defaultTrustManager.checkServerTrusted(chain, authType)
        }

        /**
         * Delegated unchanged to the platform trust manager.
         */
        override fun getAcceptedIssuers(): Array<X509Certificate> {
            return defaultTrustManager.acceptedIssuers
        }

        /**
         * A failed clock check here throws out of the verifier instead of returning false.
         * Otherwise the answer comes from OkHttp's standard hostname verifier.
         */
        override fun verify(hostname: String, session: SSLSession): Boolean {
            if (trustAll) {
                if (Logger.isLoggable("netcore", 5)) {
                    Logger.warnWithThrowable("netcore", null, "NetCore~ verify - skip time check: $hostname")
                }
            } else {
                checkTime()
            }
            return hostnameVerifier.verify(hostname, session)
        }
    }

    /**
     * One object serves as both the trust manager and the hostname verifier of mOkHttp.
     * applyConfigInternal changes its trustAll at runtime, and the change takes effect without
     * rebuilding the client.
     */
    private val trustManager: TimeCheckTrustManager = TimeCheckTrustManager()

    /**
     * Sends every OkHttp host lookup through getDnsResolver with the default TIMEOUT.
     */
    private val dnsResolver: okhttp3.Dns = okhttp3.Dns { hostname -> getDnsResolver(hostname) }

    /**
     * Starts at BODY, and applyConfigInternal later sets the level from config or the log tags.
     */
    private val logInterceptor: LoggingInterceptor = LoggingInterceptor().apply { setLevel(LoggingInterceptor.Level.BODY) }

    /**
     * Built on first use. createOkHttpClient first calls applyConfig, which can block for up to
     * TIMEOUT on initLatch.
     */
    private val mOkHttp: OkHttpClient by lazy { createOkHttpClient() }

    /**
     * One CacheBox per kind of data. get(timeout, loader) returns a value or null, and the getters
     * below turn null into NetCoreException code 3.
     */
    private val envCache = CacheBox<EnvInfo, NetCoreException>()

    private val lookupCache = CacheBox<Lookup, NetCoreException>()

    private val clientCache = CacheBox<ClientInfo, NetCoreException>()

    private val userCache = CacheBox<UserInfo, NetCoreException>()

    private val tokenCache = CacheBox<Token, NetCoreException>()

    private val timeCache = CacheBox<TimeSyncInfo, NetCoreException>()

    /**
     * The last FatalError passed to listeners. notifyError compares against it to drop repeats.
     */
    private var errorInfo: FatalError = FatalError.EMPTY

    /**
     * Assigned only in updateImpl, under synchronized(this). Other methods wait on initLatch
     * before reading it.
     */
    private lateinit var mNetCoreImpl: NetCoreImpl

    private var useLocalImpl: Boolean = false

    /**
     * Starts closed and is opened once, at the end of the init block, after the first updateImpl.
     * block(timeout) returns false on timeout, and callers turn that into NetCoreException(3).
     * Once opened it stays open, so later waits return at once.
     */
    private val initLatch: ConditionVariable = ConditionVariable(false)

    /**
     * The loaders below use the synchronous getBean, putBean and remove, and dataChanged uses the
     * async variants.
     */
    private val dataStore: DataStore = DataStore.get()

    /**
     * Receives onUpdate only when dataChanged finds an actual change, and onPayload only for a
     * FatalError different from the last one.
     */
    private val listeners: ObjectList<SyncListener> = ObjectList<SyncListener>()

    /**
     * Registered only outside the server process. Any package change re-runs updateImpl, which may
     * switch backends.
     */
    private val serviceChangeListener: PackageMonitor.Listener = object : PackageMonitor.Listener {
        override fun onPackageChanged(code: Int) {
            updateImpl("server-pkg-changed")
        }
    }

    /**
     * Holds answers from the backend's resolveDns. getDnsResolver serves entries from it until
     * they report isExpired.
     */
    private val netCache: DnsCache = DnsCache()

    /**
     * Filled by updateHostMap with host-to-ip pairs from the lookup nodes. parseDnsServers appends
     * it at the end of its result.
     */
    private val localDns: MapDns = MapDns()

    /**
     * Replaced only by dataChanged with flag 0x40. applyConfigInternal reads it.
     */
    private var config: NetCoreConfig = DEFAULT_CONFIG

    /**
     * Passed to each backend's init. It forwards change flags to dataChanged and fatal errors to
     * notifyError.
     */
    private val netListener: SyncListener = object : SyncListener {
        override fun onUpdate(flags: Int) {
            dataChanged(flags)
        }

        override fun onPayload(error: FatalError) {
            notifyError(error)
        }
    }

    /**
     * The list returned by getServers: the entries of the system property dorsazo.dns.servers
     * (comma-separated, in parseDnsServers' form) when it is set, else this fixed list. Unlike
     * parseDnsServers, it does not include localDns.
     */
    private val servers: List<Dns> = System.getProperty("dorsazo.dns.servers")?.let {
        parseDnsServers(it.split(",")) - localDns
    } ?: listOf(
            NormalDns("223.5.5.5"),
            NormalDns("223.6.6.6"),
            HttpDns("119.29.29.29"),
            HttpDns("182.254.116.116"),
            NormalDns("180.76.76.76"),
            NormalDns("221.11.1.67"))

    /**
     * Any app event re-applies the log level and trustAll from the current config.
     */
    private val appListener: App.AppEventListener = object : App.AppEventListener {
        override fun onAppEvent() {
            applyConfigInternal()
        }
    }

    /**
     * Runs on the main thread, so the constructor can return before the backend exists, and
     * callers depend on initLatch. The latch opens last, after updateImpl, so no waiter can read
     * mNetCoreImpl before it is assigned.
     */
    init {
        ServerClient.companion.runOnMainThread {
            App.INSTANCE.addListener(appListener)
            applyConfigInternal()
            if (!ServerClient.companion.isServerProcess()) {
                ServerClient.companion.instance.addPkgChangedListener(serviceChangeListener)
            }
            updateImpl("init")
            initLatch.open()
        }
    }

    /**
     * applyConfig runs first and puts the backend's security provider at position 1, so
     * SSLContext.getInstance("TLS") resolves to that provider by JCA priority. The same
     * trustManager then checks both certificates and hostnames.
     */
    private fun createOkHttpClient(): OkHttpClient {
        applyConfig()
        val sslContext = SSLContext.getInstance("TLS")
        sslContext.init(null, arrayOf(trustManager), null)
        val sslFactory = sslContext.socketFactory!!
        val builder = OkHttpClient.Builder()
        builder.dns(dnsResolver)
        builder.connectTimeout(TIMEOUT, TimeUnit.MILLISECONDS)
        builder.readTimeout(TIMEOUT, TimeUnit.MILLISECONDS)
        builder.writeTimeout(TIMEOUT, TimeUnit.MILLISECONDS)
        builder.sslSocketFactory(sslFactory, trustManager)
        builder.addInterceptor(logInterceptor)
        builder.hostnameVerifier(trustManager)
        builder.retryOnConnectionFailure(true)
        return builder.build()
    }

    /**
     * True only when a particular server class can be loaded and the process name also matches. A
     * ClassNotFoundException leaves it false.
     */
    private fun isInServerProcess(): Boolean {
        var inServer = false
        try {
            Class.forName("com.dorsazo.server.app.DorsazoServer")
            inServer = CommonUtils.getProcessName() == "com.dorsazo.server"
        } catch (e: ClassNotFoundException) {
        }
        return inServer
    }

    /**
     * If debug logging (level 3) is enabled for TAG, "netcore" or "all", the interceptor is forced
     * to BODY. Otherwise it uses config.logLevel(). Either way, trustAll is copied from config.
     */
    private fun applyConfigInternal() {
        val config = this.config
        val level = if (!Log.isLoggable(TAG, 3) && !Log.isLoggable("netcore", 3) && !Log.isLoggable("all", 3))
            config.logLevel() else LoggingInterceptor.Level.BODY
        logInterceptor.setLevel(level)
        trustManager.trustAll = config.defaultTrustAll
    }

    /**
     * The backend is chosen in this order: server package not installed gives the local backend,
     * an outdated server gives the legacy backend, and otherwise the IPC client is used. If the
     * current backend is already the chosen kind, the method returns without re-initialising it.
     * Otherwise the old backend is released and the new one is initialised with netListener. For
     * example, after an outdated server is updated, LegacyNetCore is released and a NetCoreClient
     * is created. In the server process nothing is done.
     */
    private fun updateImpl(reason: String) {
        if (isInServerProcess()) {
            return
        }
        synchronized(this) {
            // Neither the IPC nor the legacy server can serve a device without the server package.
            useLocalImpl = ServerClient.companion.instance.state == RemoteServiceClient.STATE_SERVIER_NOT_INSTALL
            if (useLocalImpl) {
                if (this::mNetCoreImpl.isInitialized) {
                    if (mNetCoreImpl is LocalNetcoreImpl) {
                        return
                    }
                    mNetCoreImpl.release()
                }
                if (Logger.isLoggable("netcore", 3)) {
                    Logger.debugWithThrowable("netcore", null, "NetCore~ updateImpl use local netcore impl by $reason")
                }
                mNetCoreImpl = LocalNetcoreImpl(this)
            } else if (ServerClient.companion.instance.isServerOutdated()) {
                if (this::mNetCoreImpl.isInitialized) {
                    if (mNetCoreImpl is LegacyNetCore) {
                        return
                    }
                    mNetCoreImpl.release()
                }
                if (Logger.isLoggable("netcore", 3)) {
                    Logger.debugWithThrowable("netcore", null, "NetCore~ updateImpl use old netcore impl by $reason")
                }
                mNetCoreImpl = LegacyNetCore(this)
            } else {
                if (this::mNetCoreImpl.isInitialized) {
                    if (mNetCoreImpl is NetCoreClient) {
                        return
                    }
                    mNetCoreImpl.release()
                }
                if (Logger.isLoggable("netcore", 3)) {
                    Logger.debugWithThrowable("netcore", null, "NetCore~ updateImpl use ipc netcore impl by $reason")
                }
                mNetCoreImpl = NetCoreClient(this)
            }
            mNetCoreImpl.init(App.getAppContext(), netListener)
        }
    }

    private fun getOkHttp(): OkHttpClient {
        return mOkHttp
    }

    /**
     * Waits for the backend. If the latch times out it throws code 3.
     */
    @Throws(NetCoreException::class)
    fun getProvider(): Provider {
        if (!initLatch.block(TIMEOUT)) {
            throw NetCoreException(3)
        }
        return mNetCoreImpl.getSecurityProvider()
    }

    /**
     * If the same provider instance is already registered under its name, nothing changes.
     * Otherwise any provider with that name is removed and this one is inserted at position 1. A
     * latch timeout is swallowed, so the platform providers stay in effect. The lock is the
     * NetCore instance, the same monitor that updateImpl uses.
     */
    @Synchronized
    fun applyConfig() {
        try {
            val provider = getProvider()
            val previous = Security.getProvider(provider.name)
            if (previous === provider) {
                return
            }
            if (previous != null) {
                Security.removeProvider(previous.name)
            }
            Security.insertProviderAt(provider, 1)
        } catch (e: NetCoreException) {
        }
    }

    /**
     * The backend is told to refresh first. Then the persisted and in-memory tokens are dropped,
     * so the next token read loads a new one. refreshToken may throw RemoteException.
     */
    fun clearToken() {
        if (!initLatch.block(TIMEOUT)) {
            throw NetCoreException(3)
        }
        mNetCoreImpl.refreshToken(TIMEOUT)
        dataStore.remove(CONFIG_TOKEN)
        tokenCache.clear()
    }

    /**
     * Unlike DEFAULT_RETRY_POLICY, type 6 errors are retried unless their code equals errorCode.
     * For example, with errorCode 500, (6, 500) is thrown, while (6, 404) and any type 2, 4 or 5
     * error move on to the next node. Type 1 is never retried.
     */
    fun createRetryPolicy(errorCode: Int): ErrorFilter {
        return ErrorFilter { error -> error.type != 1 && (error.type != 6 || error.code != errorCode) }
    }

    /**
     * Any other timeout builds a new client from the shared one's builder, so it keeps the same
     * DNS, TLS, verifier and interceptor settings and only changes the three timeouts.
     */
    @Synchronized
    fun getHttpClient(timeout: Long): OkHttpClient {
        if (timeout == TIMEOUT) {
            return getOkHttp()
        }
        val builder = getOkHttp().newBuilder()
        builder.connectTimeout(timeout, TimeUnit.MILLISECONDS)
        builder.readTimeout(timeout, TimeUnit.MILLISECONDS)
        builder.writeTimeout(timeout, TimeUnit.MILLISECONDS)
        return builder.build()
    }

    fun getServers(): List<Dns> {
        return servers
    }

    fun parseDnsServers(servers: List<String>): List<Dns> {
        val list = ArrayList<Dns>()
        for (server in servers) {
            val dnsServer: Dns
            if (server.startsWith("http://")) {
                dnsServer = HttpDns(server.substring(7))
            } else {
                if (!server.startsWith("dns://")) {
                    continue
                }
                dnsServer = NormalDns(server.substring(6))
            }
            list.add(dnsServer)
        }
        list.add(localDns)
        return list
    }

    /**
     * Waits for the backend and throws code 3 on timeout. The answer comes entirely from the
     * backend.
     */
    fun isMethodBlocked(method: String): Boolean {
        if (!initLatch.block(TIMEOUT)) {
            throw NetCoreException(3)
        }
        return mNetCoreImpl.isMethodBlocked(method)
    }

    /**
     * Tries the nodes from the lookup in order until one returns a parsed value. A request that
     * cannot be built aborts at once. Transport, HTTP and API errors move on to the next node only
     * if errorHandler allows it. The caller's parser runs only when the response envelope is not
     * "error". When every node has failed, the last error is thrown.
     */
    fun <T> request(okHttp: OkHttpClient, nodeName: String, method: String, request: NodeResolver,
                    parser: Parser<T>, errorHandler: ErrorFilter = DEFAULT_RETRY_POLICY): T {
        if (!initLatch.block(TIMEOUT)) {
            throw NetCoreException(3)
        }
        // Each attempt is recorded on this object: onError after the transport step, onComplete
        // once a response was received.
        val metrics = RequestMetrics(method, mNetCoreImpl)
        if (isMethodBlocked(method)) {
            val error = NetCoreException(1, 26, "Api $method blocked by DorsazoServer!")
            metrics.onError(error)
            throw error
        }
        // Waits up to TIMEOUT for the lookup and may throw. The order that sortNodeOf returns is
        // the order in which nodes are tried.
        val nodes = getLookup().sortNodeOf(nodeName, method)
        if (nodes.isEmpty()) {
            val error = NetCoreException(1, 7, "No node for $nodeName")
            metrics.onError(error)
            throw error
        }
        var lastError: NetCoreException? = null
        var tokenError = false
        for (node in nodes) {
            // The loop lets an attempt repeat on the same node through continue. Every break moves
            // on to the next node.
            while (true) {
                // Build failures are never retried. A NetCoreException from accept is rethrown as
                // it is, and anything else is wrapped as (1, 8).
                val req: Request = try {
                    request.accept(node)
                } catch (e: NetCoreException) {
                    metrics.onError(e)
                    throw e
                } catch (e: Throwable) {
                    e.printStackTrace()
                    val error = NetCoreException(1, 8, NetCoreException.describeCode(8), e, null)
                    metrics.onError(error)
                    throw error
                }
                val response: Response = try {
                    // Passing null records that the transport step succeeded.
                    okHttp.newCall(req).execute().also { metrics.onError(null) }
                } catch (e: IOException) {
                    val error = mapIoError(e)
                    lastError = error
                    metrics.onError(error)
                    // When the policy allows a retry, the node is charged with an HTTP error and
                    // the next node is tried.
                    if (!errorHandler.shouldRetry(error)) {
                        throw error
                    }
                    node.reportHttpError(method)
                    break
                } catch (e: Throwable) {
                    val error = NetCoreException(1, 8, NetCoreException.describeCode(8), e, null)
                    metrics.onError(error)
                    throw error
                }
                // The HTTP code becomes the error code, and the body is both message and payload.
                // For example, a 503 with body "busy" gives (5, 503, "busy"), which the default
                // policy retries on the next node after reportServerError.
                if (response.code() != 200) {
                    val resp = response.body()?.string() ?: ""
                    val error = NetCoreException(5, response.code(), resp, null, resp)
                    lastError = error
                    metrics.onComplete(error)
                    if (!errorHandler.shouldRetry(error)) {
                        throw error
                    }
                    node.reportServerError(method)
                    break
                }
                val body: String? = response.body()?.string()
                if (body == null) {
                    // The default policy does not retry this error, because its message is not
                    // "Process logic error". Under a policy that does, control reaches
                    // reportApiError below and moves on.
                    val error = NetCoreException(6, 0, "Response is empty")
                    lastError = error
                    metrics.onComplete(error)
                    if (!errorHandler.shouldRetry(error)) {
                        throw error
                    }
                } else {
                    val apiStatus: Rst = try {
                        // The nonstrict configuration ignores JSON keys that Rst does not declare,
                        // so only the envelope fields are read here.
                        Json.nonstrict.parse(Rst.Companion.serializer(), body)
                    } catch (e: Throwable) {
                        val error = NetCoreException(6, 0, e.message ?: "", e, body)
                        lastError = error
                        metrics.onComplete(error)
                        if (!errorHandler.shouldRetry(error)) {
                            throw error
                        }
                        node.reportApiError(method)
                        break
                    }
                    // Any rst value other than "error" counts as success, and the whole body goes
                    // to the caller's parser.
                    if (apiStatus.rst != "error") {
                        try {
                            val value = parser.parse(body)
                            metrics.onComplete(null)
                            return value
                        } catch (e: Throwable) {
                            val error = NetCoreException(1, 8, e.message ?: "", e, body)
                            lastError = error
                            metrics.onComplete(error)
                            if (!errorHandler.shouldRetry(error)) {
                                throw error
                            }
                            node.reportApiError(method)
                            // A parser failure that is allowed to retry repeats the attempt on the
                            // same node rather than moving on.
                            continue
                        }
                    }
                    if (apiStatus.errorCode == 415 || apiStatus.errorCode == 416) {
                        // Token rejected: drop it and retry this node once.
                        clearToken()
                        val error = NetCoreException(6, apiStatus.errorCode, apiStatus.errorMsg, null, body)
                        lastError = error
                        metrics.onComplete(error)
                        // The flag is shared across nodes. The first rejection retries the same
                        // node once, and every later rejection on any node just moves on to the
                        // next node.
                        if (tokenError) {
                            break
                        }
                        tokenError = true
                        continue
                    }
                    // Other API errors keep the server's code and message. The default policy
                    // retries them only when the message is exactly "Process logic error".
                    val error = NetCoreException(6, apiStatus.errorCode, apiStatus.errorMsg, null, body)
                    lastError = error
                    metrics.onComplete(error)
                    if (!errorHandler.shouldRetry(error)) {
                        throw error
                    }
                }
                // Reached when a null body or a retryable API error was allowed to retry.
                node.reportApiError(method)
                break
            }
        }
        // Nodes is non-empty, and every break above follows an assignment to lastError, so it is
        // set here.
        throw lastError!!
    }

    // flags: 1 env, 2 lookup, 4 user, 8 token, 0x10 client, 0x20 time, 0x40 config
    private fun dataChanged(type: Int) {
        // Each flagged item is re-read from the backend with timeout 0, and a read failure is
        // ignored. The result is compared with the cached value without loading. A new value is
        // stored, the values below it are invalidated in memory and on disk asynchronously, and
        // the change is logged. Listeners get the full requested flags, and only if something
        // actually changed. For example, flags 3 with an unchanged env but a new lookup sends
        // onUpdate(3).
        val impl = mNetCoreImpl
        var changed = false

        if (type and 1 != 0) {
            val cur = envCache.peek()
            val env = try {
                impl.getEnvInfo(0L)
            } catch (e: Throwable) {
                null
            }
            if (env != null && cur != env) {
                envCache.set(env)
                lookupCache.clear()
                clientCache.clear()
                userCache.clear()
                tokenCache.clear()
                // Unlike getEnvInfo, this also removes the persisted block data.
                dataStore.removeAsync(arrayOf(CONFIG_LOOKUP, CONFIG_CLIENT, CONFIG_USER, CONFIG_TOKEN, CONFIG_BLOCK))
                dataStore.putBeanAsync(CONFIG_ENV, dataStore.typeOf(EnvInfo.serializer()), env, null)
                if (Logger.isLoggable("netcore", 3)) {
                    Logger.debugWithThrowable("netcore", null, "NetCore~ dataChanged, env changed: $env")
                }
                changed = true
            }
        }
        if (type and 2 != 0) {
            val cur = lookupCache.peek()
            val lookup = try {
                impl.getLookup(0L)
            } catch (e: Throwable) {
                null
            }
            if (lookup != null && cur != lookup) {
                lookupCache.set(lookup)
                dataStore.putBeanAsync(CONFIG_LOOKUP, dataStore.typeOf(Lookup.serializer()), lookup, null)
                if (Logger.isLoggable("netcore", 3)) {
                    Logger.debugWithThrowable("netcore", null, "NetCore~ dataChanged, lookup changed: $lookup")
                }
                changed = true
            }
        }
        if (type and 4 != 0) {
            val cur = userCache.peek()
            val userInfo = try {
                impl.getUserInfo(0L)
            } catch (e: Throwable) {
                null
            }
            if (userInfo != null && cur != userInfo) {
                userCache.set(userInfo)
                tokenCache.clear()
                dataStore.removeAsync(arrayOf(CONFIG_TOKEN))
                dataStore.putBeanAsync(CONFIG_USER, dataStore.typeOf(UserInfo.serializer()), userInfo, null)
                if (Logger.isLoggable("netcore", 3)) {
                    Logger.debugWithThrowable("netcore", null, "NetCore~ dataChanged, user info changed: $userInfo")
                }
                changed = true
            }
        }
        if (type and 8 != 0) {
            val cur = tokenCache.peek()
            val token = try {
                impl.getToken(0L)
            } catch (e: Throwable) {
                null
            }
            if (token != null && cur != token) {
                tokenCache.set(token)
                dataStore.putBeanAsync(CONFIG_TOKEN, dataStore.typeOf(Token.serializer()), token, null)
                if (Logger.isLoggable("netcore", 3)) {
                    Logger.debugWithThrowable("netcore", null, "NetCore~ dataChanged, token changed: $token")
                }
                changed = true
            }
        }
        if (type and 0x10 != 0) {
            val cur = clientCache.peek()
            val clientInfo = try {
                impl.getClientInfo(0L)
            } catch (e: Throwable) {
                null
            }
            if (clientInfo != null && cur != clientInfo) {
                clientCache.set(clientInfo)
                userCache.clear()
                tokenCache.clear()
                dataStore.removeAsync(arrayOf(CONFIG_USER, CONFIG_TOKEN))
                dataStore.putBeanAsync(CONFIG_CLIENT, dataStore.typeOf(ClientInfo.serializer()), clientInfo, null)
                if (Logger.isLoggable("netcore", 3)) {
                    Logger.debugWithThrowable("netcore", null, "NetCore~ dataChanged, client info changed: $clientInfo")
                }
                changed = true
            }
        }
        // Time is stored whenever it is fetched, without comparing it, and it never counts as a
        // change, so flag 0x20 alone never notifies listeners.
        if (type and 0x20 != 0) {
            val timeInfo = try {
                impl.getTimeSync(0L)
            } catch (e: Throwable) {
                null
            }
            if (timeInfo != null) {
                if (Logger.isLoggable("netcore", 3)) {
                    Logger.debugWithThrowable("netcore", null, "NetCore~ dataChanged, sync time info changed: $timeInfo")
                }
                timeCache.set(timeInfo)
            }
        }
        if (type and 0x40 != 0) {
            val coreConfig = try {
                impl.getConfig(0L)
            } catch (e: Throwable) {
                null
            }
            // Compared with the current config rather than a cache. A new config is applied to
            // logging and trustAll at once.
            if (coreConfig != null && coreConfig != config) {
                config = coreConfig
                if (Logger.isLoggable("netcore", 3)) {
                    Logger.debugWithThrowable("netcore", null, "NetCore~ dataChanged, config changed: $coreConfig")
                }
                applyConfigInternal()
                changed = true
            }
        }
        if (!changed) {
            return
        }
        for (listener in listeners) {
            listener.onUpdate(type)
        }
    }

    /**
     * The check and the assignment happen under the lock, while listeners are called outside it.
     * An error equal to the last one delivered is dropped.
     */
    private fun notifyError(error: FatalError) {
        synchronized(this) {
            if (errorInfo == error) {
                return
            }
            errorInfo = error
        }
        for (listener in listeners) {
            listener.onPayload(error)
        }
    }

    private fun updateHostMap(lookup: Lookup) {
        val map = HashMap<String, String>()
        for (node in lookup.nodes) {
            if (TextUtils.isEmpty(node.ip)) {
                continue
            }
            val url = HttpUrl.parse(node.baseUrl) ?: continue
            map[url.host()] = node.ip
        }
        localDns.load(map)
    }

    /**
     * Sends a HEAD request and reads the server's Date header. The first value is the server time
     * minus elapsedRealtime at the moment of the response, and the second is the round trip. For
     * example, a Date of 1,000,000, start 400 and end 600 give (999,400, 200, url). A missing Date
     * throws a NetCoreException, which mapIoError passes through unchanged.
     */
    private fun fetchTimeFromHttp(timeout: Long, url: String): TimeSyncInfo {
        try {
            val builder = Request.Builder()
            builder.url(url)
            builder.head()
            val request = builder.build()
            val start = SystemClock.elapsedRealtime()
            val date: Date = getHttpClient(timeout).newCall(request).execute().headers().getDate("Date")
                    ?: throw NetCoreException(5, 17, "Header not contains Date!")
            val end = SystemClock.elapsedRealtime()
            return TimeSyncInfo(date.time - end, end - start, url)
        } catch (e: IOException) {
            throw mapIoError(e)
        }
    }

    fun getTimeSyncInfo(waitTime: Long): TimeSyncInfo {
        CommonUtils.assertNotMainThread()
        val ntpServers = ArrayList<String>()
        for (node in getLookup(waitTime).nodeOf("NTP")) {
            if (node.baseUrl.isEmpty()) {
                continue
            }
            ntpServers.add(node.baseUrl)
        }
        ntpServers.addAll(getEnvInfo(waitTime).envList[0].ntpServers)
        if (ntpServers.isEmpty()) {
            throw NetCoreException(1, 7, "No ntp server in fetchEnvInfo list.")
        }
        var error: NetCoreException? = null
        for (server in ntpServers) {
            if (!NetworkMonitor.getInstance().isConnected()) {
                throw NetCoreException(2)
            }
            if (server.startsWith("http://")) {
                try {
                    return fetchTimeFromHttp(waitTime, server)
                } catch (e: NetCoreException) {
                    error = e
                    // An HTTP server that fails moves to the next server without also trying SNTP
                    // on it.
                    continue
                }
            }
            try {
                return EarlSntpClient.syncTime(server, waitTime.toInt())
            } catch (e: IOException) {
                error = mapIoError(e)
            }
        }
        for (server in getEnvInfo(waitTime).envList[0].baseUrls) {
            try {
                return fetchTimeFromHttp(waitTime, "$server/get_system_live_nodes")
            } catch (e: NetCoreException) {
                error = e
            }
        }
        throw error!!
    }

    /**
     * A numeric address is returned directly, with no lookup. Other names try the unexpired DNS
     * cache first, then the backend, and store the backend's answer. Any failure, including a
     * latch timeout, surfaces as UnknownHostException, which mapIoError reports as (2, 23).
     */
    fun getDnsResolver(domain: String, timeout: Long = TIMEOUT): List<InetAddress> {
        CommonUtils.assertNotMainThread()
        try {
            return listOf(NetworkUtils.numericToInetAddress(domain))
        } catch (e: IllegalArgumentException) {
            val cache = netCache.lookup(domain)
            if (cache != null && !cache.isExpired()) {
                return cache.addresses
            }
            try {
                if (!initLatch.block(timeout)) {
                    throw NetCoreException(3)
                }
                val answer = mNetCoreImpl.resolveDns(timeout, domain)
                netCache.store(answer)
                if (Logger.isLoggable("netcore", 2)) {
                    Logger.verboseWithThrowable("netcore", null, "NetCore~ dnsLookup:$answer")
                }
                return answer.addresses
            } catch (ignored: Throwable) {
                if (Logger.isLoggable("netcore", 2)) {
                    Logger.verboseWithThrowable("netcore", null, "NetCore~ dnsLookup: can't do dns for: $domain")
                }
                throw UnknownHostException(domain)
            }
        }
    }

    fun getClientInfo(timeout: Long): ClientInfo {
        CommonUtils.assertNotMainThread()
        // The loader reads the persisted copy and asks the backend. If the backend throws a
        // retryable error and a copy exists, the copy is returned without being saved again. A
        // non-retryable error, or no copy, rethrows. A fresh value that differs from the copy
        // clears user and token in memory and on disk before it is saved. A null from CacheBox
        // becomes code 3.
        return clientCache.get(timeout, object : CacheBox.Loader<ClientInfo, NetCoreException> {
            override fun load(): ClientInfo {
                val cache: ClientInfo? = dataStore.getBean(CONFIG_CLIENT, dataStore.typeOf(ClientInfo.serializer()))
                val clientInfo: ClientInfo = try {
                    if (!initLatch.block(timeout)) {
                        throw NetCoreException(3)
                    }
                    mNetCoreImpl.getClientInfo(timeout)
                } catch (e: NetCoreException) {
                    if (!e.isRetryable() || cache == null) {
                        throw e
                    }
                    if (Logger.isLoggable("netcore", 3)) {
                        Logger.debugWithThrowable("netcore", null, "NetCore~ Got clientInfo, server unusable:$cache")
                    }
                    return cache
                }
                if (clientInfo != cache) {
                    if (Logger.isLoggable("netcore", 3)) {
                        Logger.debugWithThrowable("netcore", null, "NetCore~ Got clientInfo:$clientInfo, old clientInfo invalid")
                    }
                    userCache.clear()
                    tokenCache.clear()
                    dataStore.remove(CONFIG_USER, CONFIG_TOKEN)
                    dataStore.putBean(CONFIG_CLIENT, dataStore.typeOf(ClientInfo.serializer()), clientInfo)
                } else {
                    if (Logger.isLoggable("netcore", 3)) {
                        Logger.debugWithThrowable("netcore", null, "NetCore~ Got clientInfo:$clientInfo")
                    }
                }
                return clientInfo
            }
        }) ?: throw NetCoreException(3)
    }

    fun getLookup(timeout: Long = TIMEOUT): Lookup {
        CommonUtils.assertNotMainThread()
        if (timeout == TIME_FROM_CACHE) {
            return dataStore.getBean(CONFIG_LOOKUP, dataStore.typeOf(Lookup.serializer()))
                    ?: throw NetCoreException(3)
        }
        // Works like getClientInfo without clearing anything below it. Every successful path also
        // calls updateHostMap, so localDns always matches the lookup that was returned.
        return lookupCache.get(timeout, object : CacheBox.Loader<Lookup, NetCoreException> {
            override fun load(): Lookup {
                val cache: Lookup? = dataStore.getBean(CONFIG_LOOKUP, dataStore.typeOf(Lookup.serializer()))
                val lookup: Lookup = try {
                    if (!initLatch.block(timeout)) {
                        throw NetCoreException(3)
                    }
                    mNetCoreImpl.getLookup(timeout)
                } catch (e: NetCoreException) {
                    if (!e.isRetryable() || cache == null) {
                        throw e
                    }
                    if (Logger.isLoggable("netcore", 3)) {
                        Logger.debugWithThrowable("netcore", null, "NetCore~ Got lookup, server unusable:$cache")
                    }
                    updateHostMap(cache)
                    return cache
                }
                if (lookup != cache) {
                    if (Logger.isLoggable("netcore", 3)) {
                        Logger.debugWithThrowable("netcore", null, "NetCore~ Got lookup:$lookup, old lookup invalid")
                    }
                    dataStore.putBean(CONFIG_LOOKUP, dataStore.typeOf(Lookup.serializer()), lookup)
                    updateHostMap(lookup)
                    return lookup
                }
                if (Logger.isLoggable("netcore", 3)) {
                    Logger.debugWithThrowable("netcore", null, "NetCore~ Got lookup:$lookup")
                }
                // The value is non-null because lookup equals cache here and lookup is never null.
                updateHostMap(cache!!)
                return cache
            }
        }) ?: throw NetCoreException(3)
    }

    fun getSyncTime(timeout: Long = TIMEOUT): TimeSyncInfo {
        CommonUtils.assertNotMainThread()
        // The backend is the only source: there is no persisted fallback, so a failure or timeout
        // goes straight to the caller, and to a TLS handshake through checkTime.
        return timeCache.get(timeout, object : CacheBox.Loader<TimeSyncInfo, NetCoreException> {
            override fun load(): TimeSyncInfo {
                if (!initLatch.block(timeout)) {
                    throw NetCoreException(3)
                }
                val info = mNetCoreImpl.getTimeSync(timeout)
                if (Logger.isLoggable("netcore", 3)) {
                    Logger.debugWithThrowable("netcore", null, "NetCore~ Got time:" + info.toDebugLog())
                }
                return info
            }
        }) ?: throw NetCoreException(3)
    }

    fun getEnvInfo(timeout: Long): EnvInfo {
        CommonUtils.assertNotMainThread()
        // Works like getClientInfo, but a new env clears lookup, client, user and token, both in
        // memory and on disk.
        return envCache.get(timeout, object : CacheBox.Loader<EnvInfo, NetCoreException> {
            override fun load(): EnvInfo {
                val cache: EnvInfo? = dataStore.getBean(CONFIG_ENV, dataStore.typeOf(EnvInfo.serializer()))
                val env: EnvInfo = try {
                    if (!initLatch.block(timeout)) {
                        throw NetCoreException(3)
                    }
                    mNetCoreImpl.getEnvInfo(timeout)
                } catch (e: NetCoreException) {
                    if (!e.isRetryable() || cache == null) {
                        throw e
                    }
                    if (Logger.isLoggable("netcore", 3)) {
                        Logger.debugWithThrowable("netcore", null, "NetCore~ Got envInfo, server unusable:$cache")
                    }
                    return cache
                }
                if (env != cache) {
                    if (Logger.isLoggable("netcore", 3)) {
                        Logger.debugWithThrowable("netcore", null, "NetCore~ Got envInfo:$env, old env invalid")
                    }
                    lookupCache.clear()
                    clientCache.clear()
                    userCache.clear()
                    tokenCache.clear()
                    dataStore.remove(CONFIG_LOOKUP, CONFIG_CLIENT, CONFIG_USER, CONFIG_TOKEN)
                    dataStore.putBean(CONFIG_ENV, dataStore.typeOf(EnvInfo.serializer()), env)
                } else {
                    if (Logger.isLoggable("netcore", 3)) {
                        Logger.debugWithThrowable("netcore", null, "NetCore~ Got envInfo:$env")
                    }
                }
                return env
            }
        }) ?: throw NetCoreException(3)
    }

    fun getUserInfo(timeout: Long): UserInfo {
        CommonUtils.assertNotMainThread()
        if (timeout == TIME_FROM_CACHE) {
            return dataStore.getBean(CONFIG_USER, dataStore.typeOf(UserInfo.serializer()))
                    ?: throw NetCoreException(3)
        }
        return userCache.get(timeout, object : CacheBox.Loader<UserInfo, NetCoreException> {
            override fun load(): UserInfo {
                val cache: UserInfo? = dataStore.getBean(CONFIG_USER, dataStore.typeOf(UserInfo.serializer()))
                // Unlike the other getters, a persisted copy is returned without contacting the
                // backend. The backend is asked only when nothing is stored.
                if (cache != null) {
                    if (Logger.isLoggable("netcore", 3)) {
                        Logger.debugWithThrowable("netcore", null, "NetCore~ Got userInfo from disk:$cache")
                    }
                    return cache
                }
                if (!initLatch.block(timeout)) {
                    throw NetCoreException(3)
                }
                val userInfo = mNetCoreImpl.getUserInfo(timeout)
                if (userInfo != cache) {
                    if (Logger.isLoggable("netcore", 3)) {
                        Logger.debugWithThrowable("netcore", null, "NetCore~ Got userInfo:$userInfo, old userInfo invalid")
                    }
                    tokenCache.clear()
                    dataStore.remove(CONFIG_TOKEN)
                    dataStore.putBean(CONFIG_USER, dataStore.typeOf(UserInfo.serializer()), userInfo)
                    return userInfo
                }
                if (Logger.isLoggable("netcore", 3)) {
                    Logger.debugWithThrowable("netcore", null, "NetCore~ Got userInfo:$userInfo")
                }
                return userInfo
            }
        }) ?: throw NetCoreException(3)
    }
}
