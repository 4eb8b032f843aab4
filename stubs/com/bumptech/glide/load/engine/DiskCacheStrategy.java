/** Stand-in for Glide's DiskCacheStrategy (the real library is an AAR needing the Android build): named
 *  constants only; the stand-in RequestBuilder keeps no cache. */
package com.bumptech.glide.load.engine;

public final class DiskCacheStrategy {

    public static final DiskCacheStrategy ALL = new DiskCacheStrategy();
    public static final DiskCacheStrategy NONE = new DiskCacheStrategy();

    private DiskCacheStrategy() {
    }
}
