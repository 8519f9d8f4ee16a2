/*
 * Glide request manager whose as() builds AppRequestBuilder instances and whose stored default
 * options are kept as AppRequestOptions. asBitmap, asDrawable and load(String) reach the builder
 * through Glide's own code, which goes through as(), so their casts hold.
 */
package com.dorsazo.browse;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

public class AppRequestManager extends RequestManager {
    
    public AppRequestManager(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    public <ResourceType> AppRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        // Creates a new builder on each call, bound to this manager. Nothing is shared between the
        // builders it returns.
        return new AppRequestBuilder<>(glide, this, resourceClass, context);
    }

    @Override
    public AppRequestBuilder<Bitmap> asBitmap() {
        return (AppRequestBuilder<Bitmap>) super.asBitmap();
    }

    @Override
    public AppRequestBuilder<Drawable> asDrawable() {
        return (AppRequestBuilder<Drawable>) super.asDrawable();
    }

    @Override
    public AppRequestBuilder<Drawable> load(String string) {
        return (AppRequestBuilder<Drawable>) super.load(string);
    }

    @Override
    protected void setRequestOptions(RequestOptions requestOptions) {
        // Stored options are always the app's own options type
        if (!(requestOptions instanceof AppRequestOptions)) {
            // apply copies the settings the given options have set into a fresh AppRequestOptions,
            // so a plain RequestOptions is converted before it is stored.
            requestOptions = new AppRequestOptions().apply(requestOptions);
        }
        super.setRequestOptions(requestOptions);
    }
}
