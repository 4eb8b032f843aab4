/*
 * Serves as the base screen for the SDK. It wires SDK, sync and ad-SDK events into the UI and
 * manages banner, interstitial and rewarded ads, billing, language choice and outgoing messages.
 * onCreate registers the init receivers, loads bot info for SingleBotActivity, checks Play
 * Services and may prompt for auto start. onStart makes sure the SDK is initializing and registers
 * the sync and message receivers that onStop removes, and onResume triggers a sync, logs an
 * impression over Retrofit and requests a banner. The activity registers itself as its own
 * EventListener, so sync start and end drive the progress bar and load the interstitial that
 * showInterstitial later shows before going back. UI work from receivers, background sends and
 * callbacks is posted through a main-looper Handler, and the interstitial is held in a static
 * field shared by every instance.
 */
package com.pridatec.android.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.greedygame.core.GreedyGameAds;
import com.greedygame.core.adview.general.GGAdview;
import com.greedygame.core.models.general.AdErrors;
import com.greedygame.core.rewarded_ad.general.GGRewardedAd;
import com.pridatec.android.sdk.activities.LoadingActivity;
import com.pridatec.android.sdk.activities.SingleBotActivity;
import com.pridatec.android.sdk.helpers.AdUtils;
import com.pridatec.android.sdk.helpers.FirebaseAnalyticsHelper;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.helpers.NetworkCheckHelper;
import com.pridatec.android.sdk.listeners.EventListener;
import com.pridatec.android.sdk.models.Bot;
import com.pridatec.android.sdk.network.BotService;
import com.pridatec.android.sdk.services.PridatecSendService;
import com.thefinestartist.finestwebview.FinestWebViewActivity;

import permissions.PermissionHelper;

import executors.AppExecutors;

import billing.SkuDetailsListener;

import bannerads.AdLoadCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import languagelisteners.PickerListener;

import languagemodels.LanguageGroup;
import languagemodels.LanguageItem;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.dizitart.no2.objects.filters.ObjectFilters;
import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;
import org.joda.time.base.AbstractInstant;
import org.json.JSONObject;

import rewardedads.RewardedAdListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import tk.jamun.ui.language.views.PickerLanguageBottom;

/**
 * Subclasses inherit the whole lifecycle wiring. Because onCreate registers the activity as its
 * own EventListener, the receivers call back into onInitialized, onSyncStart and onSyncEnd here
 * unless a subclass overrides them or installs another listener.
 */
public class BaseActivity extends AppCompatActivity implements EventListener {

    /**
     * sendOutgoing rejects a send unless the last sent time lies more than this many seconds in
     * the past. Example: last send at t=10.5s and now t=11.2s give a cutoff of 10.2s; 10.5 is not
     * before it, so the user gets a toast and the call returns false.
     */
    private static final int MINIMAL_SENT_INTERVAL_SEC = 1;
    private static final String TAG = "BaseActivity";
    /**
     * onActivityResult only reacts to this request code, and then only by logging a cancelled
     * result.
     */
    private static final int UPDATE_RESULT_CODE = 1002;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Static, so an interstitial loaded while one screen is open can be shown from another.
     * mAdLoadCallback sets it, and mFullScreenContentCallback clears it after dismissal.
     * loadInterstitial loads nothing while it is non-null.
     */
    public static InterstitialAd mInterstitialAd;
    /** The one thread that runs the Retrofit callbacks of every BaseActivity. */
    private static final Executor CALLBACK_EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Created on the first requestRewardedAd call, reused by later calls and destroyed in
     * onDestroy.
     */
    private GGRewardedAd mAd;
    /**
     * Bound to the main looper in onCreate. Receivers, the background send path, the language
     * picker and ad-state changes post their UI work through it, so anything that runs before
     * onCreate finds it null.
     */
    private Handler mHandler;

    /**
     * Built lazily in onResume from retrofit and kept for the life of the activity; it is null
     * until the first onResume.
     */
    public BotService botService;
    /**
     * bot, botToken and _botName are filled by preloadBotInfo only for SingleBotActivity.
     * sendOutgoing refuses to send while bot or botToken is null.
     */
    public Bot bot;
    public String botToken;
    public String _botName;
    public Retrofit retrofit;
    /**
     * Looked up in setupGreedyGame when still null, and set back to null in onDestroy.
     */
    public GGAdview adView;
    /**
     * Hidden by setupGreedyGame when there is no ad view, ads are disabled or the user is premium.
     */
    public ViewGroup parentAdLayout;
    public LinearProgressIndicator progressIndicator;

    /**
     * Read from the app manifest meta-data in preloadBotInfo. While false, an empty botToken falls
     * back to the token in the manifest.
     */
    public boolean multi = false;
    public boolean bound;
    public Messenger mService = null;
    private boolean hasPlayServices = true;

    /**
     * Also serves as the guard that a banner request was made. requestBannerAd only loads while it
     * is null, and only onDestroy sets it back to null, so each activity instance loads at most
     * one banner through requestBannerAd.
     */
    public AdLoadCallback adLoadCallback;

    /**
     * Set to this activity in onCreate and cleared in onDestroy. The receivers forward init and
     * sync events to whatever listener is set here, and skip forwarding when it is null.
     */
    public EventListener eventListener;

    /**
     * isGooglePlayServicesAvailable returns ConnectionResult.SUCCESS, which is 0, when Play
     * Services is usable. Any other status, such as missing, disabled or needing an update, gives
     * false.
     */
    public static boolean checkPlayServices(Activity activityReference) {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activityReference);
        return resultCode == 0;
    }

    /**
     * Shows the dialog only on devices where auto start settings exist. Only the Open button sets
     * the shown flag; Deny only sends an analytics event. So after a Deny, the dialog appears
     * again the next time any BaseActivity is created.
     */
    private void promptAutoStart() {
        if(PermissionHelper.Checker.isAutoStartAvailable(this, true)){
            if(!Pridatec.showedAutoStartPrompt()) {

                Bundle params = new Bundle();
                params.putString("brand", Build.BRAND);
                params.putString("device", Build.DEVICE);
                FirebaseAnalyticsHelper.getInstance(this).sendEvent("app_permissions_prompt", params);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle("Enable Auto Start")
                        .setMessage("Please enable \"Auto Start\" + \"Turn off Battery Optimizations\" in settings for smoother alerts experience");
                builder.setPositiveButton("Open", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // The flag is set before opening settings. If openAutoStartSettings
                            // throws, the prompt still counts as shown and does not reappear.
                            Pridatec.setAutoStartPrompt(true);
                            boolean granted = PermissionHelper.Checker.openAutoStartSettings(BaseActivity.this, true);

                            Bundle params = new Bundle();
                            params.putBoolean("success", granted);
                            FirebaseAnalyticsHelper.getInstance(BaseActivity.this).sendEvent("app_permissions_open", params);

                        } catch (Exception e) {
                            LogUtils.e(BaseActivity.this, TAG, e.getMessage(), "app_permissions_error");
                        }
                    }
                });
                builder.setNegativeButton("Deny", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FirebaseAnalyticsHelper.getInstance(BaseActivity.this).sendEvent("app_permissions_denied");
                    }
                });
                // Nothing here limits the dialog to one per session. Each onCreate on a supported
                // device shows it again until Open has been tapped once.
                builder.show();


            } else {
                LogUtils.d(TAG, "skipping permissions check - denied");
            }
        } else {
            LogUtils.d(TAG, "skipping non supported device: " + Build.DEVICE);
        }
    }

    /**
     * B R O A D C A S T   R E C E I V E R S
     **/
    public final BroadcastReceiver mInitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            boolean status = false;
            try {
                status = intent.getBooleanExtra("status", false);
                String message = intent.getStringExtra("message");
                LogUtils.d(TAG, "pridatec_sdk_initialized received - intent: " + intent.toString());

                // A failed init is reported to analytics with the broadcast message. The
                // connection toast appears only when the SDK also reports no network.
                if (!status) {
                    Bundle params = new Bundle();
                    params.putString("message", message);
                    FirebaseAnalyticsHelper.getInstance(BaseActivity.this).sendEvent("sdk_initialized_false", params);

                    if (!Pridatec.isConnected()) {
                        mHandler.post(() ->
                                Toast.makeText(BaseActivity.this,
                                        "Please check your internet connection and try again...",
                                        Toast.LENGTH_SHORT).show());
                    }
                }

            } catch (Exception e) {
                LogUtils.e(BaseActivity.this, TAG, e.getMessage(), "error_in_sdk_initialize");
            } finally {
                if (eventListener != null) {
                    eventListener.onInitialized(status);
                }
            }
        }
    };

    /**
     * Registered in onStart and removed in onStop, so sync progress is only shown while the
     * activity is visible.
     */
    private final BroadcastReceiver mSyncStartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.d(TAG, "sync started event - received - " + intent);

            if(eventListener != null) {
                eventListener.onSyncStart(context, intent);
            }
        }
    };

    private boolean mColombiaInitialized = false;

    /**
     * Retries the banner request once the "colombia.initialized" broadcast arrives.
     * requestBannerAd still loads nothing unless GreedyGameAds reports its SDK as initialized.
     */
    private final BroadcastReceiver mColombiaInitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.d(TAG, "colombia initialized - received - " + intent);
            mColombiaInitialized = true;
            requestBannerAd(false);
        }
    };

    /**
     * Pairs with the else branch of requestBannerAd: that branch starts GreedyGame init, and this
     * receiver repeats the request when "gg.initialized" is broadcast.
     */
    private final BroadcastReceiver mGGInitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.d(TAG, "gg initialized - received - " + intent);
            requestBannerAd(false);
        }
    };

    /**
     * A missing "number_of_messages_synced" extra leaves the count at 0, the same value as the
     * getIntExtra default. Like the sync start receiver, it only lives between onStart and onStop.
     */
    private BroadcastReceiver mSyncFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.d(TAG, "sync finished event - received - " + intent);
            int numberOfMessages = 0;

            if(intent.hasExtra("number_of_messages_synced")) {
                numberOfMessages = intent.getIntExtra("number_of_messages_synced", 0);
            }
            if(eventListener != null) {
                eventListener.onSyncEnd(intent, numberOfMessages);
            } else {
                LogUtils.d(TAG, "skipping event listener for intent: " + intent);
            }
        }
    };

    /**
     * AdMob banner listener: a load failure or success goes to setAdShowingState, and the other
     * callbacks do nothing.
     */
    public AdListener bannerAdListener = new AdListener() {

        @Override
        public void onAdClicked() {
            // Code to be executed when the user clicks on an ad.
        }

        @Override
        public void onAdClosed() {
            // Code to be executed when the user is about to return
            // to the app after tapping on an ad.
        }

        @Override
        public void onAdFailedToLoad(LoadAdError adError) {
            LogUtils.d(TAG, "ad load error: " + adError.toString());
            setAdShowingState(false);
        }

        @Override
        public void onAdLoaded() {
            LogUtils.d(TAG, "ad loaded");
            setAdShowingState(true);
        }

        @Override
        public void onAdOpened() {
            // Code to be executed when an ad opens an overlay that
            // covers the screen.

        }
    };

    /** O T H E R    M E T H O D S **/

    private void preloadBotInfo(Bundle instanceBundle) {
        // Fills bot, botToken and _botName in this order: saved-state "bot", then the intent's
        // "bot", then the intent's "botToken" and "name" strings only where still empty, then the
        // manifest token when multi is false, and last the local repository by token and then by
        // name. Example: an intent with only "name" and multi set in the manifest leaves botToken
        // empty, so the bot is looked up by name. An exception logs and leaves whatever was filled
        // so far.
        try {
            LogUtils.d(TAG, "initializing repos");

            if (instanceBundle != null) {
                // loading from instance saved
                if (instanceBundle.containsKey("bot")) {
                    LogUtils.d(TAG, "trying to load bot from instance state");
                    // The saved instance state wins over the intent, so a recreated activity keeps
                    // the bot it had.
                    this.bot = (Bot) instanceBundle.get("bot");
                    this.botToken = bot.getToken();
                    this._botName = bot.getName();
                }
            }

            if(bot == null) {
                if (getIntent() != null && getIntent().hasExtra("bot")) {
                    this.bot = (Bot) getIntent().getExtras().get("bot");
                    this.botToken = bot.getToken();
                    this._botName = bot.getName();
                    LogUtils.d(TAG, "trying to load bot from intent");
                }
            }

            // Only fills an empty token, so a token taken from a Bot object is never overwritten
            // by the plain extra.
            if (StringUtils.isEmpty(botToken) && (getIntent() != null && getIntent().hasExtra("botToken"))) {
                this.botToken = getIntent().getExtras().getString("botToken");
                LogUtils.d(TAG, "populated bot token via intent");
            }
            if (StringUtils.isEmpty(_botName) && (getIntent() != null && getIntent().hasExtra("name"))) {
                LogUtils.d(TAG, "trying to load bot name from intent");
                this._botName = getIntent().getExtras().getString("name");
            }

            try {
                ApplicationInfo ai = getApplication().getPackageManager()
                        .getApplicationInfo(getApplication().getPackageName(), PackageManager.GET_META_DATA);
                Bundle bundle = ai.metaData;
                // Bundle.getBoolean returns false for a missing key. If the app has no meta-data
                // at all, bundle is null, the inner catch swallows the error, multi stays false
                // and no manifest token is read.
                this.multi = bundle.getBoolean("com.pridatec.android.sdk.multi");

                if (!multi) {
                    // this is false / undefined if multi have not been set
                    if (StringUtils.isEmpty(this.botToken)) {
                        // in that case read from meta-data
                        this.botToken = bundle.getString("com.pridatec.android.sdk.token");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // fallback to local db
            if (bot == null) {
                if (!StringUtils.isEmpty(botToken)) {
                    LogUtils.d(TAG, "trying to load bot from local db via token");
                    // firstOrDefault yields null when no stored bot matches, which is what lets
                    // the name lookup below run.
                    this.bot = Pridatec.getBotRepository(this).find(ObjectFilters.eq("token", this.botToken)).firstOrDefault();
                }
                // The name lookup runs only when the token lookup found nothing or there was no
                // token.
                if (bot == null && !StringUtils.isEmpty(_botName)) {
                    LogUtils.d(TAG, "trying to load bot from local db via name");
                    this.bot = Pridatec.getBotRepository(this).find(ObjectFilters.eq("name", this._botName)).firstOrDefault();
                }
            }

            if (bot != null) {
                LogUtils.d(TAG, "bot loaded");
            }
        } catch (Exception e) {
            LogUtils.e(this, TAG, e.getMessage(), "error_loading_bot_info");
        }
    }

    public BotService getBotService() {
        return botService;
    }


    /** O V E R R I D E S **/

    @Override
    public void onCreate(Bundle instanceBundle) {
        // super.onCreate runs first. The handler is created before any receiver is registered,
        // because the init receiver posts through it. The findViewById calls only find views if
        // the layout was set before this method runs; otherwise the fields stay null and later
        // code skips them, and setupGreedyGame retries the ad view lookup in onStart.
        try {
            super.onCreate(instanceBundle);

            // onResume repeats this mark. showInterstitial and requestBannerAd check the flag
            // before showing or loading ads.
            Pridatec.activityInitialized(BaseActivity.this);

            LogUtils.d(TAG, "adding an event listener for " + this);
            setEventListener(this);

            // Init on the main thread
            this.mHandler = new Handler(Looper.getMainLooper());

            LogUtils.d(TAG, "registering receiver(s) onCreate for " + this);
            // These three receivers stay registered from create to destroy, unlike the sync and
            // message receivers, which only live between onStart and onStop.
            LocalBroadcastManager.getInstance(this).registerReceiver(mInitReceiver, new IntentFilter("pridatec.sdk.initialization.finished"));
            LocalBroadcastManager.getInstance(this).registerReceiver(mColombiaInitReceiver, new IntentFilter("colombia.initialized"));
            LocalBroadcastManager.getInstance(this).registerReceiver(mGGInitReceiver, new IntentFilter("gg.initialized"));

            try {
                parentAdLayout = findViewById(R.id.parent_ad_layout);
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.e(this, TAG, "error initializing ads, message: " + e.getMessage(), "skip_init_colombia_premium");
            }

            // Only SingleBotActivity preloads a bot. On other screens bot stays null, so
            // sendOutgoing refuses to send from them.
            if(this instanceof SingleBotActivity) {
                preloadBotInfo(instanceBundle);
            } else {
                LogUtils.d(TAG, "skipping bot pre-load");
            }
            progressIndicator = findViewById(R.id.linear_progress_indicator);

            try {
                // The result is cached in Pridatec. Once it is true it is never checked again,
                // while a false result is checked again on each onCreate.
                if(!Pridatec.isGooglePlayEnabled()) {
                    LogUtils.d(TAG, "google play not enabled, checking status");
                    Pridatec.setPlayServices(checkPlayServices(this));
                } else {
                    LogUtils.d(TAG, "google play is already enabled");
                }
            } catch (Exception e) {
                try {
                    LogUtils.e(this, TAG, "error in checking play services, message: " + e.getMessage(), "error_in_play_services");
                } catch (Exception logFailure) {
                    LogUtils.e(this, TAG, logFailure.getMessage(), "error_in_on_create");
                }
            }
            promptAutoStart();
        } catch (Exception e) {
            // The whole setup is wrapped, so any failure, even in super.onCreate or the dialog, is
            // only logged and the activity continues half set up.
            LogUtils.e(this, TAG, "error in initializing base activity - " + e.getMessage(), "error_in_init");
        }
    }

    @Override
    public void onStart() {
        // Starts SDK init only when it is neither done nor already running, so two screens
        // starting at the same time do not both start it. super.onStart is called after this block
        // even when it throws.
        try {
            if(!Pridatec.isInitialized()) {
                if(!Pridatec.isInitializing()) {
                    // initialize incase not done already
                    Pridatec.initAsync(this);
                    FirebaseAnalyticsHelper.getInstance(this).sendEvent("init_on_false_start");
                }
            }
            // Resolves and shows or hides the ad view before onResume posts the banner request
            // that needs it.
            setupGreedyGame();

            LogUtils.d(TAG, "registering receiver(s) onStart for " + this);
            // These three registrations are undone in onStop. onStart runs before onResume, so the
            // receivers are in place before onResume triggers a sync.
            LocalBroadcastManager.getInstance(this).registerReceiver(mSyncStartReceiver, new IntentFilter("message.sync"));
            LocalBroadcastManager.getInstance(this).registerReceiver(mSyncFinishedReceiver, new IntentFilter("message.sync.finished"));
            LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("com.pridatec.message.received"));

        } catch (Exception e) {
            LogUtils.e(this, TAG, e.getMessage(), "error_in_start");
        }
        super.onStart();
    }

    @Override
    public void onStop() {
    	// Removes only the receivers added in onStart; the init and ad receivers stay until
    	// onDestroy.
    	LogUtils.d(TAG, "unregistering on stop receiver(s) for " + this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mSyncStartReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mSyncFinishedReceiver);
        super.onStop();
    }

    @Override
    public void onInitialized(boolean status) {
        LogUtils.d(TAG, "super class - initialized received, status: " + status);
    }

    /**
     *  I N T E R S T I T I A L S
      */

    public final DialogInterface.OnClickListener launchBillingListener = new DialogInterface.OnClickListener() {
        @Override public void onClick(DialogInterface dialogInterface, int i) {
            LogUtils.d(TAG, "clicked for premium update");
            launchBillingFlow();
        }
    };

    /**
     * Goes straight to AppCompatActivity's back handling. This skips the override at the end of
     * this class, so finishAfterTransition is not called on this path.
     */
    public final DialogInterface.OnClickListener continueListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            LogUtils.d(TAG, "clicked back");
            BaseActivity.super.onBackPressed();
        }
    };

    /**
     * Only logs. The dialog closes and the activity stays where it is.
     */
    public final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            LogUtils.d(TAG, "clicked cancel");
        }
    };

    // resets the interstitial once it has been dismissed
    public final FullScreenContentCallback mFullScreenContentCallback = new FullScreenContentCallback() {
        @Override
        public void onAdDismissedFullScreenContent() {
            // Called when fullscreen content is dismissed.
            LogUtils.d(TAG, "The ad was dismissed.");
            if(mInterstitialAd != null) {
                Pridatec.setLastAdRequestDate(new DateTime(), mInterstitialAd.getAdUnitId());
                mInterstitialAd.setFullScreenContentCallback(null);
                mInterstitialAd = null;
                LogUtils.d(TAG, "resetting interstitial, as the ad was already shown");
            }
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            // Called when fullscreen content failed to show.
            LogUtils.d(TAG, "The ad failed to show.");
        }

        @Override
        public void onAdShowedFullScreenContent() {
            // Called when fullscreen content is shown.
            try {
                if (BaseActivity.mInterstitialAd != null) {
                    LogUtils.d(TAG, "showing interstitial ad with id: " +
                            BaseActivity.mInterstitialAd.getAdUnitId());
                } else {
                    LogUtils.w(TAG, "invalid condition for interstitial, The ad wasn't loaded to be shown.");
                }

            } catch (Exception e) {
                LogUtils.w(TAG, "error while showing interstitial ad");
            }
        }
    };

    /**
     * On success it stores the ad in the shared static field. On failure the field stays null, so
     * the next onSyncEnd tries to load again.
     */
    public final InterstitialAdLoadCallback mAdLoadCallback = new InterstitialAdLoadCallback() {

        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            // Handle the error
            LogUtils.w(TAG, "Interstitial - onAdFailed");
            LogUtils.w(TAG, loadAdError.getMessage());
        }

        @Override
        public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
            mInterstitialAd = interstitialAd;
            LogUtils.d(TAG, "Interstitial - Loaded / Reset");
        }
    };

    /**
     * Set on the first showLangPicker call and not reset anywhere here, so later calls show the
     * picker only when force is true.
     */
    public boolean langPickerShown = false;
    /**
     * With billing enabled, the dialog offers Upgrade, which starts billing, Continue, which goes
     * back, and Cancel, which stays. Without billing, Continue is the positive button. A null or
     * empty text is replaced by the upgrade or exit string that matches the billing state.
     */
    private void showDialog(String safetyComplianceText) {

        MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(BaseActivity.this);
        String defaultText;
        if(Pridatec.isBillingEnabled()) {
            defaultText = getApplication().getString(R.string.upgrade_string);
        } else {
            defaultText = getApplication().getString(R.string.exit_string);
        }
        if(safetyComplianceText == null || safetyComplianceText.isEmpty()) {
            safetyComplianceText = defaultText;
        }

        alertDialogBuilder.setMessage(safetyComplianceText);
        if(Pridatec.isBillingEnabled()) {
            alertDialogBuilder.setPositiveButton(R.string.upgrade_subscription, launchBillingListener);
            alertDialogBuilder.setNeutralButton("Continue", continueListener);
        } else {
            alertDialogBuilder.setPositiveButton("Continue", continueListener);
        }
        alertDialogBuilder.setNegativeButton("Cancel", cancelListener);
        alertDialogBuilder.show();
    }

    /**
     * Runs only on a non-rooted device with billing and Play Services enabled. It queries the one
     * subscription SKU named in resources and launches the flow for the first result. The activity
     * is held through a WeakReference, so the async reply does not keep it alive and get() can
     * return null by the time the reply arrives.
     */
    public void launchBillingFlow() {
        try {
            if(!Pridatec.isRooted() && Pridatec.isBillingEnabled() && Pridatec.isGooglePlayEnabled()) {
                FirebaseAnalyticsHelper.getInstance(this).sendEvent("init_billing_flow", null);
                List<String> skuList = new ArrayList<>();
                skuList.add(getApplicationContext().getString(R.string.sub_sku_string));
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);

                WeakReference<Activity> activityRef = new WeakReference<>(this);

                BillingClient billingClient = Pridatec.getBillingClient();

                if(billingClient != null && billingClient.isReady()) {
                    billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsListener() {
                        @Override
                        public void onSkuDetailsResponse(@NonNull @NotNull BillingResult billingResult, List<SkuDetails> list) {

                            if (!billingResult.getDebugMessage().isEmpty()) {
                                LogUtils.d(TAG, "billing - debug message: " + billingResult.getDebugMessage());
                            } else {
                                LogUtils.d(TAG, "billing - sku response code: " + billingResult.getResponseCode());
                            }
                            SkuDetails selectedSku = null;

                            if (list != null && !list.isEmpty()) {
                                selectedSku = list.get(0);
                            }
                            if (selectedSku != null) {

                                BillingFlowParams params = BillingFlowParams.newBuilder()
                                        .setSkuDetails(selectedSku)
                                        .build();
                                // ITEM_ALREADY_OWNED is only logged. The "launched_billing_flow"
                                // event is sent whatever the response code.
                                int responseCode = billingClient.launchBillingFlow(activityRef.get(), params)
                                        .getResponseCode();

                                if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                                    LogUtils.d(TAG, "item already owned");
                                }

                                FirebaseAnalyticsHelper.getInstance(BaseActivity.this).sendEvent("launched_billing_flow", null);
                                LogUtils.d(TAG, "billing - response code: " + responseCode);
                            } else {
                                LogUtils.w(TAG, "billing error - no sku details found");
                            }
                        }
                    });
                } else {
                    // A missing or unready billing client only shows a toast; nothing retries the
                    // query.
                    LogUtils.e(this, TAG, "init issue", "error_in_init_billing");
                    Toast.makeText(this, "Oops, Billing is not available at the moment", Toast.LENGTH_SHORT).show();
                }
            } else {
                LogUtils.d(TAG, "billing is not enabled as it's a rooted device");
                FirebaseAnalyticsHelper.getInstance(this).sendEvent("error_billing_not_available", null);
            }


        } catch (Exception e) {
            LogUtils.e(this, TAG, e.getMessage(), "error_in_billing_flow");
            Toast.makeText(this, "Oops, Billing options are not enabled in your region", Toast.LENGTH_SHORT).show();
        }
    }

    public void showInterstitial(boolean onSkipActivity, boolean updateDialog, Bot bot) {
        LogUtils.d(TAG, "disabling interstitial");

    }

    /**
     * Each path that shows no ad calls the framework back action when onSkipActivity is true.
     * Examples: a premium user goes back at once; a loaded ad shown too recently by
     * AdUtils.shouldShowAd goes back; a qualifying ad with updateDialog false also goes back
     * without showing. Only updateDialog true shows the dialog and then the ad, and there the
     * dialog's Continue button performs the back.
     */
    public void showInterstitial(boolean onSkipActivity, boolean updateDialog, Bot bot, String safetyComplianceText) {

        try {
            if (Pridatec.isPremium(this)) {
                LogUtils.d(TAG, "ignoring ad request as it's from a premium user");
                if (onSkipActivity) {
                    super.onBackPressed();
                }
                return;
            }
            if (mInterstitialAd != null) {
                // The interval in minutes comes from the APP_OPEN_MIN_INTERVAL integer resource.
                int minutes = getApplicationContext().getResources().getInteger(R.integer.APP_OPEN_MIN_INTERVAL);
                if (!AdUtils.shouldShowAd(mInterstitialAd.getAdUnitId(), minutes)) {
                    if (onSkipActivity) {
                        super.onBackPressed();
                    }
                    LogUtils.d(TAG, "ignoring the ad request, as it's recently shown");
                    return;
                }

                LogUtils.d(TAG, "qualified interstitial show with id: " +
                        mInterstitialAd.getAdUnitId() + ", minIntervalMins: " + minutes);
                if (updateDialog) {
                    try {
                        // The dialog goes up before the ad. A failure to build it is swallowed, so
                        // the ad can still be shown.
                        showDialog(safetyComplianceText);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The callback is attached only once per ad object. Dismissal detaches it and
                    // clears the ad, so the next ad gets it again.
                    if (mInterstitialAd != null && mInterstitialAd.getFullScreenContentCallback() == null) {
                        LogUtils.d(TAG, "setting full screen interstitial callback for id: " +
                                BaseActivity.mInterstitialAd.getAdUnitId());
                        mInterstitialAd.setFullScreenContentCallback(mFullScreenContentCallback);
                    }


                    // The ad is shown only while the SDK counts an activity as initialized;
                    // otherwise the request is logged and dropped.
                    if (Pridatec.isActivityInitialized()) {
                        mInterstitialAd.show(BaseActivity.this);
                    } else {
                        LogUtils.d(TAG, "invalid attempt at showing an interstitial");
                    }
                } else {
                    if (onSkipActivity) {
                        super.onBackPressed();
                    }
                }
            } else {
                LogUtils.d(TAG,"ignoring as the ad hasn't been loaded yet");
                if (onSkipActivity) {
                    super.onBackPressed();
                }
            }
        } catch (Exception e) {
            // An exception anywhere still leads to the back action when onSkipActivity is true.
            LogUtils.d(TAG, e.getMessage());
            if (onSkipActivity) {
                super.onBackPressed();
            }
        }
    }
    /** A D   R E Q U E S T * */

    private void setAdNotShowingState() {
        // Posted to the main thread. It acts only on a visible, non-premium banner: INVISIBLE
        // keeps its layout space, and it slides by its own height up or down. requestBannerAd
        // calls this before loadAd, and setAdShowingState later animates the translation back to
        // 0. Premium users get GONE, which also frees the space.
        try{
            if(mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (adView != null && adView.getVisibility() == View.VISIBLE && !Pridatec.isPremium(BaseActivity.this)) {
                            adView.setVisibility(View.INVISIBLE);

                            // slide the hidden view out in a random direction
                            if (new Random().nextBoolean()) {
                                adView.animate().translationY(adView.getHeight())
                                        .setDuration(Pridatec.getSystemAnimationTime(BaseActivity.this)).start();
                            } else {
                                adView.animate().translationY(-adView.getHeight())
                                        .setDuration(Pridatec.getSystemAnimationTime(BaseActivity.this)).start();
                            }

                            LogUtils.d(TAG, "hiding ads view, non premium: " + !Pridatec.isPremium(BaseActivity.this));
                        }

                        // The premium check runs on its own, so a banner that is already hidden
                        // still gets collapsed to GONE.
                        if (Pridatec.isPremium(BaseActivity.this)) {
                            if (adView != null) {
                                LogUtils.d(TAG, "hiding ads view, premium: " + Pridatec.isPremium(BaseActivity.this));
                                adView.setVisibility(View.GONE);
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            LogUtils.e(this, TAG, e.getMessage(), "error_ad_not_showing_state");
        }
    }

    /**
     * Posted to the main thread. It shows the banner and animates its translation back to 0 from
     * the offset set by setAdNotShowingState, using the system animation time. For premium users,
     * or while adView is null, it only logs.
     */
    public void setAdShowingState(boolean status) {

        try{
            if(mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        LogUtils.d(TAG,"banner ad - refreshed, success: " + status);
                        if (adView != null && !Pridatec.isPremium(BaseActivity.this)) {
                            adView.setVisibility(View.VISIBLE);
                            adView.animate().translationY(0).setDuration(Pridatec.getSystemAnimationTime(BaseActivity.this)).start();
                        } else {
                            LogUtils.d(TAG,"ads not showing - premium: " + Pridatec.isPremium(BaseActivity.this));
                        }
                    }
                });
            }
        } catch (Exception e) {
            LogUtils.e(this, TAG, e.getMessage(), "error_ad_showing_state");
        }
    }


    /**
     * A load needs an ad view with a non-empty unit id, no earlier request on this instance, ads
     * enabled, a non-premium user and no send in progress, plus an initialized activity and
     * GreedyGame SDK. forceLoad only appears in the log. Example: onResume posts
     * requestBannerAd(true) before the SDK is ready, so the else branch starts init, and the
     * "gg.initialized" broadcast then calls requestBannerAd(false), which loads.
     */
    public void requestBannerAd(boolean forceLoad) {
        try {
            boolean toLoad = (adView != null && !adView.getUnitId().isEmpty() && adLoadCallback == null)
                    && Pridatec.enabledAds(this) && !Pridatec.isPremium(this) && !Pridatec.isSending();
            if(toLoad && Pridatec.isActivityInitialized() && GreedyGameAds.isSdkInitialized()) {
                if(adLoadCallback == null) {
                    adLoadCallback = new AdLoadCallback() {
                        @Override
                        public void onAdLoaded() {
                            LogUtils.d("GGADS", "Ad Loaded");
                            try {
                                setAdShowingState(true);
                            } catch (Exception e) {
                                LogUtils.e(BaseActivity.this, TAG, e.getMessage(), "error_in_gg_ad_load");
                            }

                        }

                        @Override
                        public void onAdLoadFailed(AdErrors adErrors) {
                            LogUtils.e(BaseActivity.this, TAG, "Ad Load Failed " + adErrors, "gg_ads_load_failed");
                            setAdShowingState(false);
                        }

                        @Override
                        public void onUiiClosed() {
                            LogUtils.d("GGADS", "Uii closed");

                        }

                        @Override
                        public void onUiiOpened() {
                            LogUtils.d("GGADS", "Uii Opened");

                        }

                        @Override
                        public void onReadyForRefresh() {
                            LogUtils.d("GGADS", "Ad Ready for refresh");
                        }
                    };
                    String adUnitId = adView.getUnitId();
                    // setting once the request is made
                    Pridatec.setLastAdRequestDate(new DateTime(), adUnitId);
                    // The banner is hidden before the request, so the old content is not shown
                    // while the new ad loads.
                    setAdNotShowingState();
                    LogUtils.d(TAG, "qualified request for new banner ad with ad id -  " + adUnitId + ", force: " + forceLoad);
                    // The callback also marks this instance as having requested, so later calls
                    // take the "already loaded" route.
                    adView.loadAd(adLoadCallback);

                } else {
                    LogUtils.d(TAG, "already loaded skipping");
                }

            } else {
                // When GreedyGameAds.isSdkInitialized() is false and ads are enabled, this starts
                // initializeGreedyGameAds. The request is tried again by mGGInitReceiver when
                // "gg.initialized" arrives.
                if(adView != null && !GreedyGameAds.isSdkInitialized() && Pridatec.enabledAds(this)) {
                    Pridatec.initializeGreedyGameAds(this, true);
                }
                LogUtils.d(TAG, "ignoring banner ad request, condition: activity init: " + Pridatec.isActivityInitialized() + ", ggads initialized: " + GreedyGameAds.isSdkInitialized());
            }
        } catch (Exception e) {
            // Exceptions are only printed; the banner keeps whatever state it had.
            e.printStackTrace();
        }
    }


    /**
     * Runs on every onStart, so a change to premium or ad settings takes effect the next time the
     * activity starts. The ad view is looked up only while still null. With no view, ads disabled
     * or a premium user, the whole ad container is hidden; otherwise the view is made visible.
     */
    public void setupGreedyGame() {

        if (adView == null) {
            adView = findViewById(R.id.ad_view);
        }

        if (adView == null || !Pridatec.enabledAds(BaseActivity.this) || Pridatec.isPremium(BaseActivity.this)) {
            if (parentAdLayout != null) {
                LogUtils.d(TAG, "hiding banner ad layout");
                parentAdLayout.setVisibility(View.GONE);
            }
        } else {
            try{
                LogUtils.d(TAG, "setting up banner ad view");
                adView.setVisibility(View.VISIBLE);

            } catch (Exception e) {
                LogUtils.e(this, TAG, "error initiating ad view", "adview_setup_error");
            }
        }
    }

    /**
     * Runs on a background thread through sendSilentMessage, so its toasts go through mHandler. It
     * returns true only once the send has been handed to PridatecSendService. The rate limit, a
     * missing bot or token, a context that isn't a BaseActivity, or any throw all give false.
     */
    private boolean sendOutgoing(Intent intent, Context context) {
        // any other throwable is swallowed as well, the request then counts as not sent
        try {
            try {
                // A null last sent time means nothing has been sent yet, so the rate limit is
                // skipped.
                AbstractInstant lastSentDate = Pridatec.getLastSentDate();
                if (lastSentDate != null) {
                    boolean shouldSend = lastSentDate.isBefore(new DateTime().minusSeconds(MINIMAL_SENT_INTERVAL_SEC));
                    if (!shouldSend) {
                        mHandler.post(() -> Toast.makeText(context, "Yo, Calm down my friend \ud83d\ude0e", Toast.LENGTH_SHORT).show());
                        return false;
                    }
                }
                // Expected extras: "payload", "text", "dialog" (default false), "action_type" and
                // "id"; the last two default to empty strings when absent.
                String payload = intent.getStringExtra("payload");
                boolean callback = intent.getBooleanExtra("dialog", false);
                String userText = intent.getStringExtra("text");
                String actionType = "";

                if(intent.hasExtra("action_type")) {
                    actionType = intent.getStringExtra("action_type");
                }
                String messageId = "";

                if(intent.hasExtra("id")) {
                    messageId = intent.getStringExtra("id");
                }

                // A Context that is not a BaseActivity is refused as well. The toast goes through
                // mHandler because this code runs off the main thread.
                if (this.bot == null || this.botToken == null || !(context instanceof BaseActivity)) {
                    LogUtils.w(TAG, "not processing - invalid request...");
                    // user error
                    mHandler.post(() ->
                            Toast.makeText(context,
                                    "Oops, your request is invalid, ignoring...",
                                    Toast.LENGTH_SHORT).show());

                    return false;
                }

                // pre-checks
                Bot bot = Pridatec.getBotRepository(this).find(ObjectFilters.eq("token", this.botToken)).firstOrDefault();
                if (bot == null) {
                    LogUtils.w(TAG, "inserting a new bot with name: " + this.bot.getName());
                    Pridatec.getBotRepository(this).insert(this.bot);
                }

                // An empty payload is replaced by the user's text, so the service always receives
                // text when only "text" was supplied.
                if(payload.isEmpty()) {
                    payload = userText;
                }
                // uuidv4
                if(messageId != null && messageId.isEmpty()) {
                    messageId = UUID.randomUUID().toString();
                }

                // Argument order for PridatecSendService is payload, "true", token, action type,
                // user text.
                new PridatecSendService(messageId).execute(new String[]{payload, String.valueOf(true), this.botToken, actionType, userText }, context);

                LogUtils.d(TAG, "logging a send request to firebase");
                try{
                    Bundle params = new Bundle();
                    // The token parameter is set from the bot first and then overwritten by
                    // botToken when that is non-empty, so the field wins.
                    if(this.bot != null) {
                        params.putString("token", this.bot.getToken());
                        params.putString("name", this.bot.getName());
                    }
                    if(this.botToken != null && !this.botToken.isEmpty()) {
                        params.putString("token", this.botToken);
                    }

                    params.putString("payload", payload);
                    params.putBoolean("dialog", callback);
                    // The analytics event is named after the action type, which is empty when the
                    // intent had no "action_type".
                    FirebaseAnalyticsHelper.getInstance(context).sendEvent(actionType, params);
                } catch (Exception e) {
                	LogUtils.e(context,TAG,"error while logging to fb analytics, message: " + e.getMessage(),"fb_analytics_error");
                }

                // The result is true even when analytics logging failed, because the send was
                // already handed off.
                return true;
            } catch (Exception e) {
                LogUtils.e(context, TAG, "error logging a send event to firebase");
                return false;
            }
        } catch (Throwable t) {
            return false;
        }
    }

    /** O N   M E S S A G E   R E C E I V E D   M E T H O D S   **/

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every received message is passed to onMessageAsyncRequest, so subclasses override
            // that method rather than this receiver.
            BaseActivity.this.onMessageAsyncRequest(context, intent);
        }
    };

    /* Interaction to received messages */
    @Override
    public void onMessageAsyncRequest(Context context, Intent intent) {
        // The base version only logs the source, which is "unknown" when absent, and the id;
        // subclasses that override it do the real handling.
        if(intent != null) {
            String messageId = "";

            if (intent.hasExtra("id")) {
                messageId = intent.getStringExtra("id");
            }

            if (intent.hasExtra("message")) {
                intent.getStringExtra("message");
            }

            String source = "unknown";
            if(intent.hasExtra("source")) {
                source = intent.getStringExtra("source");
            }

            LogUtils.d(TAG, "received an async message from the platform - source: " + source + ", id: " + messageId);
        }
    }

    /** P A U S E  **/
    @Override
    public void onPause() {

        // Pairs with Pridatec.activityInitialized in onResume, so the SDK knows whether a screen
        // is in front.
        Pridatec.activityHidden(this);
        super.onPause();
    }


    @Override
    public void onDestroy() {
        // Undoes what onCreate registered and drops the listener, banner callback and ad view
        // references. Only the rewarded ad gets an explicit destroy call.
        LogUtils.d(TAG, "cleaning up");
        LogUtils.d(TAG, "unregistering receiver(s) onDestroy for " + this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mInitReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mColombiaInitReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mGGInitReceiver);
        if(eventListener != null) {
            eventListener = null;
        }
        if(adLoadCallback != null) {
            adLoadCallback = null;
        }

        if(adView != null) {
            adView = null;
        }
        if(mAd != null) {
            mAd.destroy();
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {

        // Order: mark the activity active, re-check connectivity, start a sync, build the API
        // client and log an impression, then request a banner. Each step is wrapped, so a failure
        // in one is logged and super.onResume still runs.
        try {
            LogUtils.d(TAG, "onResume");
            Pridatec.activityInitialized(this);

            if(getIntent() != null) {
                setIntent(getIntent());
            }

            // Connectivity is only checked again while the cached flag is false; a cached true is
            // trusted as is.
            if(!Pridatec.isConnected()) {
                LogUtils.w(TAG, "verifying state for connection");
                boolean connected = NetworkCheckHelper.isConnected(this);
                Pridatec.setConnected(connected);
                LogUtils.w(TAG,"Network Changed - State - " + connected);
            }

            // FinestWebViewActivity and LoadingActivity never trigger the sync. On other screens
            // the sync start and end broadcasts drive the progress bar and the interstitial load
            // through the receivers registered in onStart.
            if (!(this instanceof FinestWebViewActivity) && !(this instanceof LoadingActivity)) {
                /* CARE - Having regular sanity sync */
                if(Pridatec.isInitialized() && !Pridatec.isSyncing()) {
                    LogUtils.w(TAG,"not syncing, so initiating a sanity sync");
                    Pridatec.performSync(this);
                } else {
                    LogUtils.w(TAG,"ignored - initializing: " + Pridatec.isInitializing() +", syncing: " + Pridatec.isSyncing());
                }
            } else {
                LogUtils.w(TAG,"not performing a sync request as not a qualfiied activity");
            }

            // Built once per activity. Its callbacks run on a single thread shared by all
            // activities, not the main thread, so they must not touch views.
            if(this.retrofit == null)
                this.retrofit = new Retrofit.Builder()
                        .client(Pridatec.getOkHttpMinClient())
                        .baseUrl(BuildConfig.API_BASE_URL)
                        .addConverterFactory(GsonConverterFactory.create())
                        .callbackExecutor(CALLBACK_EXECUTOR)
                        .build();

            // The service is created once and reused on later resumes.
            if (this.botService == null) {
                botService = this.retrofit.create(BotService.class);
            }

            if (botService != null && retrofit != null) {
                // The event type is the lower-cased class name plus ".impression";
                // SingleBotActivity, for example, logs "singlebotactivity.impression".
                String impressionType = getClass().getSimpleName().toLowerCase() + ".impression";
                botService.log(Pridatec.getUserId(), impressionType).enqueue(new Callback<Integer>() {
                    @Override
                    public void onResponse(Call<Integer> call, retrofit2.Response<Integer> response) {
                        // Both callbacks only log, which fits the callback thread not being the
                        // main thread.
                        LogUtils.d(TAG, "successfully logged an imp for " + BaseActivity.super.getLocalClassName());
                    }
                    @Override
                    public void onFailure(Call<Integer> call, Throwable t) {
                        LogUtils.d(TAG, "error in logging an imp for " + BaseActivity.super.getLocalClassName() +", message: " + t.getMessage());
                    }
                });

            }
            try {
                if (!Pridatec.isPremium(this) && Pridatec.enabledAds(this)) {
                    // Posted to the main queue, so the request runs after onResume returns, when
                    // the ad view set up in onStart is available.
                    mHandler.post(() -> BaseActivity.this.requestBannerAd(true));
                }
            } catch (Exception e) {
                LogUtils.e(this, TAG, "error while requesting banner ads, message: " + e.getMessage(), "error_in_ad_banner_req");
            }

        } catch (Exception e) {
            LogUtils.e(this, TAG, e.getMessage(), "error_ad_request");
        }

        super.onResume();
    }

    /**
     * Creates the rewarded ad once, starts GreedyGame init and sets a new listener on each call,
     * so the hash captured for the reward is always the latest one. A successful load shows the ad
     * at once, and a reward starts VerifyChecksum with that hash.
     */
    public void requestRewardedAd(String hash) {

        if(mAd == null) {
            String adUnitId = getResources().getString(R.string.greedygame_rewarded_ad_id);
            mAd = new GGRewardedAd(this, adUnitId);
        }
        Pridatec.initializeGreedyGameAds(this, false);

        LogUtils.d(TAG, "processing with hash: " + hash);

        mAd.setListener(new RewardedAdListener() {
            @Override
            public void onAdLoaded() {
                LogUtils.d("GGADS", "Ad Loaded");
                mAd.show();
            }

            @Override
            public void onAdLoadFailed(AdErrors adErrors) {
                LogUtils.d("GGADS", "Ad Load Failed " + adErrors);
            }

            @Override
            public void onAdShowFailed() {
                LogUtils.d("GGADS", "Ad Show failed");
                Toast.makeText(BaseActivity.this, "Oops, no rewarded ad found in inventory", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onReward() {
                LogUtils.d("GGADS", "Got ad reward");
                Toast.makeText(BaseActivity.this, "Thank you, Processing your Reward...", Toast.LENGTH_SHORT).show();

                new VerifyChecksum().execute(hash, BaseActivity.this.botToken);
            }

            @Override
            public void onAdClosed() {
                LogUtils.d("GGADS", "Ad Closed");
            }

            @Override
            public void onAdOpened() {
                LogUtils.d("GGADS", "Ad Opened");
            }
        });
        Toast.makeText(this, "Processing...", Toast.LENGTH_SHORT).show();

        mAd.loadAd();
    }

    /**
     * POSTs the reward hash to the API's "coins/reward" endpoint on a background thread. The
     * result is the response body on success, "" after a non-success status or a failure inside
     * post, and null when the task was cancelled. A fresh client is created per task instance.
     */
    public class VerifyChecksum extends AsyncTask<String, Void, String> {
        public String stream = null;
        private OkHttpClient client;
        @Override
        public String doInBackground(String... strings) {
            if(!isCancelled()) {

                if (client == null) {
                    client = new OkHttpClient();
                }
                try {
                    // The token sent in the header is read from the activity's botToken field when
                    // the request runs, not from the second execute argument.
                    stream = post(BuildConfig.API_BASE_URL + "coins/reward", strings[0], BaseActivity.this.botToken);
                } catch (Exception e) {
                    e.printStackTrace();
                    stream = null;
                }

                return stream;
            } else {
                return null;
            }
        }

        @Override
        public void onPostExecute(String result) {

            // A non-empty body is logged. An empty one, from a failed call or a non-success
            // status, tells the user the request expired.
            if(!result.isEmpty()) {
                LogUtils.d(TAG,"postback payload: " + result);
            } else {
                LogUtils.e(BaseActivity.this,TAG,result, "rewards_error");
                Toast.makeText(BaseActivity.this, "Oops, it seems you tapped on an expired request\nPlease press Balance and try again.", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Wraps the hash in a JSON object, for example "abc" becomes {"raw":"abc"}, and sends it
         * with the token in the "api_token" header. A non-success response is closed and gives "";
         * ResponseBody.string() reads and closes the body on success.
         */
        private String post(String url, String apiReq, String token) {
            LogUtils.d(TAG, "input api: " + apiReq);

            try {
                JSONObject rawObject = new JSONObject();
                rawObject.put("raw", apiReq);
                RequestBody body = RequestBody.create(Pridatec.JSON, rawObject.toString());
                Request request = new Request.Builder().url(url)
                        .post(body)
                        .addHeader("api_token", token)
                        .build();
                // FirebasePerfOkHttpClient.execute runs the call synchronously through Firebase
                // Performance monitoring, which is why this must stay off the main thread.
                Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
                if (response.isSuccessful()) {
                    return response.body().string();
                } else {
                    response.close();
                    return "";
                }
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }

        }
    }

    /**
     * The flag is set before posting, so a second call made before the picker appears is skipped
     * as well. The picker cannot be cancelled and is dismissed only after a selection succeeds; if
     * setting the language throws, it stays open. commitAllowingStateLoss avoids an exception when
     * the activity has already saved its state.
     */
    public void showLangPicker(boolean force) {
        if(mHandler != null) {
            if (!langPickerShown || force) {
                langPickerShown = true;
                mHandler.post(() -> {
                    try {
                        PickerLanguageBottom languagePicker = new PickerLanguageBottom().setDataList(BaseActivity.this, getLangData());
                        languagePicker.setListener(new PickerListener() {
                            @Override
                            public void singleModeData(LanguageItem languageItem) {
                                if (languageItem != null) {
                                    LogUtils.d(TAG, "lang: " + languageItem.getCode());
                                    try {
                                        Pridatec.setLanguage(languageItem.getCode());
                                        Toast.makeText(BaseActivity.this, "Got it, Language is now set to " + languageItem.getName(), Toast.LENGTH_SHORT).show();
                                        Bundle params = new Bundle();
                                        // The event records the language read back from Pridatec
                                        // after setting it, not the item's code.
                                        params.putString("lang", Pridatec.getLanguage());
                                        FirebaseAnalyticsHelper.getInstance(BaseActivity.this).sendEvent("language_selected", params);
                                        if (languagePicker != null) {
                                            languagePicker.dismiss();
                                        }
                                    } catch (Exception e) {
                                        LogUtils.w(TAG, "error in selecting a language");
                                    }
                                }
                            }
                        });
                        languagePicker.setCancelable(false);
                        getSupportFragmentManager().beginTransaction().add(languagePicker, languagePicker.getTag()).commitAllowingStateLoss();
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtils.e(this, TAG, e.getMessage(), "error_loading_lang_picker");
                    }
                });
            }
        }
    }

    /**
     * Builds two groups: the current language alone with id 0, then a fixed list of seven
     * languages whose ids are passed to the picker as they stand. Example: a stored code of "ta"
     * puts the "ta" entry at the top as the selected item.
     */
    private ArrayList<LanguageGroup> getLangData() {
        ArrayList<LanguageGroup> dataList = new ArrayList<>();

        ArrayList<LanguageItem> select = new ArrayList<>();
        Pair<String, String> selectedPair = getSelectedLanguage();
        select.add(new LanguageItem(0, selectedPair.first, selectedPair.second));
        dataList.add(new LanguageGroup(select, "Selected Language"));

        ArrayList<LanguageItem> languages = new ArrayList<>();
        languages.add(new LanguageItem(0, "English", "en"));
        languages.add(new LanguageItem(1, "हिंदी", "hi"));
        languages.add(new LanguageItem(5, "বাংলা", "bn"));
        languages.add(new LanguageItem(8, "اردو", "ur"));
        languages.add(new LanguageItem(7, "தமிழ்", "ta"));
        languages.add(new LanguageItem(15, "తెలుగు", "te"));
        languages.add(new LanguageItem(9, "ગુજરાતી", "gu"));
        dataList.add(new LanguageGroup(languages, "Select Language"));
        return dataList;
    }

    /**
     * Maps the stored language code to its display name and code. Any code outside the seven known
     * ones falls back to English.
     */
    private Pair<String, String> getSelectedLanguage() {
        String currLang = Pridatec.getLanguage();
        switch(currLang) {
            case "en":
                return new Pair("English", "en");
            case "hi":
                return new Pair("हिंदी", "hi");
            case "bn":
                return new Pair("বাংলা", "bn");
            case "ur":
                return new Pair("اردو", "ur");
            case "ta":
                return new Pair("தமிழ்", "ta");
            case "te":
                return new Pair("తెలుగు", "te");
            case "gu":
                return new Pair("ગુજરાતી", "gu");
            default:
                return new Pair("English", "en");
        }
    }

    /**
     * Skips the load when an ad is already held, the unit id is missing, ads are disabled, the
     * user is premium or a sync is running. Otherwise it loads only when AdUtils.shouldShowAd
     * allows it for this unit id with the INTERSTITIAL_OPEN_MIN_INTERVAL resource in minutes.
     */
    private void loadInterstitial(Context context) {

        String adUnitId = context.getApplicationContext().getString(R.string.admob_interstitial_unit_id);
        int interstitialIntervalMins = context.getApplicationContext().getResources().getInteger(R.integer.INTERSTITIAL_OPEN_MIN_INTERVAL);
        boolean enableAds = Pridatec.enabledAds(context);
        if(mInterstitialAd != null || adUnitId == null || adUnitId.isEmpty() || !enableAds || Pridatec.isPremium(context)
                || Pridatec.isSyncing()) {
            LogUtils.d(TAG,"ignoring as already loaded ad or not enabled, premium: " + Pridatec.isPremium(this)
                    + ", enableAds: " + enableAds + ", loaded: " + (mInterstitialAd != null)
                    + ", syncing: " + Pridatec.isSyncing());
            return;
        }

        if (AdUtils.shouldShowAd(adUnitId, interstitialIntervalMins)) {
            LogUtils.d(TAG, "request interstitial ad load with id: " + adUnitId);
            AdRequest adRequest = new AdRequest.Builder().build();
            // The loaded ad arrives in mAdLoadCallback, which stores it in the shared static field
            // for showInterstitial.
            InterstitialAd.load(context, adUnitId, adRequest, mAdLoadCallback);
        } else {
            LogUtils.w(TAG, "ignoring non qualified interstitial ad load request, not enough time has passed");
        }

    }

    @Override
    public void onSyncStart(Context context, Intent intent) {
        LogUtils.d(TAG,"sync start requested by: "+ context + ", intent: " + intent);
        // Reached through mSyncStartReceiver only while this activity is the event listener and is
        // started.
        showProgressIndicator();
    }

    @Override
    public void onSyncEnd(Intent intent, int numberOfMessages) {
        LogUtils.d(TAG,"sync finished, number of new messages: " + numberOfMessages + ", intent: " + intent);
        // The progress bar is hidden before the interstitial load, which is skipped while Pridatec
        // still reports a sync.
        hideProgressIndicator();
        loadInterstitial(this);
    }

    /**
     * Does nothing when the handler or the indicator view is missing, for example when the layout
     * was set after onCreate's lookup. It sets VISIBLE first so show() works on a view that was
     * hidden another way.
     */
    private void showProgressIndicator() {
        if(mHandler != null && progressIndicator != null) {
            LogUtils.d(TAG, "showing progress indicator for " + this);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    progressIndicator.setVisibility(View.VISIBLE);
                    progressIndicator.show();
                }
            });
        } else {
            LogUtils.w(TAG, "ignoring invalid show progress indicator request for " + this);
        }
    }

    private void hideProgressIndicator() {
        if(mHandler != null && progressIndicator != null) {
            mHandler.post(() -> {
                LogUtils.d(TAG, "hiding progress indicator for " + this);
                progressIndicator.hide();
            });
        } else {
            LogUtils.w(TAG, "ignoring hide progress indicator request for " + this);
        }
    }

    /**
     * Returns at once and runs sendOutgoing on the shared background executor. The result is only
     * logged, so the caller gets no signal whether the message was sent or rate limited.
     */
    public void sendSilentMessage(Context context, Intent intent) {

        AppExecutors.getInstance().backgroundExecutor().execute(() -> {
            try {
                boolean processed = sendOutgoing(intent, context);
                LogUtils.d(TAG,"outgoing request processed: " + processed);
            } catch (Exception e) {
                // user error
                mHandler.post(() ->
                        Toast.makeText(context,
                                "Houston - We have a problem!\nContact help@support.example",
                                Toast.LENGTH_SHORT).show());
                LogUtils.e(context, TAG, "error occurred while sending a message, message: " + e.getMessage(), "send_message_error");
            }
                });
    }

    /**
     * The receivers call whichever listener is set here. Replacing it means this activity's own
     * sync handling, the progress bar and the interstitial load, only runs if the new listener
     * calls it.
     */
    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only logs when this request code comes back cancelled; super is always called afterwards
        // so fragments still receive their results.
        if (requestCode == UPDATE_RESULT_CODE) {

            if (resultCode == RESULT_CANCELED) {
                // If the update is canceled
                LogUtils.d(TAG,"user cancelled - Result code: " + resultCode + ", re-trying");
            }
        }

        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onBackPressed() {
        // Finishes after any shared-element exit transition, then runs the default back handling.
        finishAfterTransition();
        super.onBackPressed();
    }

}
