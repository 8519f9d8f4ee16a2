/*
 * Routes Glide's URL image loads through a shared OkHttp client, replacing Glide's default network
 * loader for GlideUrl to InputStream.
 */
package com.dorsazo.browse;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Keep;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;
import com.dorsazo.net.NetCore;

import okhttp3.OkHttpClient;

import java.io.InputStream;

/**
 * 自定义 Glide 模块：使用带超时配置的 OkHttp 客户端加载网络图片
 */
@Keep
public class CustomGlideModule extends AppGlideModule {
    /**
     * 注册组件
     */
    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {

        // 使用 NetCore 模块提供的 OkHttp 客户端
        OkHttpClient okHttpClient = NetCore.getInstance().getHttpClient(10 * 1000L);
        // The factory wraps the client obtained with a 10 * 1000 argument, and the replace call
        // below swaps out the default loaders for that model.
        OkHttpUrlLoader.Factory modelLoaderFactory =
                new OkHttpUrlLoader.Factory(okHttpClient);

        // 替换所有Glide底层默认的处理网络请求的组件
        registry.replace(GlideUrl.class, InputStream.class, modelLoaderFactory);

        Log.e("ddd", "registerComponents2222");
    }
}
