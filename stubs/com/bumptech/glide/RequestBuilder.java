/** Stand-in for Glide's RequestBuilder (the real library is an AAR needing the Android build): into()
 *  downloads the URL on a background thread, decodes it with BitmapFactory and reports to the target on
 *  the main looper. There is no cache, so the disk cache strategy is accepted and not used. */
package com.bumptech.glide;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class RequestBuilder<T> {

    private static final String TAG = "Glide";

    private final Class<T> resourceClass;
    private String url;
    private int timeoutMs = 10000;

    RequestBuilder(Class<T> resourceClass) {
        this.resourceClass = resourceClass;
    }

    public RequestBuilder<T> load(String url) {
        this.url = url;
        return this;
    }

    /** Connect and read timeout in milliseconds. */
    public RequestBuilder<T> timeout(int timeoutMs) {
        this.timeoutMs = timeoutMs;
        return this;
    }

    public RequestBuilder<T> diskCacheStrategy(DiskCacheStrategy strategy) {
        return this;
    }

    /** Loads on a new background thread; onResourceReady or onLoadFailed(null) is then posted to the main looper. */
    public CustomTarget<T> into(final CustomTarget<T> target) {
        final String source = url;
        final int timeout = timeoutMs;
        Thread thread = new Thread(() -> {
            final T resource = resourceClass.cast(download(source, timeout));
            new Handler(Looper.getMainLooper()).post(() -> {
                if (resource != null) {
                    target.onResourceReady(resource, null);
                } else {
                    target.onLoadFailed(null);
                }
            });
        }, "Glide-load");
        thread.setDaemon(true);
        thread.start();
        return target;
    }

    private static Bitmap download(String source, int timeout) {
        if (source == null || source.isEmpty()) {
            return null;
        }
        URLConnection connection = null;
        try {
            connection = new URL(source).openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            if (connection instanceof HttpURLConnection) {
                int code = ((HttpURLConnection) connection).getResponseCode();
                if (code < 200 || code >= 300) {
                    Log.w(TAG, "loading " + source + " failed with HTTP " + code);
                    return null;
                }
            }
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            Log.w(TAG, "loading " + source + " failed: " + e);
            return null;
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }
}
