/*
 * Holds process-wide app state in static fields. The application Context must be installed by
 * setContext before anything reads it. Message loops, the package name and the debug flag are each
 * computed by a small factory object the first time they are read. Listeners are added on the main
 * thread, and adding the first one registers a receiver for the "ashy.earl.log" broadcast. Each
 * such broadcast then calls onAppEvent on every listener.
 */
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

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

@SuppressLint({"StaticFieldLeak"})
public final class App {

    // Property metadata for the lazily initialized values below.
    static final KProperty[] properties;

    // The App argument of getContext and getListeners takes this value; neither method reads it.
    public static final App INSTANCE = new App();

    // Each Lazy here is assigned in the static block from a factory's INSTANCE and runs that
    // factory once, on the first getValue; later reads return the cached value.
    private static final Lazy mainLoop2;

    private static final Lazy fileLoop2;

    private static final Lazy apiLoop2;

    private static final Lazy dbLoop2;

    private static final Lazy bgLoop2;

    private static final Lazy packageName2;

    private static final Lazy debugFlag2;

    // Listeners called by debugReceiver; added only on the main thread, and the first add
    // registers the receiver.
    private static final ObjectList<AppEventListener> listeners;

    // Set by setContext; while it is null every reader throws UninitializedPropertyAccessException
    // naming appCxt.
    private static Context appContext;

    public static final String BASE = "base";
    public static final String NET = "network";

    public interface AppEventListener {
        void onAppEvent();
    }

    // Built in the static block and registered with the app context by addListener.
    private static final BroadcastReceiver debugReceiver;

    private App() {
    }

    // Returns the same value as getAppContext; the package-name and debug-flag factories call it
    // with App.INSTANCE.
    public static final Context getContext(App app) {
        Context context = appContext;
        if (context != null) {
            return context;
        }
        Intrinsics.throwUninitializedPropertyAccessException("appCxt");
        // Never reached, since the call above always throws.
        throw ((RuntimeException) null);
    }

    public static final ObjectList getListeners(App app) {
        return listeners;
    }

    // Must run before addListener or any read of the package name or debug flag, since those read
    // appContext; a null ctx throws before the field is written.
    public static final void setContext(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "ctx");
        appContext = context;
    }

    public static final Context getAppContext() {
        Context context = appContext;
        if (context != null) {
            return context;
        }
        Intrinsics.throwUninitializedPropertyAccessException("appCxt");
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

    // Wraps the main thread's Looper; the first call builds it through MainLoopFactory.
    public static final MessageLoop getMainLoop2() {
        return (MessageLoop) mainLoop2.getValue();
    }

    public static final String getPackageName() {
        return (String) packageName2.getValue();
    }

    public final void addListener(AppEventListener appEventListener) {
        Intrinsics.checkParameterIsNotNull(appEventListener, "l");
        // A receiver registered without a Handler gets onReceive on the main thread, so keeping
        // adds there keeps every list access on that one thread.
        CommonUtils.assertMainThread();
        listeners.add(appEventListener);
        // Registering only when the size becomes 1 keeps one registration of the receiver however
        // many listeners follow.
        if (listeners.size() == 1) {
            Context context = appContext;
            if (context != null) {
                context.registerReceiver(debugReceiver, new IntentFilter("ashy.earl.log"));
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("appCxt");
                throw ((RuntimeException) null);
            }
        }
    }

    static {
        // Slots hold, in order: mainLoop, fileLoop, apiLoop, dbLoop, bgLoop, pkg, isDebug.
        KProperty[] descriptors = new KProperty[7];
        PropertyReference1Impl mainLoop = new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(App.class), "mainLoop", "getMainLoop()Lashy/earl/common/task/MessageLoop;");
        Reflection.property1(mainLoop);
        descriptors[0] = mainLoop;
        PropertyReference1Impl fileLoop = new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(App.class), "fileLoop", "getFileLoop()Lashy/earl/common/task/MessageLoop;");
        Reflection.property1(fileLoop);
        descriptors[1] = fileLoop;
        PropertyReference1Impl apiLoop = new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(App.class), "apiLoop", "getApiLoop()Lashy/earl/common/task/MessageLoop;");
        Reflection.property1(apiLoop);
        descriptors[2] = apiLoop;
        PropertyReference1Impl dbLoop = new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(App.class), "dbLoop", "getDbLoop()Lashy/earl/common/task/MessageLoop;");
        Reflection.property1(dbLoop);
        descriptors[3] = dbLoop;
        PropertyReference1Impl bgLoop = new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(App.class), "bgLoop", "getBgLoop()Lashy/earl/common/task/MessageLoop;");
        Reflection.property1(bgLoop);
        descriptors[4] = bgLoop;
        PropertyReference1Impl pkg = new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(App.class), "pkg", "getPkg()Ljava/lang/String;");
        Reflection.property1(pkg);
        descriptors[5] = pkg;
        PropertyReference1Impl isDebug = new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(App.class), "isDebug", "isDebug()Z");
        Reflection.property1(isDebug);
        descriptors[6] = isDebug;
        properties = descriptors;
        // Creating the Lazy wrappers runs no factory, so loading App needs no Context; the
        // factories that read it run only on first access.
        mainLoop2 = LazyKt.lazy(MainLoopFactory.INSTANCE);
        fileLoop2 = LazyKt.lazy(FileLoopFactory.INSTANCE);
        apiLoop2 = LazyKt.lazy(ApiLoopFactory.INSTANCE);
        dbLoop2 = LazyKt.lazy(DbLoopFactory.INSTANCE);
        bgLoop2 = LazyKt.lazy(BgLoopFactory.INSTANCE);
        packageName2 = LazyKt.lazy(PackageNameFactory.INSTANCE);
        debugFlag2 = LazyKt.lazy(DebugFlagFactory.INSTANCE);
        listeners = new ObjectList<>();
        // Notifies every registered listener when the debug broadcast arrives.
        debugReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each broadcast walks the list in order and calls onAppEvent on every listener it
                // holds at that moment.
                Iterator it = App.getListeners(App.INSTANCE).iterator();
                while (it.hasNext()) {
                    ((AppEventListener) it.next()).onAppEvent();
                }
            }
        };
    }
}
