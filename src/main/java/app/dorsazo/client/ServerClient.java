/*
 * Process-wide connection to the server's bound service, plus a registry of module clients. The
 * singleton is built lazily through InstanceFactory, refuses to run inside the server's own
 * process, and starts binding on the main loop. Each time a binder is wrapped, the server version
 * is read and the new RemoteServer goes to every registered ModuleClient. On disconnect, the
 * version resets and each module gets null. Modules register under a unique name and receive the
 * current service at once if the client is already connected.
 */
package app.dorsazo.client;

import android.content.pm.Signature;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.RemoteException;

import ashy.earl.common.app.App;
import ashy.earl.common.packages.RemoteServiceClient;
import ashy.earl.common.task2.CallableTask;
import ashy.earl.common.task2.MessageLoop;
import ashy.earl.common.util.PackageMonitor;

import app.server.RemoteServer;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import java.util.HashMap;

public final class ServerClient extends RemoteServiceClient<RemoteServer> {

    public static final Companion companion = new Companion();
    public static final String LOG_TAG = "ServerClient";

    public static final String SERVICE_PKG = "com.dorsazo.server";


    private static final String SERVICE_NAME = SERVICE_PKG + ".app.DorsazoServer";
    private static final int UNKNOW = -1;
    /**
     * Holds -1 (UNKNOW) until the first successful wrap, and again after each disconnect.
     */
    private int serverVersion = UNKNOW;
    /**
     * Keyed by module name; registerModule keeps each name mapped to at most one client.
     */
    private final HashMap<String, ModuleClient<?>> modules;
    private PackageMonitor packageMonitor;

    ServerClient() {
        // Passes the resolved server package, the service class name, a label, the log tag and the
        // expected signature up to the base class.
        super(companion.getServerPackage(), SERVICE_NAME, "server", LOG_TAG, serverSignature);
        modules = new HashMap<String, ModuleClient<?>>();

        // The check reads a cached lazy value, so the process test is evaluated only once per
        // process.
        if (Companion.isInServerProcess(companion)) {
            throw new RuntimeException("Must not use in DorsazoServer process!");
        }
        MessageLoop current = MessageLoop.current();
        if (current == null) {
            throw new NullPointerException();
        }
        // start runs directly when already on the main loop and is otherwise posted there, so
        // binding always begins on the main loop.
        if (current == App.getMainLoop2()) {
            start(App.getAppContext());
        } else {
            App.getMainLoop2().postTask(new CallableTask<>(new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    ServerClient.this.start(App.getAppContext());
                    return Unit.INSTANCE;
                }
            }));
        }
    }

    @Override
    protected void onDisconnected() {
        serverVersion = UNKNOW;
        // Each module's setServer(null) drops its wrapped module and closes its ready signal, so
        // later waiters block or time out.
        for (ModuleClient<?> module : modules.values()) {
            module.setServer(null);
        }
    }

    @Override
    protected void onStateChanged(int newState) {

    }

    // Made on first use, after start, so a package event reaches the client's own reconnect first.
    public final synchronized void addPkgChangedListener(PackageMonitor.Listener listener) {
        if (packageMonitor == null) {
            packageMonitor = new PackageMonitor(App.getAppContext(), companion.getServerPackage());
        }
        packageMonitor.addListener(listener);
    }

    public final int getServerVersion() {
        synchronized (this) {
            return serverVersion;
        }
    }

    public final boolean isServerOutdated() {
        // True only when binding failed and the recorded version is below 20001200. Because
        // serverVersion is -1 before any connection, an unbindable server that was never reached
        // also counts.
        return getState() == STATE_SERVIER_CANT_BIND && serverVersion < 20001200;
    }

    @Override
    protected RemoteServer asInterface(IBinder binder) throws RemoteException {
        RemoteServer service = RemoteServer.RemoteServerStub.asInterface(binder);
        // The version is stored before modules are notified, so code run from setServer already
        // sees the new value through getServerVersion.
        serverVersion = service.getVersion();
        for (ModuleClient<?> module : modules.values()) {
            module.setServer(service);
        }
        return service;
    }

    public final synchronized <T extends IInterface> void registerModule(ModuleClient<T> module) {
        final ModuleClient<?> temp = modules.get(module.getModuleName());
        if (temp != null) {
            // A second registration under a taken name throws, even when it is the same object.
            throw new IllegalAccessError("Module " + module.getModuleName() + " already register with " + temp + ", can't register " + module);
        }
        modules.put(module.getModuleName(), module);

        // A client registered while connected is bound immediately instead of waiting for the next
        // reconnect.
        if (getState() == STATE_CONNECTED) {
            module.setServer(getService());
        }
    }

    public final synchronized <T extends IInterface> void unregisterModule(ModuleClient<T> module) {
        final ModuleClient<?> registered = modules.get(module.getModuleName());
        // An unknown name is ignored, while a different object registered under the same name
        // throws.
        if (registered != null) {
            if (!Intrinsics.areEqual(registered, module)) {
                throw new IllegalAccessError("unregistModule " + module.getModuleName() + " mismatch: " + module + " vs " + registered);
            }
            modules.remove(module.getModuleName());
            // Cleared after removal, so the module's ready signal closes and its later waits fail.
            registered.setServer(null);
        }
    }

  public static final class Companion {

      public static final boolean isInServerProcess(Companion companion) {
          return companion.checkServerProcess();
      }

      /**
       * Reading the lazy value builds the singleton on first call. Kotlin's default lazy is
       * synchronized, so concurrent callers get one instance.
       */
      private final ServerClient resolveInstance() {
          return ServerClient.getInstanceLazy().getValue();
      }

      private final boolean checkServerProcess() {
          return (Boolean) ServerClient.getProcessCheckLazy().getValue();
      }

      private Companion() {
      }

      public final ServerClient getInstance() {
        return this.resolveInstance();
      }

      public final boolean isServerProcess() {
        return this.checkServerProcess();
      }

      public final String getServerPackage() {
        String pkg = ServerClient.SERVICE_PKG;
        try {
          // If the service class resolves in this process, the app's own package name replaces
          // SERVICE_PKG; any failure keeps the default.
          Class.forName(ServerClient.SERVICE_NAME);
          pkg = App.getPackageName();
        } catch (Throwable ignore) {}
        return pkg;
      }

      public final void runOnMainThread(Function0<? extends Object> action) {
          // Runs the action inline on the main thread, and otherwise posts it to the main loop to
          // run later.
          if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            action.invoke();
          } else {
            App.getMainLoop2().postTask(new CallableTask<>(action));
          }
      }
  }

    private static final Lazy<ServerClient> instanceLazy = LazyKt.lazy(InstanceFactory.INSTANCE);
    private static final Lazy processCheckLazy = LazyKt.lazy(ServerPackageCheck.INSTANCE);

    public static final Lazy<ServerClient> getInstanceLazy() {
        return ServerClient.instanceLazy;
    }

    public static final Lazy getProcessCheckLazy() {
        return ServerClient.processCheckLazy;
    }

    /**
     * Hex string of the expected server signature, handed to the base class by the constructor.
     */
    public static final Signature serverSignature = new Signature(
            "308202c5308201ada003020102020443db4709300d06092a864886f70d01010b050030133111300f06035504031308417368794561726c301e170d3133303730313131343832315a170d3433303632343131343832315a30133111300f06035504031308417368794561726c30820122300d06092a864886f70d01010105000382010f003082010a0282010100a77c543657afb5ca9cf9e9196c0713e64ce1eb543741006aaf903015afd6cb2c57b6bef911fd6f1650868857c0d3bbd392dd996f59d7df0ac36f70b66a3694b4a41200a9806b28effd13dae536b0de2de35187b87637035adb5d4c5c6c2b01992db0ef51b6e505729c4ce956a6085c7fcfc943beec03909c87bbcd14b166e31c3164592f888d3540de3f294beb6b9b9e5f7ed6f2837cba1d3276dab94eb993e15baef8fd3891f260b22a7165be8538e5e6433ee2c46310901b4dfeeffed70f4d338b27b9d3dc2d1dd3664960ac716d0ec7655062a361f1d1118ea7b4ac8ec09fcab17ae7a7b0a57904ebeeeda7ca393176e7dc60d8027bbdcf3833644ef41fc70203010001a321301f301d0603551d0e04160414abccf01721577f9d6b4ebf278281dbb268f96a7d300d06092a864886f70d01010b0500038201010029e02678748d5c4d9acccbe6adf5e6db0d7e491d78aa50945319f6621d9b05f53883c677c195fb851ec6962e1bdc818882ca2b29171e2567499184c7e9eee8531013f17aa9def74107f983816802907f7f043f925802966f92dda5bd75d766ca62069ebf8de62d8999cca7f6801670b00457aec344bc617092012e74b62e714e6c8ecb78a62626687e4829c451a40ab6ae8008d375b08567b56488b927ee661c2b629a402efafd41513614d4b2f75a9a66e3fdcc7bc097b686d2247cf32ba9e9efa9e70be81acbd93289616660cab6e36e1eac528bd0f89c6524cf23bc9a60243e3b5e7cd6531523684eafe7f981f6b42378959d1e15d53de44dad0428d84ab0");
}
