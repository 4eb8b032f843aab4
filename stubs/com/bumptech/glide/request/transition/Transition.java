/** Stand-in for Glide's Transition (the real library is an AAR needing the Android build): no transitions are run. */
package com.bumptech.glide.request.transition;

public interface Transition<R> {
}
