/*
 * Main-thread singleton that binds to a query service in another package and talks to it through
 * Messengers. setup stores the callback and binds. When the connection arrives,
 * handleServiceConnected wraps the binder in serviceMessenger and sends a register message whose
 * replyTo is clientMessenger, so the service can push replies to the main-looper handler.
 * handleServerMessage unpacks task lists and per-section extra info from each reply and hands them
 * to the callback. The isSetup flag gates every callback path, so events that arrive before setup
 * or after teardown are dropped.
 */
package com.dorsazo.player.showpad;

import static com.dorsazo.player.showpad.ShowPadMessages.TAG;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import androidx.collection.LongSparseArray;

import java.util.ArrayList;
import java.util.List;

public class ShowPadClient {

    private static ShowPadClient instance;
    private static final String SERVICE_PKG = "com.dorsazo.player";
    private static final String SERVICE_NAME = "com.dorsazo.player.showpad.ShowPadQueryService";

    private static boolean debugEnabled = false;

    /**
     * The main looper's thread, filled in lazily by checkMainThread.
     */
    private static Thread mainThread;
    private boolean isSetup;
    private Context appContext;
    /**
     * Replies are handled on the main looper, so handleServerMessage runs on the same thread that
     * the checked public methods require.
     */
    private Messenger clientMessenger = new Messenger(new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            handleServerMessage(msg);
        }
    });

    private boolean isBound;
    private Messenger serviceMessenger;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            handleServiceConnected(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            handleServiceDisconnected();
        }
    };

    private void bindProxyService(Context context) {
        Intent intent = new Intent().setClassName(SERVICE_PKG, SERVICE_NAME);
        // BIND_AUTO_CREATE starts the service if needed. isBound records whether bindService
        // accepted the request; setup returns it and unbindProxyService checks it.
        isBound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        if (isBound == false) {
            Log.e(TAG, "connectProxyService error, can't bind player service");
        }
    }

    private void unbindProxyService() {
        // Calling unbindService for a connection that was never bound throws
        // IllegalArgumentException, so that call is skipped here.
        if (isBound == false) { return; }
        appContext.unbindService(serviceConnection);
        isBound = false;
    }

    private ShowPadClient(Context appContext) {
        // Only the application context is kept, so the long-lived singleton holds no Activity.
        this.appContext = appContext.getApplicationContext();
    }

    /**
     * Thread checking comes first, so a call from another thread throws even when the instance
     * already exists. Later calls return the first instance and ignore their context argument.
     */
    public static ShowPadClient getInstance(Context appContext) {
        checkMainThread();
        if (instance != null) {
            return instance;
        }
        synchronized (ShowPadClient.class) {
            if (instance == null) {
                instance = new ShowPadClient(appContext);
            }
        }
        return instance;
    }

    /**
     * Both reply codes are unpacked the same way. The class loader is set so the Bundle can
     * resolve this package's Parcelable classes when unparcelling. The tasks list is passed on as
     * is, even when it is null.
     */
    private void handleServerMessage(Message msg) {
        if (!isSetup) { return; }
        if (debugEnabled) {
            Log.d(TAG, "newServerMsg: " + ShowPadMessages.getShowPadMessageName(msg.what));
        }
        Bundle b = (Bundle) msg.obj;
        b.setClassLoader(TaskInfo.class.getClassLoader());
        switch (msg.what) {
            case ShowPadMessages.MSG_TO_CLIENT_QUERY_TASKS_RST: {
                ArrayList<TaskInfo> tasks = b.getParcelableArrayList(ShowPadMessages.EXTRA_TASKS);
                b.setClassLoader(ExtraSectionInfo.class.getClassLoader());
                List<ExtraSectionInfo> extraInfo = b.getParcelableArrayList(ShowPadMessages.EXTRA_EXTRA_INFO);
                // Keyed by sectionId, a later entry overwrites an earlier one. For example, [A(id
                // 5), B(id 9), C(id 5)] becomes {5: C, 9: B}. A missing list gives an empty map
                // rather than null.
                LongSparseArray<ExtraSectionInfo> extraInfoBySection = new LongSparseArray<>();
                if (extraInfo != null) {
                    for (ExtraSectionInfo info : extraInfo) {
                        extraInfoBySection.put(info.sectionId, info);
                    }
                }
                String shopLogo = b.getString(ShowPadMessages.EXTRA_SHOP_LOGO);
                String shopName = b.getString(ShowPadMessages.EXTRA_SHOP_NAME);
                if (callback != null) { callback.onTasksQueried(tasks, extraInfoBySection, shopLogo, shopName); }
            } break;
            case ShowPadMessages.MSG_TO_CLIENT_TASK_CHANGED: {
                ArrayList<TaskInfo> tasks = b.getParcelableArrayList(ShowPadMessages.EXTRA_TASKS);
                b.setClassLoader(ExtraSectionInfo.class.getClassLoader());
                List<ExtraSectionInfo> extraInfo = b.getParcelableArrayList(ShowPadMessages.EXTRA_EXTRA_INFO);
                LongSparseArray<ExtraSectionInfo> extraInfoBySection = new LongSparseArray<>();
                if (extraInfo != null) {
                    for (ExtraSectionInfo info : extraInfo) {
                        extraInfoBySection.put(info.sectionId, info);
                    }
                }
                String shopLogo = b.getString(ShowPadMessages.EXTRA_SHOP_LOGO);
                String shopName = b.getString(ShowPadMessages.EXTRA_SHOP_NAME);
                if (callback != null) { callback.onTaskChanged(tasks, extraInfoBySection, shopLogo, shopName); }
            } break;
            default:
                Log.e(TAG, "unhandled msg: " + ShowPadMessages.getShowPadMessageName(msg.what));
                break;
        }
    }

    private void handleServiceConnected(IBinder service) {
        checkMainThread();
        if (debugEnabled) { Log.d(TAG, "onServiceConnected"); }
        if (!isSetup) { return; }
        // This must be set before registerClient, because sendMessageToServer drops messages while
        // serviceMessenger is null.
        serviceMessenger = new Messenger(service);
        registerClient();
        if (callback != null) {
            callback.onConnectionChanged(true);
        }
    }

    private void handleServiceDisconnected() {
        checkMainThread();
        if (debugEnabled) { Log.d(TAG, "onServiceDisconnected"); }
        if (!isSetup) { return; }
        // The binding itself stays in place. Until onServiceConnected fires again and registers
        // anew, sends are logged and dropped.
        serviceMessenger = null;
        if (callback != null) {
            callback.onConnectionChanged(false);
        }
    }

    private void registerClient() {
        if (debugEnabled) {
            Log.d(TAG, "registClient");
        }
        // replyTo carries clientMessenger so the service has a target for its replies. A
        // RemoteException here is only printed, and onConnectionChanged(true) still follows.
        Message msg = Message.obtain(null, ShowPadMessages.MSG_TO_SERVER_REGIST);
        msg.replyTo = clientMessenger;
        try {
            sendMessageToServer(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void sendMessage(int what, Bundle b) throws RemoteException {
        sendMessageToServer(Message.obtain(null, what, b));
    }

    /**
     * When no connection exists, the message is logged and discarded without an exception, so
     * queryTasks and startPlay return normally either way. A RemoteException from send does
     * propagate.
     */
    private void sendMessageToServer(Message msg) throws RemoteException {
        if (serviceMessenger == null) {
            Log.e(TAG, "sendMsgToServer failed by service not connected,msg:"
                    + ShowPadMessages.getShowPadMessageName(msg.what));
            return;
        }
        if (debugEnabled) {
            Log.d(TAG, "sendMsgToServer, msg:" + ShowPadMessages.getShowPadMessageName(msg.what));
        }
        serviceMessenger.send(msg);
    }

    /**
     * Double-checked lazy fill of mainThread. IllegalAccessError is thrown for any caller off the
     * main thread.
     */
    private static void checkMainThread() {
        if (mainThread == null) {
            synchronized (ShowPadClient.class) {
                if (mainThread == null) {
                    mainThread = Looper.getMainLooper().getThread();
                }
            }
        }
        if (Thread.currentThread() != mainThread) {
            throw new IllegalAccessError("This method must be called in main thread, current is: " + Thread.currentThread());
        }
    }

    /**
     * Any RemoteException is swallowed so that teardown still goes on to unbind.
     */
    private void unregisterClient() {
        if (debugEnabled) { Log.d(TAG, "unregistClient"); }
        if (serviceMessenger == null) { return; }
        try {
            sendMessage(ShowPadMessages.MSG_TO_SERVER_UNREGIST, null);
        } catch (RemoteException e) { }
    }

    public void queryTasks() throws RemoteException {
        sendMessage(ShowPadMessages.MSG_TO_SERVER_QUERY_TASKS, null);
    }

    /**
     * A second call returns the earlier bind result and keeps the first callback. If binding
     * failed, isSetup stays true, so later calls keep returning false until teardown resets the
     * flag.
     */
    public boolean setup(Callback callback) {
        checkMainThread();
        if (isSetup) { return isBound; }

        if (debugEnabled) { Log.d(TAG, "setup"); }
        isSetup = true;

        this.callback = callback;

        bindProxyService(appContext);

        return isBound;
    }

    /**
     * The list travels under EXTRA_TASKS, the same key the replies use for task lists. There is no
     * thread check here.
     */
    public void startPlay(ArrayList<SectionInfo> sections) throws RemoteException {
        Bundle b = new Bundle();
        b.putParcelableArrayList(ShowPadMessages.EXTRA_TASKS, sections);
        sendMessage(ShowPadMessages.MSG_TO_SERVER_START_PLAY, b);
    }

    public void teardown() {
        checkMainThread();
        if (!isSetup) { return; }

        if (debugEnabled) { Log.d(TAG, "teardown"); }

        // Unregistering has to come before unbinding, while serviceMessenger can still reach the
        // service.
        unregisterClient();
        unbindProxyService();

        // With isSetup false, handleServiceDisconnected returns early, so teardown never produces
        // onConnectionChanged(false).
        isSetup = false;
        serviceMessenger = null;
    }

    /**
     * Every method is invoked on the main thread, from the Handler or the ServiceConnection.
     */
    public interface Callback {
        void onConnectionChanged(boolean isConnectionOK);
        void onTasksQueried(List<TaskInfo> tasks, LongSparseArray<ExtraSectionInfo> extraInfo, String shopLogo, String shopName);
        void onTaskChanged(List<TaskInfo> tasks, LongSparseArray<ExtraSectionInfo> extraInfos, String shopLogo, String shopName);
    }

    /**
     * Assigned by setup and not cleared by teardown.
     */
    private Callback callback;

}
