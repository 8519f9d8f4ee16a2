/*
 * Supplies the local NetCore backend: it reads env.json from the app's assets, fetches the live
 * node list from the first environment's base URLs, builds a device identity from the wlan0 MAC,
 * and registers (or restores) the client before signing in for a token. Most steps call back into
 * mNetCore for their inputs instead of calling their own overrides, so values such as env info,
 * client info, user info and the HTTP client come through NetCore. The data flows in order: env
 * info, then client info, then user info, then token. The security provider and its failure are
 * cached between calls.
 */
package com.dorsazo.net

import android.content.Context
import android.content.res.AssetManager
import android.text.TextUtils
import ashy.earl.common.app.App
import ashy.earl.common.packages.CommonUtils
import ashy.earl.common.packages.Logger
import ashy.earl.common.packages.NetworkMonitor
import app.traffic.TrafficStatsHelper
import com.dorsazo.data.ClientInfo
import com.dorsazo.data.DnsInfo
import com.dorsazo.data.EnvInfo
import com.dorsazo.data.Lookup
import com.dorsazo.data.LookupRst
import com.dorsazo.data.NetCoreConfig
import com.dorsazo.data.TimeSyncInfo
import com.dorsazo.data.Token
import com.dorsazo.data.UserInfo
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import java.io.IOException
import java.lang.reflect.Field
import java.net.SocketTimeoutException
import java.security.Provider
import java.util.TimeZone

open class LocalNetcoreImpl(private val mNetCore: NetCore) : NetCore.NetCoreImpl {
    companion object {
        private const val TAG = "LocalNetcoreImpl"
    }

    /**
     * Read once at construction from mNetCore; resolveDns tries these servers in list order.
     */
    private val dnsResolvers = mNetCore.getServers()
    override fun init(context: Context, listener: SyncListener) {
    }

    override fun release() {
    }

    /**
     * The provider and its failure are cached separately; getSecurityProvider checks the provider
     * first, so a built provider takes precedence over a stored error.
     */
    private var provider : Provider? = null
    private var providerError : NetCoreException? = null

    /**
     * Clears only the cached provider; a stored providerError is kept, so after a failure every
     * later call still throws it.
     */
    fun resetSecurityProvider() {
        provider = null
    }

    override fun getSecurityProvider(): Provider {
        val p = provider
        if (p != null) return p
        val pe = providerError
        if (pe != null) throw pe
        // Only the "com.dorsazo.server" package may build the provider; any other package gets an
        // error that is cached and rethrown on every later call.
        if (App.getPackageName() != "com.dorsazo.server") {
            providerError = NetCoreException(1, 12, "Conscrypt not usable in local impl.")
            throw providerError!!
        }
        try {
            // The class is loaded by name and its static newProvider is invoked with a null
            // receiver; a failure in the load, the method lookup, the invoke or the cast ends in
            // the catch below.
            val cl = LocalNetcoreImpl::class.java.classLoader!!.loadClass("com.dorsazo.server.security.ConscryptProvider")
            val f = cl.getDeclaredMethod("newProvider")
            provider = f.invoke(null) as Provider
            return provider!!
        } catch (ex: Throwable) {
            providerError = NetCoreException(1, 12, "Conscrypt not usable in local impl.", ex, null)
            throw providerError!!
        }
    }

    /**
     * Always returns the shared default config; the timeout is not read.
     */
    override fun getConfig(timeout: Long): NetCoreConfig {
        return NetCore.DEFAULT_CONFIG
    }

    /**
     * Tries each base URL in turn and returns on the first response that yields at least one
     * usable node. For example, with two URLs where the first times out and the second returns
     * nodes, the first sets lastError to a type-3 exception and the second returns the Lookup.
     */
    override fun getLookup(timeout: Long): Lookup {
        if (!NetworkMonitor.getInstance().isConnected) {
            throw NetCoreException(2)
        }

        val envInfo = mNetCore.getEnvInfo(timeout)
        // Only envList[0] is used; an empty envList throws here, outside the try, before any
        // request is made.
        var baseUrls = envInfo.envList[0].baseUrls
        val client = mNetCore.getHttpClient(timeout)
        var lastError : NetCoreException? = null

        for (baseUrl in baseUrls) {
            try {
                val requestBuilder = Request.Builder()
                requestBuilder.get()
                requestBuilder.url("$baseUrl/get_system_live_nodes")
                val resp = client.newCall(requestBuilder.build()).execute()
                // A response with no body skips this block and moves on to the next URL without
                // recording an error.
                resp.body()?.let { body ->
                    val rst = Json.nonstrict.parse(LookupRst.Companion.serializer(), body.string())
                    val nodes = mutableListOf<Lookup.Node>()
                    // Each map key is passed to toNode for every node under it; a node lacking
                    // both ipAddr and baseUrl is logged at level 5 and dropped.
                    rst.data.entries.forEach { (ak, av) ->
                        av.forEach { an ->
                            if (TextUtils.isEmpty(an.ipAddr) && TextUtils.isEmpty(an.baseUrl)) {
                                val msg = "LocalNetcoreImpl~ Lookup~ ignore node: $ak -> $an"
                                if (Logger.isLoggable("netcore", 5)) {
                                    Logger.warnWithThrowable("netcore", null, msg)
                                }
                            } else {
                                nodes.add(an.toNode(ak))
                            }
                        }
                    }
                    if (nodes.isEmpty()) {
                        // Thrown inside the try, so it is caught below and recorded as a type-6
                        // error, and the next base URL is tried.
                        throw SerializationException("Lookup node is empty!")
                    }
                    return Lookup(nodes)
                }
            } catch (ex: Throwable) {
                ex.printStackTrace()
                val msg = "Can't fetchLookup use $baseUrl"
                if (Logger.isLoggable(TAG, 6)) {
                    Logger.errorWithThrowable(TAG, ex, msg)
                }
                // The checks run from most to least specific: SocketTimeoutException is an
                // IOException, so testing IOException first would record a timeout as type 2
                // instead of 3.
                if (ex is SocketTimeoutException) {
                    lastError = NetCoreException(3, 0, "", ex, null)
                    continue
                }
                if (ex is SerializationException) {
                    lastError = NetCoreException(6, 0, "", ex, null)
                    continue
                }
                if (ex is IOException) {
                    lastError = NetCoreException(2, 0, "", ex, null)
                    continue
                }
                lastError = NetCoreException(1, 0, "", ex, null)
            }
        }
        // lastError stays null only when no URL was tried or every response had no body.
        if (lastError == null) {
            throw NetCoreException(1, 0, "Can't fetchLookup use env.Json!")
        }
        throw lastError
    }

    /**
     * The asset root is checked first so a missing env.json gets its own message; read and parse
     * failures are wrapped with the same type 1 and code 5.
     */
    override fun getEnvInfo(timeout: Long): EnvInfo {
        val assetManager: AssetManager = App.getAppContext().assets
        val paths = assetManager.list("")
        if (paths == null || !paths.contains("env.json")) {
            throw NetCoreException(1, 5, "local netcore impl - env.json not found!")
        }
        try {
            val line = TrafficStatsHelper.readAssetLines(assetManager, "env.json")
            val info = Json.nonstrict.parse(EnvInfo.serializer(), line)
            return resolveEnv(info)
        } catch (ex: Throwable) {
            throw NetCoreException(1, 5, "Can't read env.json!", ex, null)
        }
    }

    /**
     * Reads the static ENV string from the app's BuildConfig by reflection. If the class or field
     * is missing, or the value is null or not a String, the env is returned unchanged; otherwise
     * pullEnv narrows it.
     */
    private fun resolveEnv(info: EnvInfo): EnvInfo {
        var env: String? = null
        try {
            val clazz: Class<*> = Class.forName("${App.getPackageName()}.BuildConfig")
            val field: Field = clazz.getDeclaredField("ENV")
            env = field[null] as String
        } catch (ex: Throwable) {
        }
        if (env == null) {
            return info
        }
        return info.pullEnv(env)
    }

    override fun getClientInfo(timeout: Long): ClientInfo {
        val env = mNetCore.getEnvInfo(timeout)
        // did is derived from the MAC through CommonUtils.md5, so the same MAC always yields the
        // same did.
        val wlanMac = getMacAddress(env.myDevice().didFrom)
        val did = CommonUtils.md5(wlanMac)
        val res = App.getAppContext().resources
        var model = "Android"
        var type = "2"
        // A smallest width of at least 600dp counts as a tablet: 600 gives AndroidPad and type 12,
        // while 599 stays Android and type 2.
        if (res.configuration.smallestScreenWidthDp >= 600) {
            model = "AndroidPad"
            type = "12"
        }
        return ClientInfo(wlanMac, did, model, type)
    }

    override fun getUserInfo(timeout: Long): UserInfo {
        val clientInfo = mNetCore.getClientInfo(timeout)
        val client = mNetCore.getHttpClient(timeout)
        try {
            // registerClient checks connectivity itself, so an offline device fails here with type
            // 2, which does not match the fallback and is rethrown.
            return registerClient(client, clientInfo)
        } catch (ex : NetCoreException) {
            // A register rejected with 414 falls back to restoring the client.
            if (ex.type == 6 && ex.code == 414) {
                return restoreClient(client, clientInfo)
            }
            throw ex
        }
    }

    override fun getToken(timeout: Long): Token {
        if (!NetworkMonitor.getInstance().isConnected) {
            throw NetCoreException(2)
        }

        // User info is fetched before signing in because its apiKey is sent as client_key;
        // getUserInfo may itself register or restore the client.
        val clientInfo = mNetCore.getClientInfo(timeout)
        val user = mNetCore.getUserInfo(timeout)
        val client = mNetCore.getHttpClient(timeout)
        val ct = MediaType.parse("application/x-www-form-urlencoded")
        var body = "client_id=${clientInfo.did}&client_key=${user.apiKey}" +
                "&client_timezone=${TimeZone.getDefault().getID()}&force_act=0" +
                "&client_info=${clientInfo.jsonForApi}"
        val requestBody = RequestBody.create(ct, body)

        // SigninRequest turns the node chosen by mNetCore.request into the URL, and TokenParser
        // turns the response text into a Token.
        return mNetCore.request(client, "US", "signin_client",
            SigninRequest(clientInfo, requestBody), TokenParser)
    }

    /**
     * refreshToken, isMethodBlocked and reportStatus do no work here: no method is ever blocked,
     * and status reports are dropped.
     */
    override fun refreshToken(timeout: Long) {
    }

    override fun isMethodBlocked(method: String): Boolean {
        return false
    }

    override fun reportStatus(method: String, sentBytes: Int, receivedBytes: Int, responseMillis: Int, finishMillis: Int, status: String) {
    }

    override fun getTimeSync(timeout: Long): TimeSyncInfo {
        return mNetCore.getTimeSyncInfo(timeout)
    }

    @Throws(NetCoreException::class)
    override fun resolveDns(timeout: Long, domain: String): DnsInfo {
        // The first resolver that answers without an IOException wins, and later ones are not
        // tried; other exception types are not caught and leave the loop at once.
        for (resolver in dnsResolvers) {
            try {
                // The Long timeout is narrowed to Int, so values outside the Int range wrap.
                val rst = resolver.resolve(domain, timeout.toInt())
                val msg = "LocalNetcoreImpl~ dnsLookup use $resolver, rst: $rst"
                if (Logger.isLoggable("netcore", 6)) {
                    Logger.errorWithThrowable("netcore", null, msg)
                }
                return rst
            } catch (ex: IOException) {
                // ignore
            }
        }
        // Reached only when the list is empty or every resolver threw an IOException.
        throw NetCoreException(2, 11)
    }

    private fun registerClient(client: OkHttpClient, clientInfo: ClientInfo): UserInfo {
        if (!NetworkMonitor.getInstance().isConnected) {
            throw NetCoreException(2)
        }

        // The retry policy is built for code 414, the same code getUserInfo uses to switch to
        // restoreClient.
        val errorHandler = mNetCore.createRetryPolicy(414)
        val ct = MediaType.parse("application/x-www-form-urlencoded")
        val body = RequestBody.create(ct, clientInfo.jsonForApi)
        return mNetCore.request(client, "US", "register_client",
            RegisterRequest(clientInfo, body), RegisterResponseParser, errorHandler)
    }

    private fun restoreClient(client: OkHttpClient, clientInfo: ClientInfo): UserInfo {
        if (!NetworkMonitor.getInstance().isConnected) {
            throw NetCoreException(2)
        }

        val ct = MediaType.parse("application/x-www-form-urlencoded")
        // Restore identifies the client by did and MAC in the form body, while its URL carries
        // only the type.
        val body = RequestBody.create(ct, "client_id=${clientInfo.did}&mac_addr=${clientInfo.mac}")
        return mNetCore.request(client, "US", "restore_client",
            RestoreRequest(clientInfo, body), RestoreResponseParser)
    }

    /**
     * Each request class builds a POST for whichever node it receives; register puts both did and
     * type in the path, and the same RequestBody instance is attached to every Request it builds.
     */
    private class RegisterRequest(private val info: ClientInfo, private val body: RequestBody) : NodeResolver {
        override fun accept(node: Lookup.Node): Request {
            val url = "${node.baseUrl}/travel/api/register_client/${info.did}/${info.type}/"
            val builder = Request.Builder()
            builder.url(url)
            builder.post(body)
            return builder.build()
        }
    }

    /**
     * All three parsers use the nonstrict Json, so unknown keys in a response do not fail parsing.
     */
    private object RegisterResponseParser : Parser<UserInfo> {
        override fun parse(data: String): UserInfo {
            return Json.nonstrict.parse(UserInfo.serializer(), data)
        }
    }

    private class RestoreRequest(private val info: ClientInfo, private val body: RequestBody) : NodeResolver {
        override fun accept(node: Lookup.Node): Request {
            val u = "${node.baseUrl}/travel/api/restore_client/${info.type}/"
            val builder = Request.Builder()
            builder.url(u)
            builder.post(body)
            return builder.build()
        }
    }
    private object RestoreResponseParser : Parser<UserInfo> {
        override fun parse(data: String): UserInfo {
            return Json.nonstrict.parse(UserInfo.serializer(), data)
        }
    }

    private class SigninRequest(private val info: ClientInfo, private val body: RequestBody) : NodeResolver {
        override fun accept(node: Lookup.Node): Request {
            val u = "${node.baseUrl}/travel/api/signin_client/${info.type}/"
            val builder = Request.Builder()
            builder.url(u)
            builder.post(body)
            return builder.build()
        }
    }
    private object TokenParser : Parser<Token> {
        override fun parse(data: String): Token {
            return Json.nonstrict.parse(Token.serializer(), data)
        }
    }

    /**
     * A null result from TrafficStatsHelper becomes a NetCoreException with code 0, so
     * getClientInfo never receives a null MAC. Being open and protected, subclasses can replace
     * how the MAC is obtained.
     */
    protected open fun getMacAddress(from: String): String {
        // Every source is read from the wlan0 interface.
        var mac : String?
        mac = TrafficStatsHelper.getMacAddress("wlan0")
        if (mac != null) {
            return mac
        }
        throw NetCoreException(1, 0, "Can't get mac!")
    }

}
