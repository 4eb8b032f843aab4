package com.pridatec.android.sdk.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

/**
 * The SDK's entry to image loading.
 */
public final class GlideApp {

    public static RequestManager with(Context context) {
        return Glide.with(context);
    }
}
