/** Stand-in for ChatKit's image loader hook (the real library is an AAR needing the Android build):
 *  the app says how an image URL gets into an ImageView. */
package com.stfalcon.chatkit.commons;

import android.widget.ImageView;

public interface ImageLoader {
    void loadImage(ImageView imageView, String url, Object payload);
}
