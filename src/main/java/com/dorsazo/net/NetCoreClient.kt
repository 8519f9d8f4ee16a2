/*
 * Connects the local NetCore facade to a remote module over IPC. init stores the SyncListener and
 * registers this client with the shared ServerClient. When the module binds, onModuleBound
 * subscribes a callback, swaps in the module's DNS servers if it has any, and posts a full
 * refresh. Callback events are reposted as tasks on the main loop, so the listener is only called
 * from there. Getters wait in waitForModule, turning a null reply or RemoteException into
 * TrafficException.NoData and a ModuleException into NetCoreException.
 */
package com.dorsazo.net

import android.content.Context
import android.content.pm.PackageManager
import android.os.IBinder
import android.os.RemoteException
import android.util.Log
import ashy.earl.common.app.App
import ashy.earl.common.packages.Logger
import ashy.earl.common.task2.ParamTask
import app.dns.Dns
import app.dorsazo.client.ModuleClient
import app.dorsazo.client.ModuleException
import app.dorsazo.client.ServerClient
import app.netcore.ipc.NetCoreCallback
import app.netcore.ipc.NetCoreModule
import app.server.RemoteServer
import app.traffic.TrafficException
import com.dorsazo.data.ClientInfo
import com.dorsazo.data.DnsInfo
import com.dorsazo.data.EnvInfo
import com.dorsazo.data.FatalError
import com.dorsazo.data.Lookup
import com.dorsazo.data.NetCoreConfig
import com.dorsazo.data.TimeSyncInfo
import com.dorsazo.data.Token
import com.dorsazo.data.UserInfo
import java.io.IOException
import java.security.Provider

class NetCoreClient(
    private val mNetCore: NetCore
) : ModuleClient<NetCoreModule>("netcore"), NetCore.NetCoreImpl {

    private val executor = App.getMainLoop2()
    private var listener: SyncListener? = null
    private var provider: Provider? = null
    /**
     * After the first getSecurityProvider call, either this or provider is set, so the load is
     * never retried until release clears both.
     */
    private var providerError: NetCoreException? = null

    /**
     * Starts with mNetCore's servers and may be replaced in onModuleBound; the field is read and
     * written only inside synchronized(this).
     */
    private var dnsResolvers: List<Dns> = mNetCore.getServers()

    /**
     * listener is read when each event arrives, so events after release, when listener is null,
     * are dropped.
     */
    private val moduleListener = object : NetCoreCallback.Stub() {
        override fun onChanged(flag: Int) {
            listener?.apply {
                val task = ParamTask(this::onUpdate, flag)
                executor.postTask(task)
            }
        }

        override fun onFatalError(error: FatalError?) {
            listener?.apply {
                // A null error becomes FatalError.EMPTY, so onPayload always receives a non-null
                // value.
                var curError: FatalError = FatalError.EMPTY
                if (error != null) curError = error

                val task = ParamTask(this::onPayload, curError)
                executor.postTask(task)
            }
        }
    }

    @Throws(RemoteException::class)
    override fun onModuleBound(module: NetCoreModule) {
        // bit mask of the events to subscribe to
        val flag = 1047
        module.registCallback(moduleListener, flag)

        // A null or empty server list keeps the current resolvers.
        module.dnsServers?.apply {
            if (size > 0) {
                synchronized(this@NetCoreClient) { dnsResolvers = mNetCore.parseDnsServers(this) }
            }
        }

        listener?.apply {
            // WHICH_ALL asks the listener to reload every kind of state once the module is bound.
            val task = ParamTask(this::onUpdate, SyncListener.WHICH_ALL)
            executor.postTask(task)
        }
    }

    override fun release() {
        // clear module info
        listener = null
        provider = null
        providerError = null
        ServerClient.companion.instance.unregisterModule(this)
    }

    /**
     * Waits up to timeout for the module. A null token or a RemoteException becomes
     * TrafficException.NoData, and a ModuleException is converted by NetCoreException.fromError.
     * The other getters below follow the same pattern.
     */
    override fun getToken(timeout: Long): Token {
        try {
            val module = waitForModule(timeout)
            return module.token() ?: throw TrafficException.NoData()
        } catch (e: RemoteException) {
            throw TrafficException.NoData()
        } catch (e: ModuleException) {
            throw NetCoreException.fromError(e)
        }
    }

    @Throws(RemoteException::class)
    override fun refreshToken(timeout: Long) {
        val serverVersion = client.serverVersion
        // On servers below this version the call returns without contacting the module.
        if (serverVersion < 20001500) {
            return
        }

        val module = waitForModule(timeout)
        module.tokenInvalid()
    }

    override fun reportStatus(method: String, sentBytes: Int, receivedBytes: Int, responseMillis: Int, finishMillis: Int, status: String) {
        val serverVersion = client.serverVersion
        if (serverVersion < 20002100) {
            return
        }

        try {
            // A timeout of 1 gives the module almost no time to bind. Any failure, including an
            // unbound module, is swallowed, so reporting never reaches the caller.
            val module = waitForModule(1L)
            module.reportApiCall(method, sentBytes, receivedBytes, responseMillis, finishMillis, status)
        } catch (ignore: Throwable) {
        }
    }

    override fun getTimeSync(timeout: Long): TimeSyncInfo {
        try {
            val module = waitForModule(timeout)
            return module.syncTime() ?: throw TrafficException.NoData()
        } catch (e: RemoteException) {
            throw TrafficException.NoData()
        } catch (e: ModuleException) {
            throw NetCoreException.fromError(e)
        }
    }

    override fun isMethodBlocked(method: String): Boolean {
        val serverVersion = client.serverVersion
        // Below this version, and on any error, every method is reported as not blocked.
        if (serverVersion < 20003900) {
            return false
        }

        return try {
            val module = waitForModule(1L)
            module.shouldBlockApi(method)
        } catch (ignore: Throwable) {
            false
        }
    }

    override fun init(context: Context, listener: SyncListener) {
        this.listener = listener
        ServerClient.companion.instance.registerModule(this)
    }

    override fun getSecurityProvider(): Provider {
        // Returns the cached provider or rethrows the cached failure.
        provider?.also { return it }
        providerError?.also { throw it }

        try {
            // The server package's code is loaded into this process, so it must carry the server's signing certificate.
            val signatures = App.getAppContext().packageManager
                    .getPackageInfo(ServerClient.SERVICE_PKG, PackageManager.GET_SIGNATURES).signatures
            // singleOrNull yields null for zero or several signatures, so such a package fails the
            // comparison too.
            if (signatures?.singleOrNull() != ServerClient.serverSignature) {
                throw SecurityException("${ServerClient.SERVICE_PKG} is not signed by the server")
            }
            val systemContext = App.getAppContext()
                    .createPackageContext("com.dorsazo.server", Context.CONTEXT_INCLUDE_CODE or Context.CONTEXT_IGNORE_SECURITY)
            val clazz = systemContext.classLoader.loadClass("com.dorsazo.server.security.ConscryptProvider")
            val method = clazz.getDeclaredMethod("newProvider")
            val newProvider = method.invoke(null) as Provider
            provider = newProvider
            return newProvider
        } catch (e: Throwable) {
            val error = NetCoreException(1, 12, "Conscrypt not usable in ipc impl.", e, null)
            providerError = error
            throw error
        }
    }

    override fun getLookup(timeout: Long): Lookup {
        try {
            val module = waitForModule(timeout)
            return module.lookup() ?: throw TrafficException.NoData()
        } catch (e: RemoteException) {
            throw TrafficException.NoData()
        } catch (e: ModuleException) {
            throw NetCoreException.fromError(e)
        }
    }

    override fun getConfig(timeout: Long): NetCoreConfig {
        try {
            val module = waitForModule(timeout)
            return module.config ?: throw TrafficException.NoData()
        } catch (e: RemoteException) {
            throw TrafficException.NoData()
        } catch (e: ModuleException) {
            throw NetCoreException.fromError(e)
        }
    }

    override fun getEnvInfo(timeout: Long): EnvInfo {
        try {
            val module = waitForModule(timeout)
            return module.env() ?: throw TrafficException.NoData()
        } catch (e: RemoteException) {
            throw TrafficException.NoData()
        } catch (e: ModuleException) {
            throw NetCoreException.fromError(e)
        }
    }

    override fun getClientInfo(timeout: Long): ClientInfo {
        try {
            val module = waitForModule(timeout)
            return module.clientInfo() ?: throw TrafficException.NoData()
        } catch (e: RemoteException) {
            throw TrafficException.NoData()
        } catch (e: ModuleException) {
            throw NetCoreException.fromError(e)
        }
    }

    override fun getUserInfo(timeout: Long): UserInfo {
        try {
            val module = waitForModule(timeout)
            return module.userInfo() ?: throw TrafficException.NoData()
        } catch (e: RemoteException) {
            throw TrafficException.NoData()
        } catch (e: ModuleException) {
            throw NetCoreException.fromError(e)
        }
    }

    @Throws(RemoteException::class, NetCoreException::class)
    override fun resolveDns(timeout: Long, domain: String): DnsInfo {
        // The module wait is fixed at 5000, and timeout applies only to each resolver call.
        val module = waitForModule(5000)
        val cache = module.dnsLookup(domain)
        // An unexpired cached entry from the module skips network resolution entirely.
        if (cache != null && !cache.isExpired) {
            return cache
        }

        // Takes the list reference under the lock, so the loop sees one consistent list even if
        // onModuleBound replaces it meanwhile.
        val resolves = synchronized(this) {
            dnsResolvers
        }

        // Resolvers are tried in order, and an IOException only logs and moves on. For example,
        // with two resolvers where the first throws, the second's answer is cached in the module
        // and returned. If every resolver fails or the list is empty, NetCoreException(2, 11) is
        // thrown.
        for (resolver in resolves) {
            try {
                val info = resolver.resolve(domain, timeout.toInt())
                module.dnsPutCache(info)
                return info
            } catch (e: IOException) {
                val message = "Can't dns for $domain use $resolver"
                if (Logger.isLoggable("netcore", Log.WARN)) {
                    Logger.warnWithThrowable("netcore", e, message)
                }
            }
        }

        throw NetCoreException(2, 11)
    }

    override fun onServerChanged(server: RemoteServer?) {
        // Acts only for a non-null server, a live listener and a server version at or above this
        // threshold. It then replays the module's last fatal error, if any, to onPayload on the
        // main loop.
        if (server == null) return
        val curListener = listener ?: return
        if (ServerClient.companion.instance.serverVersion < 20005000) return

        // Copies the module into a local, so the null check and the read of lastFatalError use the
        // same reference.
        val module = module
        if (module != null) {
            val fatal = module.lastFatalError
            if (fatal != null) {
                val task = ParamTask(curListener::onPayload, fatal)
                executor.postTask(task)
            }
        }
    }

    override fun createModule(binder: IBinder): NetCoreModule {
        // Wraps the raw binder in the NetCoreModule proxy that waitForModule later hands out.
        return NetCoreModule.Stub.asInterface(binder)
    }

}
