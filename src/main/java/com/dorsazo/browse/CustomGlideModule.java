package com.dorsazo.browse;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Keep;

import com.bumptech.glide.h;
import com.bumptech.glide.load.p.g_2;
import com.dorsazo.net.NetCore;

import f.v;

import java.io.InputStream;

/**
 * 自定义 Glide 模块：使用带超时配置的 OkHttp 客户端加载网络图片
 */
@Keep
public class CustomGlideModule extends com.bumptech.glide.n.a_2 {
    /**
     * 注册组件
     */
    @Override
    public void registerComponents(Context context, com.bumptech.glide.c_2 glide, h registry) {

        // 使用 NetCore 模块提供的 OkHttp 客户端
        v okHttpClient = NetCore.getInstance().getHttpClient(10 * 1000L);
        // 10 * 1000L is 10 000, which the class comment reads as a timeout in milliseconds. Every
        // Glide network load goes through this client.
        com.bumptech.glide.integration.okhttp3.c_2.a_2 modelLoaderFactory =
                new com.bumptech.glide.integration.okhttp3.c_2.a_2(okHttpClient);

        // 替换所有Glide底层默认的处理网络请求的组件
        glide.j().r(g_2.class, InputStream.class, modelLoaderFactory);

        Log.e("ddd", "registerComponents2222");
    }
}
