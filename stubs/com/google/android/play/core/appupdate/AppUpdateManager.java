/** Stand-in for Play in-app updates' AppUpdateManager (not served as a jar): there is no store to update
 *  from, so it answers "no update available" and never starts an update flow. */
package com.google.android.play.core.appupdate;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.install.model.UpdateAvailability;

public class AppUpdateManager {

    AppUpdateManager() {
    }

    /** A complete task whose info says UPDATE_NOT_AVAILABLE (listeners are posted to the main looper). */
    public Task<AppUpdateInfo> getAppUpdateInfo() {
        return new Task<>(new AppUpdateInfo(UpdateAvailability.UPDATE_NOT_AVAILABLE));
    }

    /** Starts nothing (no update is ever available here) and returns false. */
    public boolean startUpdateFlowForResult(AppUpdateInfo appUpdateInfo, int appUpdateType,
                                            Activity activity, int requestCode) {
        return false;
    }
}
