/*
 * Holds process start-up work. init only obtains the NetCore singleton, and the instance returned
 * is not kept.
 */
package com.dorsazo.browse.util;

import android.content.Context;

import com.dorsazo.net.NetCore;

/**
 * App-wide set-up run from DorsazoApp.onCreate.
 */
public final class AppInitializer {

    private AppInitializer() {
    }

    /**
     * Starts the network core on the main thread, so its server binding and implementation choice
     * are under way before the first image load asks it for the HTTP client.
     */
    public static void init(Context context) {
        NetCore.getInstance();
    }
}
