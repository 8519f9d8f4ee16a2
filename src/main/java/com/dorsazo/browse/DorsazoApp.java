/*
 * Sets up process-wide state on start: a static handle to the application, optional debug logging,
 * the shared App context, a security provider added on a background loop, and app initialization.
 * Three static ids keep the last chosen channel, tag and section across activity instances.
 */
package com.dorsazo.browse;

import android.app.Application;
import android.util.Log;

import ashy.earl.common.app.App;
import ashy.earl.common.task2.LoopTask;

import com.dorsazo.browse.util.AppInitializer;
import com.dorsazo.browse.util.AppLog;
import com.dorsazo.net.NetCore;
import com.dorsazo.net.NetCoreException;

import java.security.Security;

public class DorsazoApp extends Application {
    private static DorsazoApp instance;
    // 上次选中的频道、子标签、节目 id，-1 表示没有
    public static long channelTaskId = -1L;
    public static long subTaskId = -1L;
    public static long sectionId = -1L;

    public static DorsazoApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;

        if(Log.isLoggable("all", Log.DEBUG)) {
            AppLog.install(new AppLog.LogTree(new AppLog.DebugTree()));
        }
        App.setContext(this);

        // The provider is inserted at position 1 on the background loop, so onCreate does not wait
        // for it; a NetCoreException is only printed.
        App.getBgLoop2().postTask(new LoopTask() {
            @Override
            public void execute() {
                try {
                    Security.insertProviderAt(NetCore.getInstance().getProvider(), 1);
                } catch (NetCoreException e) {
                    e.printStackTrace();
                }
            }
        });
        AppInitializer.init(getApplicationContext());
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
