/*
 * Lazily builds one Retrofit client that the whole SDK reuses, on Pridatec's OkHttp client and the
 * build-time API base URL, and caches it in a static field.
 */
package com.pridatec.android.sdk.network;

import com.pridatec.android.sdk.BuildConfig;
import com.pridatec.android.sdk.Pridatec;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class RetrofitInstance {
    private static Retrofit retrofit;

    public static Retrofit getRetrofitInstance() {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .client(Pridatec.getOkHttpClient())
                    .baseUrl(BuildConfig.API_BASE_URL)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }

}
