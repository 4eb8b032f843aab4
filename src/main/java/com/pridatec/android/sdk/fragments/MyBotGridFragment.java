/*
 * Displays a grid of the bots held in the local bot repository. When that store holds none, it
 * starts BotListService and shows the list that the service broadcasts back. onResume drives the
 * flow: it forwards a launch intent carrying a bot token, name or data URI to a single-bot
 * activity, registers the bot-list and delete receivers, and calls populateMyBots, which queries
 * the repository on a background executor and posts the grid update through mHandler. The
 * receivers live for different spans: the sync receiver from onCreate to onDestroy, the bot-list
 * and delete receivers from onResume to onPause, while the message receiver is tracked by the
 * registered flag. Deleting a bot removes it on the server for signed-in users, then from the
 * local bot and message stores, and then repopulates the grid.
 */
package com.pridatec.android.sdk.fragments;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.activities.BotTabListActivity;
import com.pridatec.android.sdk.activities.SingleBotActivity;
import com.pridatec.android.sdk.adapters.BotAdapter;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.helpers.MessageHelpers;
import com.pridatec.android.sdk.helpers.ViewUtils;
import com.pridatec.android.sdk.helpers.chrome.ChromeTabUtils;
import com.pridatec.android.sdk.models.Bot;
import com.pridatec.android.sdk.models.Developer;
import com.pridatec.android.sdk.models.Menu;
import com.pridatec.android.sdk.services.BotListService;
import com.pridatec.android.sdk.views.BotGrid;

import executors.AppExecutors;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dizitart.no2.FindOptions;
import org.dizitart.no2.SortOrder;
import org.dizitart.no2.objects.ObjectRepository;
import org.dizitart.no2.objects.filters.ObjectFilters;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyBotGridFragment extends BaseFragment implements ViewTreeObserver.OnGlobalLayoutListener {
    
    private static final String TAG = "MyBotGridFragment";
    private BotGrid botGrid;
    private RelativeLayout noBotView;
    private FrameLayout botView;
    private BotAdapter botAdapter;
    private ProgressBar progressBar;
    private AppCompatButton btnAdd;
    private ImageView mLogo;
    private ImageView bubbleLogo;
    private TextView title;
    /**
     * True once onCreateView has registered mMessageReceiver and false again after onPause
     * unregisters it, so onResume registers the receiver only when the view setup has not already
     * done so.
     */
    private boolean registered;
    /**
     * Observer of the fragment's root view, captured once in onViewCreated and read by
     * onGlobalLayout.
     */
    private ViewTreeObserver vto;
    /**
     * Bound to the looper of the thread that constructs the fragment; background tasks post grid
     * updates, adapter refreshes and the delete error dialog through it.
     */
    private Handler mHandler = new Handler();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getActivity() != null) {
            // Each time this fragment is created, every notification the app is currently showing
            // is cleared.
            NotificationManagerCompat.from(getActivity().getApplication()).cancelAll();
        }

        // Registered here rather than in onResume so that sync results still reach the adapter
        // while the fragment is paused; onDestroy removes it.
        if (mSyncFinishedReceiver != null && getActivity() != null) {
            LogUtils.d(TAG, "sync receiver registered");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mSyncFinishedReceiver,
                    new IntentFilter("message.sync.finished"));
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.multibot_grid_layout, container, false);
        
        // Each view field is looked up only while it is still null, so once set it keeps the view
        // found in the first inflation.
        if (this.botGrid == null) {
            this.botGrid = view.findViewById(R.id.bot_grid);
        }
        
        if (this.noBotView == null) {
            this.noBotView = view.findViewById(R.id.no_bot_view);
        }
        
        if (this.botView == null) {
            this.botView = view.findViewById(R.id.bot_view);
        }
        
        if (this.mLogo == null) {
            this.mLogo = view.findViewById(R.id.clickable_logo);
        }

        if (this.btnAdd == null) {
            this.btnAdd = view.findViewById(R.id.add_bot_from_grid);
        }

        if (this.progressBar == null) {
            this.progressBar = view.findViewById(R.id.progress_bar);
        }

        if (this.bubbleLogo == null) {
            this.bubbleLogo = view.findViewById(R.id.bubble_icon);
        }

        if (this.title == null) {
            this.title = view.findViewById(R.id.title);
        }

        // Registers the message receiver as soon as a view exists and records that in registered,
        // which onResume checks to avoid a second registration.
        if (mMessageReceiver != null && getContext() != null) {
            LogUtils.d(TAG, "registering receiver for incoming messages");
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMessageReceiver,
                    new IntentFilter("com.pridatec.message.received"));
            this.registered = true;
        }

        return view;
    }


    @Override
    public void onDestroy() {
        if (getContext() != null) {
            // Registered once in onCreate, so it stays until the fragment is destroyed.
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mSyncFinishedReceiver);
        }
        super.onDestroy();
    }


    @Override
    public void onGlobalLayout() {
        LogUtils.d(TAG, "My bot fragment is now visible");
        // Detaches itself after the first layout pass so the log line is written once; vto must
        // already have been set by onViewCreated.
        vto.removeOnGlobalLayoutListener(this);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public void onPause() {

        if (getContext() != null) {
            LogUtils.d(TAG, "unregistering receivers...");
            // Pairs with the registrations in onResume. The sync receiver stays registered until
            // onDestroy.
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mBotListReceiver);
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mDeleteBotReceiver);
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);
            // Cleared so that the next onResume registers the message receiver again.
            this.registered = false;
        }
        
        if (this.btnAdd != null) {
            // Only the add button's listener is removed here; onResume assigns it again, along
            // with the two logo listeners.
            this.btnAdd.setOnClickListener(null);
        }

        super.onPause();
    }

    @Override
    public void onResume() {

        // Skipped when onCreateView has already registered the receiver and no pause has happened
        // since.
        if (mMessageReceiver != null && getContext() != null && !this.registered) {
            LogUtils.d(TAG, "registering receiver for incoming messages");
            LocalBroadcastManager.getInstance(getContext())
                    .registerReceiver(mMessageReceiver,
                            new IntentFilter("com.pridatec.message.received"));

        }

        if (mBotListReceiver != null) {

            // listen to bot list response broadcast
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mBotListReceiver,
                    new IntentFilter("bot.list.received"));
        }

        Intent intent = getActivity() != null ? getActivity().getIntent() : null;
        if (intent != null) {

            Uri data = intent.getData();
            // Missing extras become empty strings, so the isEmpty checks below never see null.
            String token = intent.hasExtra("token") ? intent.getStringExtra("token") : "";
            String name = intent.hasExtra("name") ? intent.getStringExtra("name") : "";

            // With neither extra present, the bot name comes from the last path segment of the
            // data URI; for a URI whose path ends in /bots/helper, the name becomes helper.
            if (token.isEmpty() && name.isEmpty() && data != null) {
                // parse the dispayName from uri
                name = data.getLastPathSegment();

                if (name != null && name.contains("/")) {
                    name = name.replace("/", "");
                }
                LogUtils.d(TAG, "trying to parse intent with name: " + name);
            }

            // DONE marks an intent as already handled. It is set below on every non-null intent
            // and written back with setIntent, so a later resume with the same activity intent
            // does not launch the bot again.
            boolean done = intent.getBooleanExtra("DONE",  false);

            if (!done && (!StringUtils.isEmpty(token) || !StringUtils.isEmpty(name))) {

                LogUtils.d(TAG, "got a new intent with token: " + token + ", name: " + name);

                try {

                    // Reads the activity class name from the app's manifest meta-data. If the key
                    // is absent, the null class name makes Class.forName throw, and that or any
                    // other failure on this path falls back to SingleBotActivity in the catch
                    // block.
                    String activityRegistered = getActivity()
                            .getPackageManager()
                            .getApplicationInfo(getActivity().getApplication().getPackageName(),
                                    PackageManager.GET_META_DATA)
                            .metaData
                            .getString("com.pridatec.android.sdk.single.activity.registered");

                    Intent botIntent = new Intent(getActivity(), Class.forName(activityRegistered));
                    botIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    botIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    botIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    // A token wins over a name: when both are set, only the botToken extra is
                    // sent.
                    if (!token.isEmpty()) {
                        // user custom activity
                        botIntent.putExtra("botToken", token);
                    } else {
                        botIntent.putExtra("name", name);
                    }

                    startActivity(botIntent);

                } catch (Exception e) {
                    LogUtils.w(TAG, e.getMessage());
                    // default activity
                    Intent botIntent = new Intent(getActivity(), SingleBotActivity.class);

                    if (!token.isEmpty()) {
                        botIntent.putExtra("botToken", token);
                    } else {
                        botIntent.putExtra("name", name);
                    }

                    botIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    botIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    botIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    startActivity(botIntent);
                }

            }

            // Marked even when nothing was launched, for example when the intent carried no token,
            // name or URI.
            intent.putExtra("DONE", true);
        }

        if (getActivity() != null && intent != null) {
            getActivity().setIntent(intent);
        }

        if (mDeleteBotReceiver != null && getContext() != null) {
            // listen to delete bot broadcast
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mDeleteBotReceiver,
                    new IntentFilter("bot.delete"));
        }

        // The grid is rebuilt from the repository on every resume, so bots added or deleted while
        // the fragment was paused show up.
        populateMyBots();

        if (this.btnAdd != null) {
            // All three clickable views share mBtnAddListener, which chooses its action by view
            // id.
            this.btnAdd.setOnClickListener(mBtnAddListener);
        }

        if (this.mLogo != null) {
            this.mLogo.setOnClickListener(mBtnAddListener);
        }

        if (this.bubbleLogo != null) {
            this.bubbleLogo.setOnClickListener(mBtnAddListener);
        }

        super.onResume();
    }

    @Override
    public void onStop() {

        if (getContext() != null) {
            LogUtils.d(TAG, "unregistering receiver");
            // onPause has normally already removed this receiver; LocalBroadcastManager returns
            // without effect when asked to unregister a receiver it does not hold.
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);
        }

        super.onStop();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // The vto null check means the layout listener is added at most once per fragment
        // instance, even if the view is created again.
        if (vto == null && getView() != null) {
            vto = getView().getViewTreeObserver();

            if (vto != null) {
                // The anonymous listener logs on the first layout pass and then removes itself.
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        LogUtils.d(TAG, "My bot fragment is now visible");

                        if (getView() != null) {
                            // A fresh observer is fetched because the one captured earlier can
                            // stop being alive, and removing a listener from a ViewTreeObserver
                            // that is no longer alive throws IllegalStateException.
                            ViewTreeObserver simpleObserver = getView().getViewTreeObserver();
                            simpleObserver.removeOnGlobalLayoutListener(this);
                        }
                    }
                });
            }
        }
    }
    
    private void checkAndSetMessageView(String bot) {
        
    }


    private void showAddNewBotViews() {
        
    }


    /**
     * Deletes a bot locally and, for signed-in users, on the server. Nothing happens unless the
     * token is non-empty.
     */
    private void deleteBot(Intent intent) {
        // The token is read from the bot_token extra; it also names the notification channel and
        // the repository entries removed below.
        String token = intent.getStringExtra("bot_token");
        LogUtils.d(TAG, "deleting bot with " + token + " for userId: " + Pridatec.getUserId());

        if (!StringUtils.isEmpty(token)) {

            // Shown on the calling thread before the background work starts; showDeleteError hides
            // it again on failure.
            this.progressBar.setVisibility(View.VISIBLE);
            this.progressBar.setProgress(0);

            LogUtils.d(TAG, "deleting bot with token: " + token + ", for userId: " + Pridatec.getUserId());

            // Everything below, including the blocking server call, runs off the main thread.
            AsyncTask.execute(new Runnable() {

                @Override
                public void run() {

                    try {

                        // If the fragment has been detached by now, getActivity() returns null and
                        // the outer catch only prints the stack trace, so neither the server nor
                        // the local deletion happens.
                        NotificationManager notificationManager = (NotificationManager) getActivity().getApplicationContext()
                                .getSystemService(Context.NOTIFICATION_SERVICE);

                        // Notification channels exist only from API 26; each bot's channel id is
                        // its token.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {

                            // delete the notification channel
                            LogUtils.d(TAG, "deleting notification channel for bot: " + token);
                            notificationManager.deleteNotificationChannel(token);

                        }

                        try {

                            Bot bot = Pridatec.getBotRepository(getContext())
                                    .find(ObjectFilters.eq("token", token)).firstOrDefault();

                            List<String> keywords = new ArrayList<>();

                            if (bot != null && bot.getKeywords() != null) {
                                keywords = bot.getKeywords();
                            }

                            boolean isGuest = false;

                            // A null or empty user id marks a guest, and guests skip the server
                            // call entirely.
                            if (Pridatec.getUserId() == null || Pridatec.getUserId().isEmpty()) {
                                isGuest = true;
                            }

                            if (!isGuest) {
                                // delete the bot on server for non guest
                                if (botService.deleteBotForUser(Pridatec.getUserId(), token).execute().isSuccessful()) {

                                    // bot removed, set clearConvo to current date
                                    Pridatec.setClearConvoDate(new DateTime());
                                }
                            }

                            // delete from local after post
                            LogUtils.d(TAG, "deleted bot with token: " + token);
                            LogUtils.d(TAG, "deleting from botRepo: " + token);
                            // Bot entries match on token, while messages match on their botToken
                            // field.
                            Pridatec.getBotRepository(getContext()).remove(ObjectFilters.eq("token", token));

                            LogUtils.d(TAG, "deleting from messageRepo: " + token);
                            Pridatec.getMessageRepository(getContext()).remove(ObjectFilters.eq("botToken", token));

                            // populate list
                            if (botGrid != null) {
                                // Posted to the grid so that populateMyBots starts from the main
                                // thread; it then queries the repository on its own background
                                // executor.
                                botGrid.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        populateMyBots();
                                    }
                                });

                            }

                        } catch (Exception e) {
                            // Reached by any failure in the lookup, the server call or the local
                            // removal; the dialog itself is posted to the main thread.
                            showDeleteError();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }


    private void populateBotsFromList(ArrayList<Bot> bots) {

        try {
            // Looks for local bots with any positive status. The server list is shown only when
            // there are none, so it never replaces a locally stored grid.
            List<Bot> localBots = Pridatec.getBotRepository(getContext())
                    .find(ObjectFilters.gt("status", 0),
                            FindOptions.sort("updated", SortOrder.Descending)).toList();

            if (localBots.isEmpty()) {

                LogUtils.d(TAG, "loading " + bots.size() + " bots from cloud");

                // The title switches to the featured heading because these bots come from the
                // server list rather than from the user's store.
                setFeaturedTitle();

                // add custom bot
                bots.add(new Bot());

                progressBar.setVisibility(View.GONE);

                // populate grid
                Bot[] botArr = new Bot[bots.size()];
                // The array includes the blank Bot appended above as a last extra cell, so 3
                // server bots give the adapter 4 entries.
                botAdapter = new BotAdapter(getContext(), bots.toArray(botArr), BotAdapter.ViewType.GRID);

                botGrid.setAdapter(botAdapter);
                botAdapter.notifyDataSetChanged();

            }

        } catch (Exception e) {

            // On any failure the error is logged and a fresh fetch starts, unless BotListService
            // is already running.
            LogUtils.e(getContext(), TAG, e.getMessage(), "error_in_populating_grid");

            if (!BotListService.isRunning()) {
                progressBar.setVisibility(View.VISIBLE);
                BotListService.execute(getContext(), true);
            }
        }

    }

    private void populateMyBots() {

        // When no repository is available, nothing is loaded and the grid keeps its current
        // content.
        ObjectRepository<Bot> botObjectRepository = Pridatec.getBotRepository(getContext());

        if (botObjectRepository != null) {

            AppExecutors.getInstance()
                    .background()
                    .execute(new Runnable() {

                        @Override
                        public void run() {
                            
                            LogUtils.d(TAG, "populating bots from local");

                            // Only bots with status exactly 1 are shown here, newest update first,
                            // while populateBotsFromList checks for any status above 0.
                            List<Bot> storedBots = botObjectRepository
                                    .find(ObjectFilters.eq("status", 1),
                                            FindOptions.sort("updated", SortOrder.Descending)).toList();

                            LogUtils.d(TAG, "found: " +storedBots.size());


                            // Skips the UI update if the fragment is no longer attached when the
                            // query finishes.
                            if (getActivity() != null) {

                                mHandler.post(new Runnable() {

                                    @Override
                                    public void run() {

                                        // With stored bots, the grid shows them under the my-bots
                                        // title; otherwise the server list is requested and
                                        // arrives later through mBotListReceiver.
                                        if (storedBots.size() > 0) {

                                            progressBar.setProgress(100);
                                            progressBar.setVisibility(View.GONE);

                                            // setup
                                            setMyBotsTitle();

                                            // add custom bot
                                            storedBots.add(new Bot());

                                            // populate grid
                                            Bot[] botArr = new Bot[storedBots.size()];
                                            // The array holds the stored bots plus the blank Bot
                                            // appended last, so 2 stored bots give 3 cells.
                                            botAdapter = new BotAdapter(getContext(), storedBots.toArray(botArr), BotAdapter.ViewType.GRID);
                                            botGrid.setAdapter(botAdapter);

                                            botGrid.setVisibility(View.VISIBLE);
                                            botAdapter.notifyDataSetChanged();

                                        } else {

                                            // bot list is empty
                                            if (!BotListService.isRunning()) {
                                                // progress bar visible
                                                progressBar.setVisibility(View.VISIBLE);
                                                // Runs only when no fetch is already in progress, so
                                                // repeated resumes do not start duplicate fetches.
                                                BotListService.execute(getContext(), true);
                                            }
                                        }
                                    }
                                });

                            }

                        }
                    });

        }
    }

    /**
     * Used when the grid shows server bots; setMyBotsTitle is used for locally stored ones.
     */
    private void setFeaturedTitle() {
        this.title.setText(R.string.featured_bots);
    }

    private void setMyBotsTitle() {
        this.title.setText(R.string.mybots);
    }


    private void showBotListActivity() {
        // start bot list activity
        Intent intentBotList = new Intent(getActivity(), BotTabListActivity.class);
        startActivity(intentBotList);
    }

    /**
     * Refreshes the existing adapter only when the sync reports a positive count; a missing extra
     * or a null intent counts as 0.
     */
    private BroadcastReceiver mSyncFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            LogUtils.d(TAG, "finished sync intent");
            int count = intent != null ? intent.getIntExtra("number_of_messages_synced", 0) : 0;

            if (count > 0){

                if (botAdapter != null) {
                    // The refresh goes through mHandler, so the adapter is notified on that
                    // handler's thread.
                    mHandler.post(new Runnable() {
                        
                        @Override
                        public void run() {
                            botAdapter.notifyDataSetChanged();
                        }
                    });
                }
            } else {
                LogUtils.d(TAG, "ignoring as nothing to sync");
            }
        }
    };

    /**
     * Turns the JSON bot list from BotListService into Bot objects and hands those with positive
     * status to populateBotsFromList. LocalBroadcastManager delivers on the main thread, so the
     * grid can be updated directly.
     */
    private BroadcastReceiver mBotListReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // populate bot list
            LogUtils.d(TAG, "bot list loaded intent");
            JSONArray botsArray = null;

            ArrayList<Bot> bots = new ArrayList<>();

            try {

                // Intents without a bots extra, or with an empty one, leave the grid unchanged.
                if (intent.hasExtra("bots")) {

                    String botsJson = intent.getStringExtra("bots");

                    if (StringUtils.isEmpty(botsJson)) {
                        return;
                    }
                    LogUtils.d(TAG, "bots: " + botsJson);

                    try {
                        // A response that is not an array is parsed as an object. If it has a
                        // message field, the user sees the internet error toast; if it is not
                        // valid JSON at all, the first parse error is logged. Either way botsArray
                        // stays null and nothing is shown.
                        botsArray = new JSONArray(botsJson);
                    } catch (JSONException je) {
                        je.printStackTrace();
                        // we got an error, response was not array, log error
                        try {
                            JSONObject obj = new JSONObject(botsJson);
                            if (obj.has("message")) {
                                Toast.makeText(context, getString(R.string.internet_error), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception ex) {
                            LogUtils.e(context, TAG, je.getMessage(), "error_bot_fragment_load");
                        }
                    }

                    if (botsArray != null) {

                        if (!bots.isEmpty()) {
                            return;
                        }

                        for (int i = 0; i < botsArray.length(); i++) {

                            // token, displayName, name and status are required: a missing one
                            // throws JSONException, the outer catch prints it, and the whole list
                            // is dropped, including bots already parsed.
                            JSONObject jBot = botsArray.getJSONObject(i);
                            Bot bot = new Bot();

                            String token = jBot.getString("token");
                            bot.setDisplayName(jBot.getString("displayName"));
                            bot.setToken(token);
                            bot.setName(jBot.getString("name"));
                            bot.setStatus(jBot.getInt("status"));

                            // The remaining fields are optional and are set only when their key is
                            // present.
                            if (jBot.has("image_url")) {
                                bot.setImageUrl(jBot.getString("image_url"));
                            }

                            if (jBot.has("description")) {
                                bot.setDescription(jBot.getString("description"));
                            }

                            if (jBot.has("developer")) {

                                Developer developer = new Developer();
                                JSONObject jDeveloper = jBot.getJSONObject("developer");

                                if (jDeveloper.has("url")) {
                                    developer.setUrl(jDeveloper.getString("url"));
                                }

                                if (jDeveloper.has("name")) {
                                    developer.setName(jDeveloper.getString("name"));
                                }

                                if (jDeveloper.has("avatar")) {
                                    developer.setAvatar(jDeveloper.getString("avatar"));
                                }

                                bot.setDeveloper(developer);
                            }


                            if (jBot.has("menu")) {

                                List<Menu> menuOptions = new ArrayList<>();
                                JSONArray menuArray = jBot.getJSONArray("menu");

                                for (int k = 0; k < menuArray.length(); k++) {

                                    JSONObject jMenu = menuArray.getJSONObject(k);

                                    // Menu entries lacking a title or a type are skipped; url and
                                    // payload are optional.
                                    if (!(jMenu.has("title") && jMenu.has("type"))) {
                                        continue;
                                    }

                                    Menu menu = new Menu();
                                    menu.setTitle(jMenu.getString("title"));
                                    menu.setType(jMenu.getString("type"));

                                    if (jMenu.has("url")) {
                                        menu.setUrl(jMenu.getString("url"));
                                    }

                                    if (jMenu.has("payload")) {
                                        menu.setPayload(jMenu.getString("payload"));
                                    }

                                    menuOptions.add(menu);
                                }

                                bot.setMenuOptions(menuOptions);
                            }


                            // Keywords are parsed in their own try, so a malformed keywords field
                            // drops only the keywords and not the bot. Duplicates keep their first
                            // occurrence, so ["a","b","a"] becomes ["a","b"].
                            try {
                                if (jBot.has("keywords")) {

                                    List<String> keywords = new ArrayList<>();
                                    JSONArray keywordsArray = jBot.getJSONArray("keywords");

                                    if (keywordsArray != null) {
                                        for (int k = 0; k < keywordsArray.length(); k++) {

                                            String keyword = keywordsArray.getString(k);

                                            if (!keywords.contains(keyword)) {
                                                keywords.add(keyword);
                                            }
                                        }
                                    }

                                    bot.setKeywords(keywords);
                                }
                            } catch (Exception e) {
                                LogUtils.d(TAG, "error parsing keywords");
                            }

                            if (jBot.has("composer_disabled")) {
                                bot.setComposerDisabled(jBot.getBoolean("composer_disabled"));
                            }

                            if (jBot.has("featured")) {
                                bot.setFeatured(jBot.getBoolean("featured"));
                            }

                            // Bots with a status of 0 or below are left out of the grid.
                            if (bot.getStatus() > 0) {
                                bots.add(bot);
                            }

                        }

                        // show the fetched bots
                        populateBotsFromList(bots);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    };

    /**
     * Passes each incoming message to MessageHelpers with the current adapter, which stays null
     * until a grid has been built.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            LogUtils.d(TAG, "incoming message received: " + intent.toString());
            MessageHelpers.handleIncomingRemoteMessage(botService, intent, botAdapter, getContext(), Pridatec.getUserId());
        }
    };

    /**
     * Dispatches on the clicked view's id: the add buttons open BotTabListActivity, and the two
     * logos open the website string resource through ChromeTabUtils.
     */
    private View.OnClickListener mBtnAddListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // start bot list activity
            if (v.getId() == R.id.add_fab || v.getId() == R.id.add_bot_from_grid) {
                LogUtils.d(TAG, "btn add clicked");
                showBotListActivity();

            } else if (v.getId() == R.id.clickable_logo) {

                Log.i(TAG, "mLogo clicked");
                ChromeTabUtils.getInstance(ViewUtils.getBaseActivity(v))
                        .open(v, getString(R.string.website), true);

            } else if (v.getId() == R.id.bubble_icon) {

                ChromeTabUtils.getInstance(ViewUtils.getBaseActivity(v))
                        .open(v, getString(R.string.website), true);

            }
        }
    };

    private BroadcastReceiver mDeleteBotReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Delete broadcasts are ignored until Pridatec reports its activity as initialized.
            if (Pridatec.isActivityInitialized()) {
                LogUtils.d(TAG, "incoming delete bot intent received...");
                deleteBot(intent);
            }
        }
    };

    /**
     * Called from the delete task's background thread, so the progress bar and the dialog are
     * handled in a runnable posted to mHandler.
     */
    private void showDeleteError() {

        mHandler.post(new Runnable() {
            
            @Override
            public void run() {

                progressBar.setVisibility(View.GONE);

                // A cancelable dialog with no buttons; the user dismisses it with back.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                        .setTitle("Error Occurred")
                        .setMessage("Check your internet connection and try again")
                        .setCancelable(true);
                
                builder.show();
            }
        });
    }
}
