/*
 * Maintains a binding to a service in another package, named by an explicit intent, and reports
 * state changes to a subclass and to listeners. start registers for package events and calls
 * connect. connect checks that the package is installed and optionally its signing certificate,
 * calls bindService and posts a five-second timeout on the main loop. The connection callback
 * converts the binder with asInterface and links a death recipient; binder death, disconnection or
 * a timeout move the state back and, while started, ensureConnected tries again. Package events
 * also run ensureConnected, so error states are retried whenever packages change.
 */
package ashy.earl.common.packages;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.ConditionVariable;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import ashy.earl.common.task.NoParamMethod;
import ashy.earl.common.task.NoParams;
import ashy.earl.common.task.TaskBase;
import ashy.earl.common.task.TaskFactory;
import ashy.earl.common.task2.LoopTask;
import ashy.earl.common.task2.MessageLoop;
import ashy.earl.common.app.App;

public abstract class RemoteServiceClient<I extends IInterface> {
    /**
     * Posted by the death recipient so that death handling runs on the main loop instead of the
     * thread that reports the death.
     */
    private final static NoParamMethod<RemoteServiceClient, Void> serviceDiedTask = new NoParamMethod<RemoteServiceClient, Void>(RemoteServiceClient.class, "serviceDied") {
        @Override
        public Void invoke(RemoteServiceClient obj, NoParams param) {
            obj.onServiceDied();
            return null;
        }
    };
    /**
     * Runs BIND_SERVICE_TIMEOUT ms after a bind request; it is cancelled when a newer connect
     * replaces it or when disconnect runs.
     */
    private final static NoParamMethod<RemoteServiceClient, Void> connectTimeoutTask = new NoParamMethod<RemoteServiceClient, Void>(RemoteServiceClient.class, "didConnectServiceTimeout") {
        @Override
        public Void invoke(RemoteServiceClient obj, NoParams param){
            obj.onConnectTimeout();
            return null;
        }
    };
    private final static long BIND_SERVICE_TIMEOUT = 5000;
    protected final MessageLoop executor = App.getMainLoop2();
    /**
     * Starts disconnected. The four error states mean the last connect attempt stopped early, and
     * only a later connect leaves them.
     */
    private int state = STATE_DISCONNECTED;
    public static final int STATE_DISCONNECTED = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    public static final int STATE_SERVIER_NOT_INSTALL = 4;
    public static final int STATE_SERVIER_DISABLED = 5;
    public static final int STATE_SERVIER_CANT_BIND = 6;
    public static final int STATE_SIGNATURE_ERROR = 7;
    /**
     * Set after the first connect attempt and cleared first in disconnect; ensureConnected does
     * nothing while it is false, which stops retries after a disconnect.
     */
    private volatile boolean started;
    private final String packageName;
    private final String logTag;
    private final String logName;
    private final Intent serviceIntent;
    private I service;
    /**
     * Open exactly while the state is connected; setState keeps it in step.
     */
    private final ConditionVariable connectedGate = new ConditionVariable(false);
    private final Signature signature;
    /**
     * Timeout task for the current bind attempt, kept so a new attempt or a disconnect can cancel
     * it.
     */
    private LoopTask pendingTimeout;
    private boolean quietLog = false;
    private ObjectList<ServiceStateListener> stateListeners = new ObjectList<>();

    protected RemoteServiceClient(String packageName, String serviceName, String logTag) {
        // Without a signature, hasValidSignature accepts any signer.
        this(packageName, serviceName, logTag, "", null);
    }

    protected RemoteServiceClient(String packageName, String serviceName, String logTag, String logName, Signature signature) {
        this.packageName = packageName;
        this.logTag = logTag;
        this.logName = logName;
        this.serviceIntent = new Intent();
        this.serviceIntent.setClassName(packageName, serviceName);
        this.signature = signature;
    }

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            synchronized (RemoteServiceClient.this) {
                // A callback that arrives while no bind attempt is pending is ignored.
                if (state != STATE_CONNECTING) {
                    return;
                }
                try {
                    RemoteServiceClient.this.service = asInterface(service);
                    service.linkToDeath(deathRecipient, 0);
                } catch (RemoteException e) {
                    // The state is assigned directly, so no disconnected step is reported; the
                    // retry through ensureConnected reports its own transition.
                    RemoteServiceClient.this.service = null;
                    state = STATE_DISCONNECTED;
                    ensureConnected();
                    return;
                }
                // The pending timeout stays queued; when it fires, the state is no longer
                // connecting and it returns.
                setState(STATE_CONNECTED);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Shares onServiceDied with the death recipient; whichever runs first clears service,
            // and the other returns early.
            onServiceDied();
        }
    };

    // Reconnects whenever a package event arrives.
    private PackageReceiver.PackageListener packageListener = new PackageReceiver.PackageListener(PackageReceiver.REASON_ALL) {
        @Override
        protected void onPackageEvent(PackageReceiver.PackageEvent event) {
            ensureConnected();
        }
    };

    /**
     * Drops the reference to the task that just ran. It acts only while still connecting, so a
     * timeout that loses a race with a successful connection has no effect.
     */
    private void onConnectTimeout() {
        pendingTimeout = null;
        if (state != STATE_CONNECTING) {
            return;
        }
        state = STATE_DISCONNECTED;
        if (Logger.isLoggable(logTag, Logger.DEBUG))
            Logger.debugFormat(logTag, "%s~ didConnectServiceTimeout, may be reconnect...", logName);
        ensureConnected();
    }

    /**
     * Connecting or connected means an attempt is in progress or already done. Every other state,
     * including the error states, starts a new connect.
     */
    private void ensureConnected() {
        if (!started) {
            return;
        }
        int s = state;
        if (s == STATE_CONNECTED || s == STATE_CONNECTING) {
            return;
        }
        connect();
    }

    private IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            // The subclass hook runs on the thread that reports the death; the state handling is
            // posted to the main loop.
            onBinderDied();
            TaskBase task = TaskFactory.create(serviceDiedTask, RemoteServiceClient.this);
            task.getWrapper();
            executor.postTask(task);
        }
    };

    /**
     * Converts the raw binder into the typed interface; a RemoteException drops this binding and
     * triggers a retry.
     */
    protected abstract I asInterface(IBinder service) throws RemoteException;

    protected void onBinderDied() {}

    protected abstract void onStateChanged(int state);

    protected abstract void onDisconnected();

    /**
     * Returns early when there is no service (already handled) or a bind is in progress. If the
     * binder is still alive, the connection is kept.
     */
    private void onServiceDied() {
        synchronized (this) {
            if (service == null || state == STATE_CONNECTING) {
                return;
            }
            if (service.asBinder().isBinderAlive()) {
                return;
            }
            service = null;
            onDisconnected();
        }
        // setState and ensureConnected run outside the lock, so listener callbacks are not made
        // while holding it.
        setState(STATE_DISCONNECTED);
        ensureConnected();
    }

    /**
     * A repeated state is ignored, so listeners hear each transition once. The new value is stored
     * under the lock, and the callbacks run after the lock is released: the subclass first, then
     * the listeners in snapshot order.
     */
    private void setState(int state) {
        synchronized (this) {
            if (this.state == state) {
                return;
            }
            if (!quietLog && Logger.isLoggable(logTag, Logger.DEBUG)) {
                Logger.debugFormat(logTag, "%s~ state changed: %s -> %s", logName, stateName(this.state), stateName(state));
            }
            this.state = state;
        }
        if (state == STATE_CONNECTED) {
            connectedGate.open();
        } else {
            connectedGate.close();
        }
        onStateChanged(state);
        for(ServiceStateListener listener : stateListeners) {
            listener.onStateChanged(state);
        }
    }

    public static String stateName(int state) {
        switch (state) {
            case STATE_DISCONNECTED:
                return "disconnected";
            case STATE_CONNECTING:
                return "connecting";
            case STATE_CONNECTED:
                return "connected";
            case STATE_SERVIER_NOT_INSTALL:
                return "server-not-install";
            case STATE_SERVIER_DISABLED:
                return "server-disabled";
            case STATE_SERVIER_CANT_BIND:
                return "server-cant-bind";
            case STATE_SIGNATURE_ERROR:
                return "signature-error";
            default:
                return "unknow-" + state;
        }
    }

    /**
     * Checks run in order: installed, then signature, then bind. Each failure sets its error state
     * and schedules nothing, so only a package event or a later ensureConnected tries again.
     */
    private void connect() {
        if (!isInstalled()) {
            setState(STATE_SERVIER_NOT_INSTALL);
            return;
        }
        if (!hasValidSignature()) {
            setState(STATE_SIGNATURE_ERROR);
            return;
        }
        if (!App.getAppContext().bindService(this.serviceIntent, connection, Context.BIND_AUTO_CREATE)) {
            // A failed bind is reported as disabled when the package manager says the application
            // is disabled, and otherwise as a generic bind failure.
            if (isServiceDisabled()) {
                setState(STATE_SERVIER_DISABLED);
            } else {
                setState(STATE_SERVIER_CANT_BIND);
            }
            return;
        }
        setState(STATE_CONNECTING);
        // Cancels any earlier timeout so that only the newest attempt can time out.
        LoopTask t = pendingTimeout;
        if (t != null) {
            t.cancel();
        }
        // Give up waiting for the binding after the timeout and retry.
        TaskBase task = TaskFactory.create(connectTimeoutTask, this);
        task.getWrapper();
        pendingTimeout = task;
        executor.postDelayed(task, BIND_SERVICE_TIMEOUT);
    }

    public PackageInfo getPackageInfo(int flags) {
        PackageManager pm = App.getAppContext().getPackageManager();
        try {
            return pm.getPackageInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public synchronized int getState() {
        return state;
    }

    public boolean isServiceDisabled() {
        try {
            ApplicationInfo appInfo = App.getAppContext().getPackageManager().getApplicationInfo(packageName, 0);
            return !appInfo.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            // A package that is not found counts as not disabled, so a package removed during an
            // attempt is reported as unable to bind.
            return false;
        }
    }

    public boolean isInstalled() {
        return getPackageInfo(0) != null;
    }

    /**
     * Passes when no signature was configured. Otherwise the package must have exactly one signer
     * equal to it, so a package with several signers or none fails.
     */
    public boolean hasValidSignature() {
        final Signature s = signature;
        if (s == null) {
            return true;
        }
        PackageInfo info = getPackageInfo(PackageManager.GET_SIGNATURES);
        if(info == null) {
            return false;
        }
        Signature[] signs = info.signatures;
        if(signs == null || signs.length != 1) {
            return false;
        }
        return s.equals(signs[0]);
    }

    /**
     * Clearing started first stops queued timeouts, death notices and package events from starting
     * a new connection. Error and disconnected states return once the listener is removed, since
     * there is no binding to undo.
     */
    public void disconnect() {
        CommonUtils.assertMainThread();
        started = false;
        Context context = App.getAppContext();
        PackageReceiver.getInstance(context).removeListener(packageListener);
        int s = state;
        if (s != STATE_CONNECTING && s != STATE_CONNECTED) {
            return;
        }
        context.unbindService(connection);
        setState(STATE_DISCONNECTED);
        LoopTask t = pendingTimeout;
        if(t != null) {
            t.cancel();
            pendingTimeout = null;
        }
        // Unlinking can fail when the binder is already dead; any throwable there is ignored and
        // service is still cleared.
        synchronized(this) {
            I s2 = service;
            if(s2 != null) {
                try {
                    s2.asBinder().unlinkToDeath(deathRecipient, 0);
                } catch (Throwable t2) {
                }
                service = null;
            }
        }
    }

    protected synchronized I getService(){
        return service;
    }

    public void addStateListener(ServiceStateListener l) {
        CommonUtils.assertMainThread();
        stateListeners.add(l);
    }

    /**
     * Does nothing if already started. The application context is installed in App before the
     * package receiver and connect use it.
     */
    public void start(Context ctx) {
        CommonUtils.assertMainThread();
        if(started) {
            return;
        }
        App.setContext(ctx.getApplicationContext());
        PackageReceiver.getInstance(ctx).addListener(packageListener);
        connect();
        started = true;
    }

    public interface ServiceStateListener {
        void onStateChanged(int state);
    }
}
