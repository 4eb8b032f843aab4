package com.pridatec.android.sdk.callbacks;

import retrofit2.Call;
import retrofit2.Callback;

/**
 * A retrofit Callback that sends a failed call again, up to TOTAL_RETRIES times. A subclass that
 * overrides onFailure handles the failure itself.
 */
public abstract class CallbackWithRetry<T> implements Callback<T> {

    private static final int TOTAL_RETRIES = 3;

    private int retryCount = 0;

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        if (retryCount++ < TOTAL_RETRIES) {
            call.clone().enqueue(this);
        }
    }
}
