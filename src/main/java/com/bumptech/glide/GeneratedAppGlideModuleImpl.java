/*
 * Links Glide to the app's CustomGlideModule. Component registration is passed straight through,
 * and request managers come from AppRequestManager's constructor.
 */
package com.bumptech.glide;

import android.content.Context;

import com.bumptech.glide.manager.RequestManagerRetriever;
import com.dorsazo.browse.AppRequestManager;
import com.dorsazo.browse.CustomGlideModule;

/**
 * The class Glide looks up by name to find the app's module: it registers CustomGlideModule's
 * components and has every request manager built as an AppRequestManager.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final CustomGlideModule appGlideModule = new CustomGlideModule();

    GeneratedAppGlideModuleImpl(Context context) {
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        // This constructor reference must take the parameters of RequestManagerFactory.build, so a
        // change to AppRequestManager's constructor breaks it.
        return AppRequestManager::new;
    }
}
