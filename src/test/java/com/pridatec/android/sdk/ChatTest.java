/*
 * Robolectric tests of SingleBotActivity's chat: which stored messages it shows, where its bot
 * comes from, sending through the send.message broadcast with failed messages sent again and a
 * one-send-a-second limit, and how cards and their buttons render and act. The static helpers
 * build messages, buttons and cards in memory, and cards() binds the first message's row so its
 * card views can be checked and clicked. setUp stores bot-2 and the image picture and sets the
 * syncing flag, so no sanity sync runs beside the checks.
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

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager2.widget.ViewPager2;

import com.github.florent37.expansionpanel.ExpansionHeader;
import com.github.florent37.expansionpanel.ExpansionLayout;
import com.pridatec.android.sdk.activities.SingleBotActivity;
import com.pridatec.android.sdk.holders.NotExpandedAttachmentViewHolder;
import com.pridatec.android.sdk.models.Author;
import com.pridatec.android.sdk.models.Bot;
import com.pridatec.android.sdk.models.Button;
import com.pridatec.android.sdk.models.Element;
import com.pridatec.android.sdk.models.Message;
import com.thefinestartist.finestwebview.FinestWebViewActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dizitart.no2.objects.filters.ObjectFilters;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.initSdk();
        TestSupport.storeBot("bot-2", "Helper", 1);
        TestSupport.image("picture");
        Pridatec.setSyncing(true); // no sanity sync
    }

    /**
     * Runs the full create, start and resume sequence, so the screen reads the intent's extras as
     * it would on a real launch.
     */
    private SingleBotActivity chat(Intent intent) {
        return Robolectric.buildActivity(SingleBotActivity.class, intent).setup().get();
    }

    private SingleBotActivity chatWith(String token) {
        return chat(new Intent().putExtra("botToken", token));
    }

    /**
     * The author is the bot token; tests that need an outgoing message replace it with the sender
     * id. With no elements given, the message gets null elements rather than an empty list.
     */
    private static Message message(String id, String botToken, long created, Element... elements) {
        Message message = new Message();
        message.setId(id);
        message.setText("text of " + id);
        message.setBotToken(botToken);
        message.setAuthor(new Author(botToken, null, null));
        message.setCreated(created);
        message.setElements(elements.length > 0 ? List.of(elements) : null);
        return message;
    }

    private static Button button(String type, String title, String payload, String url) {
        Button button = new Button();
        button.setType(type);
        button.setTitle(title);
        button.setPayload(payload);
        button.setUrl(url);
        return button;
    }

    /**
     * The image URL points at the picture registered in setUp; the buttons are wrapped in an
     * ArrayList rather than kept as the immutable List.of result.
     */
    private static Element card(String actionUrl, Button... buttons) {
        Element element = new Element();
        element.setTitle("Card");
        element.setSubtitle("Subtitle");
        element.setImageUrl(TestSupport.url("images/picture.png"));
        element.setActionUrl(actionUrl);
        element.setButtons(new ArrayList<>(List.of(buttons)));
        return element;
    }

    /**
     * The chat picks up sends from this local broadcast, reading text, payload and action_type
     * from its extras.
     */
    private static void send(String text, String payload) {
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("send.message")
                .putExtra("text", text).putExtra("payload", payload).putExtra("action_type", "postback"));
    }

    /** The bound view of the first message, with its cards added. */
    private ViewGroup cards(SingleBotActivity activity) {
        // getView binds the row without a layout pass; idling the looper lets posted work, such as
        // adding the cards, finish before the row is read.
        View item = activity.messagesAdapter.getView(0, null, activity.findViewById(R.id.messagesList));
        shadowOf(Looper.getMainLooper()).idle();
        return item.findViewById(R.id.messageView);
    }

    private static android.widget.Button buttonOf(View card, int index) {
        return (android.widget.Button) ((ViewGroup) card.findViewById(R.id.buttonList)).getChildAt(index);
    }

    @Test
    public void theChatShowsItsBotsStoredMessagesAndNewOnes() throws Exception {
        // Three messages are stored out of creation order, one of them for bot-3; the chat must
        // show only bot-2's two, oldest first, so m-1 (created 1000) comes before m-2 (2000).
        Pridatec.getMessageRepository(app()).insert(message("m-2", "bot-2", 2000));
        Pridatec.getMessageRepository(app()).insert(message("m-1", "bot-2", 1000));
        Pridatec.getMessageRepository(app()).insert(message("m-9", "bot-3", 1500));

        SingleBotActivity activity = chatWith("bot-2");

        assertEquals("Helper", activity.bot.getDisplayName());
        assertEquals(2, activity.messagesAdapter.getCount());
        assertEquals("m-1", activity.messagesAdapter.getItem(0).getId());

        // The received broadcast carries the id, the bot token and the message as a JSON string;
        // its text must become the third item, appended at the end.
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("com.pridatec.message.received")
                .putExtra("id", "m-3").putExtra("bot_token", "bot-2").putExtra("message", "{\"text\":\"New\"}"));
        waitFor("the new message", () -> activity.messagesAdapter.getCount() == 3);
        assertEquals("New", activity.messagesAdapter.getItem(2).getText());
    }

    @Test
    public void theBotIsLoadedFromStateThenExtrasThenTheManifest() {
        // Precedence: a Bot saved in the instance state beats the Bot extra, which beats the
        // botToken extra; with no extras at all, the token and display name come from the app's
        // configured assistant.
        Bot saved = new Bot();
        saved.setToken("bot-saved");
        Bundle state = new Bundle();
        state.putSerializable("bot", saved);
        Bot extra = new Bot();
        extra.setToken("bot-extra");
        Intent intent = new Intent().putExtra("bot", extra).putExtra("botToken", "bot-2");

        assertEquals("bot-saved", Robolectric.buildActivity(SingleBotActivity.class, intent).setup(state).get().botToken);
        assertEquals("bot-extra", chat(intent).botToken);
        SingleBotActivity configured = chat(new Intent());
        assertEquals("pridatec-assistant", configured.botToken);
        assertEquals("Assistant", configured.bot.getDisplayName());
    }

    @Test
    public void sendingStoresThePublishedMessageAndFailedOnesAreSentAgain() throws Exception {
        // The broker is started before the chat opens, so the chat can subscribe and publish.
        TestSupport.broker();
        Pridatec.setUserId("user-1");
        // A stored outgoing message with status -1 (failed) must be sent again once the chat has
        // subscribed and end at status 1; its author is the sender id, as PridatecSendService sets
        // on the messages it creates.
        Message failed = message("m-failed", "bot-2", 500);
        failed.setAuthor(new Author(Pridatec.getSenderId(), null, null));
        failed.setPayload("RETRY");
        failed.setStatus(-1);
        Pridatec.getMessageRepository(app()).insert(failed);
        SingleBotActivity activity = chatWith("bot-2");
        waitFor("the failed message sent again once subscribed", () -> Pridatec.getMessageRepository(app())
                .find(ObjectFilters.eq("id", "m-failed")).firstOrDefault().getStatus() == 1);
        // Waiting a second after that resend keeps the next send outside the limit that
        // oneSendASecond checks.
        TestSupport.settle(1000); // one send a second

        // The new message is looked up by its payload, as the test does not choose its id; it must
        // be stored with the typed text, the sender id as author and status 1, and one postback
        // event must be logged.
        send("Hello", "HELLO_PAYLOAD");

        waitFor("the sent message", () -> {
            Message sent = Pridatec.getMessageRepository(app()).find(ObjectFilters.eq("payload", "HELLO_PAYLOAD")).firstOrDefault();
            return sent != null && sent.getStatus() == 1;
        });
        Message sent = Pridatec.getMessageRepository(app()).find(ObjectFilters.eq("payload", "HELLO_PAYLOAD")).firstOrDefault();
        assertEquals("Hello", sent.getText());
        assertEquals(Pridatec.getSenderId(), sent.getAuthor().getId());
        assertEquals(1, events("postback").size());
        assertTrue(activity.bot != null);
    }

    @Test
    public void oneSendASecond() throws Exception {
        // This test starts no broker, so the first send is waited on only until its status leaves
        // 0 (pending); a second send within the same second is refused with a toast and never
        // stored.
        chatWith("bot-2");

        send("First", "FIRST");
        waitFor("the first message", () -> {
            Message first = Pridatec.getMessageRepository(app()).find(ObjectFilters.eq("payload", "FIRST")).firstOrDefault();
            return first != null && first.getStatus() != 0;
        });
        send("Second", "SECOND");

        waitFor("the calm down toast", () -> "Yo, Calm down my friend \ud83d\ude0e".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(Pridatec.getMessageRepository(app()).find(ObjectFilters.eq("payload", "SECOND")).firstOrDefault());
    }

    @Test
    public void withoutABotTheSendIsRefused() throws Exception {
        // An empty token setting and an intent without extras leave the chat with no bot, so any
        // send is refused with the invalid-request toast.
        TestSupport.meta(Pridatec.META_TOKEN, "");
        chat(new Intent());

        send("Hello", "HELLO");

        waitFor("the refusal", () -> "Oops, your request is invalid, ignoring...".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void cardsShowTheirElementsAndButtonsAct() throws Exception {
        // The web_url button's URL is percent-encoded; clicking it must hand the decoded form,
        // space included, to the web view screen.
        Pridatec.getMessageRepository(app()).insert(message("m-1", "bot-2", 1000, card(null,
                button("postback", "Say hi", "HI", ""),
                button("web_url", "Open", "", "https%3A%2F%2Fexample.org%2Flearn%20b"),
                button("share", "Share", "", "https://example.org/s"),
                button("element_attachment", "Attach", "", ""))));
        SingleBotActivity activity = chatWith("bot-2");
        // Listening starts before any click, so every send.message and attachment.chooser
        // broadcast is captured in the order it was sent.
        List<Intent> sent = TestSupport.localBroadcasts("send.message", "attachment.chooser");

        View card = cards(activity).getChildAt(0);

        assertEquals("Card", ((TextView) card.findViewById(R.id.cardTitle)).getText().toString());
        assertEquals("Subtitle", ((TextView) card.findViewById(R.id.cardSubTitle)).getText().toString());
        // The card image loads asynchronously, hence the wait.
        waitFor("the card image", () -> ((ImageView) card.findViewById(R.id.cardImage)).getDrawable() != null);

        // Buttons sit on the card in the order of the element's button list.
        buttonOf(card, 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("HI", sent.get(0).getStringExtra("payload"));
        assertEquals("postback", sent.get(0).getStringExtra("action_type"));

        buttonOf(card, 1).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(FinestWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://example.org/learn b", web.getStringExtra("url"));

        // A share button opens the system chooser, wrapping an intent whose EXTRA_TEXT is the
        // button's URL.
        buttonOf(card, 2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("https://example.org/s",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // The attachment button broadcasts attachment.chooser, found as the last captured intent.
        buttonOf(card, 3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("attachment.chooser", sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void aCardOpensItsActionUrlElseOffersItsButtons() throws Exception {
        // The first card has an action URL and no buttons; the second has no action URL and four
        // buttons, two of them with the same title.
        Pridatec.getMessageRepository(app()).insert(message("m-1", "bot-2", 1000,
                card("https://example.org/card"),
                card(null, button("postback", "Yes", "YES", ""), button("postback", "Yes", "AGAIN", ""),
                        button("web_url", "Site", "", "https://example.org"), button("element_share", "Share", "", "u"))));
        SingleBotActivity activity = chatWith("bot-2");
        ViewGroup cards = cards(activity);

        // A card with an action URL opens it directly when clicked.
        cards.getChildAt(0).performClick();
        assertEquals("https://example.org/card", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));

        // Without one, a click offers the buttons in a dialog: only 2 of the 4 appear, with Site
        // second, so the repeated title appears once and the element_share button is left out.
        cards.getChildAt(1).performClick();
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        assertEquals("Site", dialog.getListView().getAdapter().getItem(1));
    }

    @Test
    public void theLastMatchingTagRuleDecidesTheButtonsAction() throws Exception {
        // Each button's tag is kind:value. The earn button keeps its payload, a postback that also
        // has a URL becomes a url tag, share keeps its URL, and element_attachment drops both
        // payload and URL.
        Pridatec.getMessageRepository(app()).insert(message("m-1", "bot-2", 1000, card(null,
                button("earn", "Earn", "HASH", ""),
                button("postback", "Both", "P", "https://example.org"),
                button("share", "Share", "P", "https://example.org/s"),
                button("element_attachment", "Attach", "P", "https://example.org"))));
        View card = cards(chatWith("bot-2")).getChildAt(0);

        assertEquals("earn:HASH", buttonOf(card, 0).getTag());
        assertEquals("url:https://example.org", buttonOf(card, 1).getTag());
        assertEquals("share:https://example.org/s", buttonOf(card, 2).getTag());
        assertEquals("attachment:", buttonOf(card, 3).getTag());
        // The action type is kept under a second tag key; for the earn button it is postback.
        assertEquals("postback", buttonOf(card, 0).getTag(R.id.ACTION_TYPE_KEY));
    }

    @Test
    public void touchingTheCardsStopsThePagerOnlyUntilTheFingerLifts() throws Exception {
        // The pager subclass records each setUserInputEnabled call, so the test can see swipes
        // being turned off and back on.
        SingleBotActivity activity = chatWith("bot-2");
        AtomicBoolean swipes = new AtomicBoolean(true);
        ViewPager2 pager = new ViewPager2(activity) {
            @Override
            public void setUserInputEnabled(boolean enabled) {
                swipes.set(enabled);
            }
        };
        // The pager gets the R.id.pager id and joins the activity's content before the holder is
        // made, as the bubble's touch handling acts on it.
        pager.setId(R.id.pager);
        activity.addContentView(pager, new ViewGroup.LayoutParams(1, 1));
        View item = LayoutInflater.from(activity).inflate(R.layout.item_custom_not_expanded_attachment, new FrameLayout(activity), true);
        new NotExpandedAttachmentViewHolder(item);
        View bubble = item.findViewById(R.id.bubble);

        // ACTION_DOWN on the bubble must turn pager swipes off, and the ACTION_UP that follows
        // must turn them back on.
        bubble.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertFalse(swipes.get());
        bubble.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
        assertTrue(swipes.get());
    }

    @Test
    public void addDynamicLayoutPutsTheFirstButtonInTheHeaderAndTheRestInTheLayout() throws Exception {
        SingleBotActivity activity = chatWith("bot-2");
        // Inflated without a parent, then bound to a message whose single card has an empty image
        // URL.
        View item = LayoutInflater.from(activity).inflate(R.layout.item_custom_not_expanded_attachment, null);
        NotExpandedAttachmentViewHolder holder = new NotExpandedAttachmentViewHolder(item);
        Element element = card(null);
        element.setImageUrl("");
        holder.onBind(message("m-1", "bot-2", 1000, element));
        List<Button> buttons = List.of(button("postback", "One", "1", ""), button("postback", "Two", "2", ""),
                button("web_url", "Three", "", "https://example.org"));

        // With three buttons, the first becomes an ExpansionHeader at position 0 of buttonList,
        // and the other two go inside the returned ExpansionLayout at position 1, which starts
        // collapsed and expands when the header is clicked.
        ExpansionLayout layout = holder.addDynamicLayout(activity, buttons, false, 3, false);

        ViewGroup buttonList = item.findViewById(R.id.buttonList);
        assertTrue(buttonList.getChildAt(0) instanceof ExpansionHeader);
        assertEquals(layout, buttonList.getChildAt(1));
        assertEquals(2, ((ViewGroup) layout.getChildAt(0)).getChildCount());
        assertTrue(!layout.isExpanded());
        buttonList.getChildAt(0).performClick();
        assertTrue(layout.isExpanded());
    }
}
