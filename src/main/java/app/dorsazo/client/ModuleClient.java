/*
 * Base class for clients of one named module exposed by the remote server. Each instance takes the
 * shared ServerClient when it is constructed, and ServerClient pushes the current RemoteServer in
 * through setServer. setServer fetches the module binder by name, wraps it with the subclass's
 * createModule and opens a ConditionVariable. Worker threads call waitForModule to block on that
 * signal until a timeout. The client's connection state short-circuits the wait to a typed
 * ModuleException when the server is not installed, disabled or cannot be bound.
 */
package app.dorsazo.client;

import android.os.ConditionVariable;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import ashy.earl.common.app.App;
import ashy.earl.common.packages.RemoteServiceClient;
import ashy.earl.common.task2.MessageLoop;

import app.server.RemoteServer;

import kotlin.jvm.internal.Intrinsics;

public abstract class ModuleClient<I extends IInterface> {

    public static final String SERVICE_NOT_AVAILABLE = "service not available!";
    public static final String VERSION_TOO_LOW = "service module version too low, require version:";
    /**
     * A five-second wait, in the milliseconds unit that waitForModule's timeout uses.
     */
    public static final long WAIT_TIME = 5000;

    public final String getModuleName() {
        return moduleName;
    }

    private final String moduleName;
    private final ServerClient client;
    private I module;
    private RemoteServer server;
    /**
     * Starts closed and is open while a non-null server is set, so waitForModule threads can block
     * on it.
     */
    private final ConditionVariable ready;

    protected ModuleClient(String name) {
        moduleName = name;
        client = ServerClient.companion.getInstance();
        ready = new ConditionVariable(false);
    }

    /**
     * Subclass hook that turns the module binder returned by the server into the typed interface
     * I.
     */
    protected abstract I createModule(IBinder binder);

    protected final ServerClient getClient() {
        return client;
    }

    protected final I getModule() {
        return module;
    }

    // Called after the module binder has been wrapped.
    protected void onModuleBound(I module) throws RemoteException {
    }

    public final void setServer(RemoteServer service) {
        server = service;
        if (service == null) {
            module = null;
        } else {
            try {
                IBinder binder = service.getModule(moduleName);
                // When the server has no binder for this name, the method returns here. The
                // previous module, the ready signal and onServerChanged are all left untouched.
                if (binder == null) {
                    return;
                }
                module = createModule(binder);
                onModuleBound(module);
            } catch (RemoteException e) {
                // A remote failure during lookup or onModuleBound is only logged, and ready still
                // opens below. Waiters may then wake to whatever module value was reached,
                // possibly null, which ends in TYPE_TIMEOUT.
                e.printStackTrace();
            }
        }

        if (service != null) {
            ready.open();
        } else {
            ready.close();
        }
        onServerChanged(service);
    }

    protected void onServerChanged(RemoteServer service) {

    }

    protected final I waitForModule(long timeout) {
        try {
            // Locks the shared ServerClient, the same monitor its synchronized register and
            // unregister methods hold, so the state check and module read agree with registration.
            synchronized (client) {
                // Map the client's connection state to a ready signal or a failure.
                switch (client.getState()) {
                    case RemoteServiceClient.STATE_CONNECTED:
                        ready.open();
                        break;
                    case RemoteServiceClient.STATE_SERVIER_NOT_INSTALL:
                        throw new ModuleException(ModuleException.TYPE_SERVER_NOT_INSTALL);
                    case RemoteServiceClient.STATE_SERVIER_DISABLED:
                        throw new ModuleException(ModuleException.TYPE_SERVER_DISABLE);
                    case RemoteServiceClient.STATE_SERVIER_CANT_BIND:
                        throw new ModuleException(ModuleException.TYPE_SERVER_CANT_BIND);
                }

                // A module that is already set is returned at once, with no wait.
                if (module != null) {
                    return module;
                }
            }

            // Never block the main loop waiting for the module.
            if (Intrinsics.areEqual(MessageLoop.current(), App.getMainLoop2())) {
                // Reported as a timeout even though no waiting took place.
                throw new ModuleException(ModuleException.TYPE_TIMEOUT);
            }

            // block returns false when the timeout passes and the signal is still closed.
            if (!ready.block(timeout)) {
                throw new ModuleException(ModuleException.TYPE_TIMEOUT);
            }

            synchronized (client) {
                // The signal can open with no module, for example after a failed lookup, so the
                // module is checked again.
                if (module == null) {
                    throw new ModuleException(ModuleException.TYPE_TIMEOUT);
                }
                return module;
            }
        } catch (Throwable e) {
            // ModuleException is a checked IOException, and rethrowing through sneakyThrow lets it
            // leave this method undeclared.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
