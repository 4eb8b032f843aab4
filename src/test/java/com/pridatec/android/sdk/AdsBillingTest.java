/*
 * Robolectric tests of the chat screen's paid and ad paths: rewarded-ad claims posted to the coins
 * endpoint, the interstitial dialog and its cool-down, the billing flow and its off switch, and
 * the language picker. Each test starts from a reset, initialised SDK with bot-2 stored, so the
 * chat built by openChat always finds its bot. Tests that set the syncing flag, or change a
 * setting, do so before opening the chat.
 */
package com.pridatec.android.sdk;

import static com.pridatec.android.sdk.TestSupport.app;
import static com.pridatec.android.sdk.TestSupport.events;
import static com.pridatec.android.sdk.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pridatec.android.sdk.activities.SingleBotActivity;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.RecordedRequest;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import tk.jamun.ui.language.views.PickerLanguageBottom;

@RunWith(RobolectricTestRunner.class)
public class AdsBillingTest {

    /**
     * Set by openChat; each test arranges its routes, flags and settings first, then opens its own
     * screen.
     */
    private SingleBotActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.initSdk();
        TestSupport.storeBot("bot-2", "Helper", 1);
    }

    /**
     * Runs the full create, start and resume sequence, with the botToken extra naming the bot
     * stored in setUp.
     */
    private void openChat() {
        activity = Robolectric.buildActivity(SingleBotActivity.class, new Intent().putExtra("botToken", "bot-2")).setup().get();
    }

    /**
     * The interstitial's unit id is the key under which the last ad request date is kept, so the
     * tests read and set that date with it.
     */
    private String interstitialUnit() {
        return app().getString(R.string.admob_interstitial_unit_id);
    }

    @Test
    public void aRewardPostsTheHashAndAnEmptyAnswerShowsTheExpiredToast() throws Exception {
        // A first claim answered with a 200 must send one POST carrying the bot token in the
        // api_token header and the hash under raw in its JSON body.
        Pridatec.setSyncing(true);
        openChat();
        TestSupport.route("POST", "coins/reward", 200, "{\"coins\":1}");

        activity.requestRewardedAd("hash-1");

        RecordedRequest request = TestSupport.requestTo("POST", "coins/reward");
        assertNotNull(request);
        assertEquals("bot-2", request.getHeader("api_token"));
        assertEquals("hash-1", new JSONObject(request.getBody().readUtf8()).getString("raw"));

        // Rerouting the same endpoint to an empty body turns the next claim into the expired case,
        // which only shows a toast.
        TestSupport.route("POST", "coins/reward", 200, "");
        activity.requestRewardedAd("hash-2");
        waitFor("the expired toast", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Oops, it seems you tapped on an expired request"));
    }

    @Test
    public void theInterstitialShowsTheDialogWithItsTextAndTheAd() throws Exception {
        openChat(); // its sanity sync ends, and the interstitial loads
        // mInterstitialAd is a static field of BaseActivity, so the loaded ad is shared by every
        // screen; the test waits until the load has set it.
        waitFor("the interstitial", () -> BaseActivity.mInterstitialAd != null);

        // After this call the dialog carries the given text, the static ad is back to null because
        // it was shown, and a request date exists for the unit.
        activity.showInterstitial(false, true, activity.bot, "Leaving so soon?");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Leaving so soon?", shadowOf(dialog).getMessage().toString());
        assertNull("shown and dismissed", BaseActivity.mInterstitialAd);
        assertNotNull(Pridatec.getLastAdRequestDate(interstitialUnit()));

        // with billing on, the upgrade button starts billing: the stand-in offers the subscription, nobody pays
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Launching the flow is only logged as an event; premium must stay false, since no
        // purchase completes.
        waitFor("the billing flow", () -> !events("launched_billing_flow").isEmpty());
        assertFalse(Pridatec.isPremium(app()));

        // no ad left: leaving the screen goes back
        activity.showInterstitial(true, true, activity.bot, null);
        // With the ad already used up, this call shows nothing and the screen finishes.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRecentlyShownInterstitialIsSkippedAndTheScreenGoesBack() throws Exception {
        openChat();
        waitFor("the interstitial", () -> BaseActivity.mInterstitialAd != null);
        // Recording a request just now puts the unit inside its cool-down: no dialog appears, the
        // loaded ad stays unused, and the screen still finishes.
        Pridatec.setLastAdRequestDate(new DateTime(), interstitialUnit());

        activity.showInterstitial(true, true, activity.bot, "text");

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNotNull(BaseActivity.mInterstitialAd);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void billingIsRefusedWhenDisabled() throws Exception {
        Pridatec.setSyncing(true);
        // With the billing setting off, launchBillingFlow must log exactly one not-available event
        // and never reach the init event.
        TestSupport.meta(Pridatec.META_BILLING, false);
        openChat();

        activity.launchBillingFlow();

        assertEquals(1, events("error_billing_not_available").size());
        assertTrue(events("init_billing_flow").isEmpty());
    }

    @Test
    public void pickingALanguageSetsItAndClosesThePicker() throws Exception {
        Pridatec.setSyncing(true);
        openChat();

        // The picker is a fragment; idling the main looper lets its pending transaction and view
        // creation run before the fragment list is read.
        activity.showLangPicker(false);
        shadowOf(Looper.getMainLooper()).idle();

        Fragment picker = activity.getFragmentManager().getFragments().get(0);
        assertTrue(picker instanceof PickerLanguageBottom);
        // Rows are gathered by walking the picker's whole view tree, so the checks do not depend
        // on how its layout nests them.
        List<TextView> rows = new ArrayList<>();
        collect((ViewGroup) picker.getView(), rows);
        assertEquals("English", rows.get(1).getText().toString()); // the current language comes first
        TextView telugu = rows.stream().filter(r -> r.getText().toString().equals("తెలుగు")).findFirst().orElse(null);
        assertNotNull(telugu);

        // Picking Hindi must store the code hi, show the confirmation toast, log one
        // language_selected event and remove the picker fragment.
        rows.stream().filter(r -> r.getText().toString().equals("हिंदी")).findFirst().get().performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("hi", Pridatec.getLanguage());
        assertEquals("Got it, Language is now set to हिंदी", ShadowToast.getTextOfLatestToast());
        assertEquals(1, events("language_selected").size());
        assertTrue(activity.getFragmentManager().getFragments().isEmpty());
    }

    /**
     * Depth-first, in child order. Buttons are TextViews too, so they are collected as rows, and a
     * TextView is never descended into.
     */
    private static void collect(ViewGroup group, List<TextView> rows) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView) {
                rows.add((TextView) child);
            } else if (child instanceof ViewGroup) {
                collect((ViewGroup) child, rows);
            }
        }
    }
}
