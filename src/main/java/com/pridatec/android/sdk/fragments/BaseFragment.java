/*
 * Gives every SDK fragment a BotService created in onCreate from the shared Retrofit instance.
 * Subclasses must call super.onCreate before using botService, which is null until then.
 */
package com.pridatec.android.sdk.fragments;

import android.app.Fragment;
import android.os.Bundle;

import com.pridatec.android.sdk.network.BotService;
import com.pridatec.android.sdk.network.RetrofitInstance;

/**
 * Base for the SDK's fragments: gives them the bot service.
 */
public class BaseFragment extends Fragment {

    public BotService botService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        botService = RetrofitInstance.getRetrofitInstance().create(BotService.class);
    }
}
