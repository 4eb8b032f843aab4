/** Stand-in for Glide's RequestManager (the real library is an AAR needing the Android build): starts bitmap requests. */
package com.bumptech.glide;

import android.graphics.Bitmap;

public class RequestManager {

    RequestManager() {
    }

    public RequestBuilder<Bitmap> asBitmap() {
        return new RequestBuilder<>(Bitmap.class);
    }
}
