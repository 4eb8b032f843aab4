/*
 * Launcher of the example host: sets a bare FrameLayout as its content, adds the SDK's bot grid
 * fragment to it, and on a fresh start opens the SDK's loading screen.
 */
package com.pridatec.example;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.pridatec.android.sdk.BaseActivity;
import com.pridatec.android.sdk.activities.LoadingActivity;
import com.pridatec.android.sdk.fragments.MyBotGridFragment;

/**
 * The example host app's launcher: opens the SDK's loading screen and shows the SDK's bot grid.
 */
public class HostActivity extends BaseActivity {

    /**
     * Fixed view id given to the container so the fragment transaction can target it.
     */
    private static final int CONTAINER_ID = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(CONTAINER_ID);
        setContentView(container);
        // Only on a fresh start: after recreation the fragment manager restores the grid itself,
        // and the loading screen is not opened again.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(CONTAINER_ID, new MyBotGridFragment()).commitNow();
            startActivity(new Intent(this, LoadingActivity.class));
        }
    }
}
