/** Stand-in for Glide's entry point (the real library is an AAR needing the Android build): hands out a
 *  RequestManager whose requests really download and decode a bitmap (no caching). */
package com.bumptech.glide;

import android.content.Context;

public final class Glide {

    private Glide() {
    }

    public static RequestManager with(Context context) {
        return new RequestManager();
    }
}
