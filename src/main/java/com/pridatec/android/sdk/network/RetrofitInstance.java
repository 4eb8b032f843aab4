package com.pridatec.android.sdk.network;

import com.pridatec.android.sdk.Pridatec;

import fd.a_2;

import gd.k_2;

import retrofit2.Retrofit;

public class RetrofitInstance {
    private static Retrofit retrofit;

    /**
     * Built once on first call and reused after that. The base URL ends in a slash so that
     * relative paths in BotService resolve under v1.
     */
    public static Retrofit getRetrofitInstance() {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .g(Pridatec.getOkHttpClient())
                    .baseUrl("https://ganglia.pridatec.com/v1/")
                    .a(k_2.f())
                    .a(a_2.f())
                    .build();
        }
        return retrofit;
    }

}
