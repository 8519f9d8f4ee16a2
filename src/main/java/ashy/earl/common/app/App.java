package ashy.earl.common.app;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Iterator;

import ashy.earl.common.packages.CommonUtils;
import ashy.earl.common.packages.ObjectList;
import ashy.earl.common.task2.MessageLoop;

import d.c_2;
import d.e_2;
import d.u.d.p;
import d.u.d.t;
import d.u.d.w;
import d.x.f_2;

/**
 * Static holder for the application context and shared loops; the lint suppression covers the
 * Context kept in a static field.
 */
@SuppressLint({"StaticFieldLeak"})
public final class App {

    // Property metadata for the lazily initialized values below.
    static final f_2[] properties;

    public static final App INSTANCE = new App();

    private static final c_2 mainLoop2;

    private static final c_2 fileLoop2;

    private static final c_2 apiLoop2;

    private static final c_2 dbLoop2;

    private static final c_2 bgLoop2;

    private static final c_2 packageName2;

    private static final c_2 debugFlag2;

    private static final ObjectList<AppEventListener> listeners;

    // Stays null until setContext is called; every getter that reads it fails with an exception
    // until then.
    private static Context appContext;

    public static final String BASE = "base";
    public static final String NET = "network";

    public interface AppEventListener {
        void onAppEvent();
    }

    private static final BroadcastReceiver debugReceiver;

    private App() {
    }

    // Same check as getAppContext; the factories use this form to reach the context.
    public static final Context getContext(App app) {
        Context context = appContext;
        if (context != null) {
            return context;
        }
        p.j("appCxt");
        throw ((RuntimeException) null);
    }

    public static final ObjectList getListeners(App app) {
        return listeners;
    }

    public static final void setContext(Context context) {
        p.c(context, "ctx");
        appContext = context;
    }

    public static final Context getAppContext() {
        Context context = appContext;
        if (context != null) {
            return context;
        }
        p.j("appCxt");
        throw ((RuntimeException) null);
    }

    public static final MessageLoop getBgLoop2() {
        return (MessageLoop) bgLoop2.getValue();
    }

    public static final MessageLoop getDbLoop2() {
        return (MessageLoop) dbLoop2.getValue();
    }

    public static final MessageLoop getFileLoop2() {
        return (MessageLoop) fileLoop2.getValue();
    }

    public static final MessageLoop getMainLoop2() {
        return (MessageLoop) mainLoop2.getValue();
    }

    public static final String getPackageName() {
        return (String) packageName2.getValue();
    }

    // Main thread only. The log broadcast receiver is registered once, when the first listener is
    // added, so setContext must already have run.
    public final void addListener(AppEventListener appEventListener) {
        p.c(appEventListener, "l");
        CommonUtils.assertMainThread();
        listeners.add((AppEventListener) appEventListener);
        if (listeners.size() == 1) {
            Context context = appContext;
            if (context != null) {
                context.registerReceiver(debugReceiver, new IntentFilter("ashy.earl.log"));
            } else {
                p.j("appCxt");
                throw ((RuntimeException) null);
            }
        }
    }

    static {
        // Descriptor order is mainLoop, fileLoop, apiLoop, dbLoop, bgLoop, pkg, isDebug, the same
        // order as the fields assigned below.
        f_2[] tVarArr = new f_2[7];
        t tVar = new t(w.b(App.class), "mainLoop", "getMainLoop()Lashy/earl/common/task/MessageLoop;");
        w.c(tVar);
        tVarArr[0] = tVar;
        t tVar2 = new t(w.b(App.class), "fileLoop", "getFileLoop()Lashy/earl/common/task/MessageLoop;");
        w.c(tVar2);
        tVarArr[1] = tVar2;
        t tVar3 = new t(w.b(App.class), "apiLoop", "getApiLoop()Lashy/earl/common/task/MessageLoop;");
        w.c(tVar3);
        tVarArr[2] = tVar3;
        t tVar4 = new t(w.b(App.class), "dbLoop", "getDbLoop()Lashy/earl/common/task/MessageLoop;");
        w.c(tVar4);
        tVarArr[3] = tVar4;
        t tVar5 = new t(w.b(App.class), "bgLoop", "getBgLoop()Lashy/earl/common/task/MessageLoop;");
        w.c(tVar5);
        tVarArr[4] = tVar5;
        t tVar6 = new t(w.b(App.class), "pkg", "getPkg()Ljava/lang/String;");
        w.c(tVar6);
        tVarArr[5] = tVar6;
        t tVar7 = new t(w.b(App.class), "isDebug", "isDebug()Z");
        w.c(tVar7);
        tVarArr[6] = tVar7;
        properties = tVarArr;
        // The package name and debug flag factories read the context, so setContext must come
        // before their first use.
        mainLoop2 = e_2.b(MainLoopFactory.INSTANCE);
        fileLoop2 = e_2.b(FileLoopFactory.INSTANCE);
        apiLoop2 = e_2.b(ApiLoopFactory.INSTANCE);
        dbLoop2 = e_2.b(DbLoopFactory.INSTANCE);
        bgLoop2 = e_2.b(BgLoopFactory.INSTANCE);
        packageName2 = e_2.b(PackageNameFactory.INSTANCE);
        debugFlag2 = e_2.b(DebugFlagFactory.INSTANCE);
        listeners = new ObjectList<>();
        // Notifies every registered listener when the debug broadcast arrives.
        debugReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Iterator it = App.getListeners(App.INSTANCE).iterator();
                while (it.hasNext()) {
                    ((AppEventListener) it.next()).onAppEvent();
                }
            }
        };
    }
}
