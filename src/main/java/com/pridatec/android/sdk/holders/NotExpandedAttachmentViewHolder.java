/*
 * Renders an incoming chat message whose elements appear as a horizontally scrolling row of cards.
 * Each card has a title, an optional subtitle, an image and a vertical list of buttons. onBind
 * clears the message container, inflates one card per element and fills it, building each button
 * through getThemedButton, which encodes the button's action into a string tag such as "text:",
 * "url:" or "share:". ButtonClickListener later reads that tag and does one of three things:
 * broadcasts a local intent, asks the hosting SingleBotActivity for a rewarded ad, or opens a URL
 * in a Chrome tab; ElementClickListener handles taps on the card itself. A touch listener on the
 * scrolling bubble turns off swiping in the activity's ViewPager2 while the row is touched, so
 * horizontal drags scroll the cards and not the pages.
 */
package com.pridatec.android.sdk.holders;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.pridatec.android.sdk.Pridatec;
import com.pridatec.android.sdk.R;
import com.pridatec.android.sdk.activities.SingleBotActivity;
import com.pridatec.android.sdk.helpers.FirebaseAnalyticsHelper;
import com.pridatec.android.sdk.helpers.LogUtils;
import com.pridatec.android.sdk.helpers.ViewUtils;
import com.pridatec.android.sdk.helpers.chrome.ChromeTabUtils;
import com.pridatec.android.sdk.models.Button;
import com.pridatec.android.sdk.models.Element;
import com.pridatec.android.sdk.models.Message;
import com.github.florent37.expansionpanel.ExpansionHeader;
import com.github.florent37.expansionpanel.ExpansionLayout;
import com.stfalcon.chatkit.messages.MessageHolders;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class NotExpandedAttachmentViewHolder extends MessageHolders.BaseIncomingMessageViewHolder<Message> {

    private static final String TAG = NotExpandedAttachmentViewHolder.class.getSimpleName();
    /**
     * Container that receives one inflated card per element; it is cleared at the start of every
     * bind that gets past the early return.
     */
    private ViewGroup messageView;
    /**
     * Horizontally scrolling wrapper around messageView; its touch listener decides between this
     * scroll and the pager, and it is animated in when the item at position 0 binds.
     */
    private HorizontalScrollView bubble;

    /**
     * Button list of the card most recently built in onBind, reassigned for every element;
     * addDynamicLayout appends into whichever card this points at.
     */
    private ViewGroup buttonListView;
    /**
     * Created with no explicit looper, so it posts to the looper of the thread that constructs the
     * holder; onBind uses it to defer adding cards at position 0 and clears its queue on every
     * rebind.
     */
    private Handler mHandler = new Handler();

    /**
     * Callback contract that receives a share URL.
     */
    public interface ShareButtonListener {
        void onShareClick(String url);
    }

    /**
     * Looks up the card container and the scrolling bubble once per holder and attaches the touch
     * handler; both fields start null, so both blocks run here.
     */
    public NotExpandedAttachmentViewHolder(View itemView) {
        super(itemView);
        if (this.messageView == null) {
            this.messageView = itemView.findViewById(R.id.messageView);
        }

        if (this.bubble == null) {
            this.bubble = itemView.findViewById(R.id.bubble);
            // Every touch on the bubble looks up a ViewPager2 with id pager in the hosting
            // activity and, if one exists, turns off its swiping. Swiping comes back only on
            // ACTION_UP or ACTION_CANCEL, so a gesture that starts on the cards cannot page the
            // pager. Returning false leaves the event to the scroll view's own handling.
            this.bubble.setOnTouchListener(new View.OnTouchListener() {
                // Slop read once when the listener is created; a horizontal move of more than this
                // many pixels counts as a drag.
                public int mTouchSlop = ViewConfiguration.get(ViewUtils.getBaseActivity(bubble)).getScaledTouchSlop();
                // Raw screen X of the last ACTION_DOWN, reset to 0 when the gesture ends.
                public float rawX;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    ViewPager2 pager = null;
                    ViewGroup pagerView = ViewUtils.getBaseActivity(v).findViewById(R.id.pager);
                    if (pagerView instanceof ViewPager2)
                        pager = (ViewPager2) pagerView;

                    if (pager != null) {
                        // Applied on every event of the gesture, moves included, not only on the
                        // first down.
                        pager.setUserInputEnabled(false);
                        switch (event.getActionMasked()) {
                            case MotionEvent.ACTION_DOWN:
                                // Stops ancestors from taking the gesture from its very start.
                                bubble.getParent().requestDisallowInterceptTouchEvent(true);
                                rawX = event.getRawX();
                                LogUtils.d(TAG, "disabled bubbled pager touch event: rawX: " + rawX);
                                break;
                            case MotionEvent.ACTION_CANCEL:
                            case MotionEvent.ACTION_UP:
                                LogUtils.d(TAG, "enabled bubbled pager touch event");
                                pager.setUserInputEnabled(true);
                                bubble.getParent().requestDisallowInterceptTouchEvent(false);
                                rawX = 0;
                                break;
                            case MotionEvent.ACTION_MOVE:
                                // Example: with a slop of 8 px, a finger that went down at x=100
                                // and is now at x=109 has moved 9 px, so interception stays
                                // blocked.
                                if (Math.abs(rawX - event.getRawX()) > mTouchSlop) {
                                    bubble.getParent().requestDisallowInterceptTouchEvent(true);
                                }
                                break;
                            // Only logged; execution falls through to default.
                            case MotionEvent.ACTION_OUTSIDE:
                                LogUtils.d(TAG, "igoring outside event, " + rawX);
                            default:
                                break;
                        }
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Dispatches a button tap using the string tag set in getThemedButton or getElementButton. The
     * markers are tested with contains in the fixed order text, earn, url, share, attachment, so
     * the first marker found in the tag decides the branch. The constructor's button supplies the
     * context for broadcasts and toasts, and isAd is passed on when opening URLs.
     */
    public class ButtonClickListener implements View.OnClickListener {
        private android.widget.Button button;
        private boolean isAd;

        public ButtonClickListener(android.widget.Button button, boolean isAd) {
            this.button = button;
            this.isAd = isAd;
        }

        @Override
        public void onClick(View v) {
            android.widget.Button clickedButton = (android.widget.Button) v;

            // A button whose data produced no tag (no payload, URL or recognised type) does
            // nothing.
            if (clickedButton.getTag() == null)
                return;

            LogUtils.d(TAG, "tag to process: " + clickedButton.getTag().toString());

            if (clickedButton.getTag().toString().contains("text:")) {
                // Splitting on the marker gives the empty prefix and the payload, e.g. "text:yes"
                // gives ["", "yes"]. A tag ending in the marker yields one part because trailing
                // empty strings are dropped, and a marker that appears twice yields three; neither
                // case sends anything.
                String[] parts = clickedButton.getTag().toString().split("text:");
                if (parts.length == 2) {
                    try {
                        Intent intent = new Intent("send.message");
                        // The visible title is sent as the message text, while the payload travels
                        // as a separate extra.
                        intent.putExtra("text", clickedButton.getText().toString());
                        intent.putExtra("payload", parts[1]);

                        String actionType = "";
                        // The secondary tag is set to "postback" when each button is built, so
                        // action_type is normally present.
                        if (clickedButton.getTag(R.id.ACTION_TYPE_KEY) != null)
                            actionType = String.valueOf(clickedButton.getTag(R.id.ACTION_TYPE_KEY));
                        if (!StringUtils.isEmpty(actionType))
                            intent.putExtra("action_type", actionType);

                        LocalBroadcastManager.getInstance(this.button.getContext()).sendBroadcast(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (clickedButton.getTag().toString().contains("earn:")) {
                // A rewarded ad can only be requested when the button's context is a
                // SingleBotActivity; in any other context the tap is ignored.
                if (this.button.getContext() instanceof SingleBotActivity) {
                    String[] parts = clickedButton.getTag().toString().split("earn:");
                    String amount = "";
                    if (parts.length == 2)
                        amount = parts[1];

                    // An "earn:" tag with nothing after the marker leaves amount empty and
                    // requests no ad.
                    if (!amount.isEmpty())
                        ((SingleBotActivity) this.button.getContext()).requestRewardedAd(amount);
                }
            } else if (clickedButton.getTag().toString().contains("url:")) {
                String[] parts = clickedButton.getTag().toString().split("url:");
                if (parts.length == 2) {
                    try {
                        LogUtils.d("AttachmentViewHolder", parts[1]);
                        // URLs are stored encoded in the tag and decoded here, e.g. "a%2Fb"
                        // becomes "a/b"; URLDecoder also turns each plus sign into a space.
                        String url = URLDecoder.decode(parts[1], "UTF-8");
                        ChromeTabUtils.getInstance(ViewUtils.getBaseActivity(v)).openWithAbstract(v, url, this.isAd);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Decoding or opening failures are shown to the user with the button title
                        // instead of being propagated.
                        Toast.makeText(this.button.getContext(), "Error happened in loading the " + clickedButton.getText(), Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (clickedButton.getTag().toString().contains("share:")) {
                String[] parts = clickedButton.getTag().toString().split("share:");
                if (parts.length == 2) {
                    try {
                        String url = URLDecoder.decode(parts[1], "UTF-8");
                        // Sharing is handed to whatever receiver is registered for message.share,
                        // through the local broadcast.
                        Intent intent = new Intent("message.share");
                        intent.putExtra("url", url);
                        LocalBroadcastManager.getInstance(this.button.getContext()).sendBroadcast(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this.button.getContext(), "Error happened in loading the " + clickedButton.getText(), Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (clickedButton.getTag().toString().contains("attachment:")) {
                // Carries no extras, since the attachment: tag has nothing after its marker.
                Intent intent = new Intent("attachment.chooser");
                LocalBroadcastManager.getInstance(this.button.getContext()).sendBroadcast(intent);
            }
        }
    }


    /**
     * Handles a tap on a whole card. An element with an action URL opens that URL; otherwise an
     * element with buttons shows a dialog listing them, and anything else is only logged.
     */
    public class ElementClickListener implements View.OnClickListener {
        private View view;
        private Element element;

        public ElementClickListener(View view, Element element) {
            this.view = view;
            this.element = element;
        }

        @Override
        public void onClick(View v) {
            // Sent for every card tap, before deciding what the tap does.
            FirebaseAnalyticsHelper.getInstance(v.getContext()).sendEvent("element_clicked");
            if (this.element != null &&
                    this.element.getActionUrl() != null && !this.element.getActionUrl().isEmpty()) {
                String url = this.element.getActionUrl();
                // An element counts as an ad when its title contains "ad:" in any letter case,
                // e.g. "Ad: Offer".
                boolean ad = this.element.getTitle() != null && this.element.getTitle().toLowerCase().contains("ad:");
                ChromeTabUtils.getInstance(ViewUtils.getBaseActivity(v)).openWithAbstract(v, url, ad);
            } else if (this.element != null &&
                    this.element.getButtons() != null && !this.element.getButtons().isEmpty()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext())
                        .setTitle(this.element.getTitle());
                // filteredButtons and items are filled in step, so a dialog row index picks the
                // matching button.
                final List<Button> filteredButtons = new ArrayList<>();
                List<String> items = new ArrayList<>();
                for (Button button : this.element.getButtons()) {
                    // Keeps only postback and web_url buttons, and only the first button for each
                    // title; e.g. two buttons titled "Yes" appear once, as the earlier one.
                    if (!items.contains(button.getTitle()) && !button.getType().isEmpty() && (
                            button.getType().equalsIgnoreCase("postback") ||
                                    button.getType().equalsIgnoreCase("web_url"))) {
                        items.add(button.getTitle());
                        filteredButtons.add(button);
                    }
                }

                builder.setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LogUtils.d(TAG, "clicked: " + which);
                        if (filteredButtons.size() >= which) {
                            Button selectedButton = filteredButtons.get(which);
                            // A payload wins over a URL when a button has both.
                            if (selectedButton.getPayload() != null && !selectedButton.getPayload().isEmpty()) {
                                Intent intent = new Intent("send.message");
                                intent.putExtra("text", selectedButton.getTitle());
                                intent.putExtra("payload", selectedButton.getPayload());
                                // Unlike direct button taps, these broadcasts carry a fixed
                                // action_type and a dialog flag.
                                intent.putExtra("action_type", "element_click");
                                intent.putExtra("dialog", true);
                                LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(intent);
                            } else if (selectedButton.getUrl() != null && !selectedButton.getUrl().isEmpty()) {
                                try {
                                    String url = URLDecoder.decode(selectedButton.getUrl(), "UTF-8");
                                    ChromeTabUtils.getInstance(ViewUtils.getBaseActivity(v)).openWithAbstract(v, url, false);
                                } catch (Exception e) {
                                    // Failures are logged with an event key and not shown to the
                                    // user.
                                    LogUtils.e(ViewUtils.getBaseActivity(v), TAG, e.getMessage(), "error_in_open_url");
                                }
                            }

                        }
                    }
                });
                builder.show();
            } else {
                LogUtils.d(TAG, "skipping any non relevant click");
            }
        }
    }

    /**
     * Rebuilds the card row for a message. It returns early, leaving the previous cards in place,
     * when there are no elements or a view or context is missing. Otherwise each element gets a
     * card, and a failure while building one card is logged and skipped so the remaining elements
     * still render.
     */
    @Override
    public void onBind(Message message) {
        super.onBind(message);
        LogUtils.d(TAG, "starting bind for message id: " + message.getId());
        if (message.getElements() == null || message.getElements().isEmpty() ||
                this.bubble == null || this.messageView == null || this.messageView.getContext() == null) {
            LogUtils.d(TAG, "ending bind for message id: " + message.getId());
            return;
        }

        List<Element> elements = message.getElements();
        // Holders are recycled, so cards from the previously bound message, including those still
        // waiting to be posted, must be removed before new ones are added.
        mHandler.removeCallbacksAndMessages(null);
        if (this.messageView != null)
            this.messageView.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(this.messageView.getContext());
        for (Element element : elements) {
            // Inflated without attaching, so the card can be added later, either at once or
            // through the handler.
            View singleCard = inflater.inflate(R.layout.item_custom_not_expanded_element_card, this.messageView, false);

            try {
                boolean isAd = element.getTitle() != null && element.getTitle().toLowerCase().contains("ad:");
                MaterialCardView cardView = singleCard.findViewById(R.id.cardView);
                cardView.setCardBackgroundColor(ContextCompat.getColorStateList(this.messageView.getContext(), R.color.colorPrimaryBackground));

                TextView cardTitle = singleCard.findViewById(R.id.cardTitle);
                cardTitle.setText(element.getTitle());
                this.buttonListView = singleCard.findViewById(R.id.buttonList);
                // Falls back to the cardViewList id when the layout has no buttonList view.
                if (this.buttonListView == null) buttonListView = singleCard.findViewById(R.id.cardViewList);

                TextView cardSubTitle = singleCard.findViewById(R.id.cardSubTitle);
                if (element.getSubtitle() != null && !element.getSubtitle().isEmpty()) {
                    cardSubTitle.setVisibility(View.VISIBLE);
                    cardSubTitle.setText(element.getSubtitle());
                } else {
                    cardSubTitle.setText("");
                    cardSubTitle.setVisibility(View.GONE);
                    // Without a subtitle, the title may use up to two lines.
                    cardTitle.setMaxLines(2);
                }

                ImageView cardImage = singleCard.findViewById(R.id.cardImage);
                cardImage.setVisibility(View.VISIBLE);
                // With no image URL, the image is hidden only when the message has a single
                // element; in a multi-element row it stays visible.
                if (!element.getImageUrl().isEmpty()) {
                    cardImage.setVisibility(View.VISIBLE);
                    getImageLoader().loadImage(cardImage, element.getImageUrl(), null);
                } else if (message.getElements().size() == 1) {
                    cardImage.setVisibility(View.GONE);
                }

                // Zero when the element has no button list.
                int buttonCount = element.getButtons() != null ? element.getButtons().size() : 0;
                if (this.buttonListView instanceof LinearLayout) {
                    ((LinearLayout) this.buttonListView).setOrientation(LinearLayout.VERTICAL);
                    // A lone button is centred horizontally.
                    if (buttonCount == 1)
                        ((LinearLayout) this.buttonListView).setGravity(Gravity.CENTER_HORIZONTAL);
                }

                if (element.getButtons() != null) {
                    for (Button button : element.getButtons()) {
                        this.buttonListView.addView(getThemedButton(this.messageView.getContext(), button, isAd));
                    }
                }

                // Card taps go to ElementClickListener, while taps on buttons inside the card go
                // to each button's own listener.
                singleCard.setOnClickListener(new ElementClickListener(singleCard, element));

                // At adapter position 0, cards are added through the handler queue after the
                // current bind returns, and each added card restarts the slide_up animation on the
                // bubble. Other positions add their cards immediately.
                if (getLayoutPosition() == 0) {
                    mHandler.post(() -> {
                        LogUtils.d(TAG, "processed through handler queue");
                        this.messageView.addView(singleCard);
                        final Animation animation = AnimationUtils.loadAnimation(ViewUtils.getBaseActivity(bubble), R.anim.slide_up);
                        animation.setStartOffset(0);
                        bubble.startAnimation(animation);

                        // Resets any vertical offset on the bubble to 0 over the system animation
                        // time.
                        bubble.animate()
                                .translationY(0)
                                .setDuration(Pridatec.getSystemAnimationTime(ViewUtils.getBaseActivity(bubble))).start();
                    });
                } else {
                    LogUtils.d(TAG, "processed through normal UI thread");
                    this.messageView.addView(singleCard);
                }
            } catch (Exception e) {
                // A failure here drops this card only; the loop goes on to the next element.
                LogUtils.e(ViewUtils.getBaseActivity(this.messageView), TAG, e.getMessage(), "attachment_load_error");
            }
        }

        LogUtils.d(TAG, "ending bind for message id: " + message.getId());
    }

    /**
     * Builds a full-width card button and encodes its action into the view tag. Later tag
     * assignments replace earlier ones, so the priority is attachment, then share, then url, then
     * text or earn. Example: type "share" with payload "p" and URL "u" first gets "text:p", then
     * "url:u", and ends as "share:u"; type "element_share" skips the url step.
     */
    private android.widget.Button getThemedButton(Context context, Button button, boolean isAd) {
        // Created with materialButtonToggleGroupStyle as its default style attribute.
        MaterialButton themedButton = new MaterialButton(context, null, R.attr.materialButtonToggleGroupStyle);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // The same 2sdp margin is applied on all four sides.
        params.rightMargin = params.leftMargin = context.getResources().getDimensionPixelSize(R.dimen._2sdp);
        params.topMargin = context.getResources().getDimensionPixelSize(R.dimen._2sdp);
        params.bottomMargin = context.getResources().getDimensionPixelSize(R.dimen._2sdp);

        themedButton.setElevation(2f);
        themedButton.setCornerRadius(context.getResources().getDimensionPixelSize(R.dimen._4sdp));
        themedButton.setBackgroundTintList(ContextCompat.getColorStateList(this.messageView.getContext(), R.color.colorButtonNormal));
        themedButton.setTextColor(ContextCompat.getColorStateList(this.messageView.getContext(), R.color.white));
        themedButton.setLayoutParams(params);
        themedButton.setGravity(Gravity.CENTER);
        themedButton.setText(button.getTitle());
        themedButton.setAllCaps(false);
        // Secondary tag, read back as action_type when a text: tag is tapped.
        themedButton.setTag(R.id.ACTION_TYPE_KEY, "postback");
        // These calls need payload, URL and type to be non-null; an empty string means the field
        // is absent.
        if (!button.getPayload().isEmpty()) {
            if(button.getType().equalsIgnoreCase("earn")) {
                themedButton.setTag("earn:" + button.getPayload());
            } else {
                themedButton.setTag("text:" + button.getPayload());
            }
        }
        if (!button.getUrl().isEmpty() && !button.getType().equalsIgnoreCase("element_share")) {
            themedButton.setTag("url:" + button.getUrl());
        }
        if (!button.getUrl().isEmpty() && !button.getType().isEmpty() &&
                (button.getType().equalsIgnoreCase("element_share") || button.getType().equalsIgnoreCase("share"))) {
            themedButton.setTag("share:" + button.getUrl());
        }
        if (!button.getType().isEmpty() && button.getType().equalsIgnoreCase("element_attachment")) {
            themedButton.setTag("attachment:");
        }

        themedButton.setMinimumHeight(context.getResources().getDimensionPixelOffset(R.dimen._24sdp));
        themedButton.setOnClickListener(new ButtonClickListener(themedButton, isAd));
        return themedButton;
    }

    /**
     * Builds a compact single-line button with the same tag encoding and priority as
     * getThemedButton. usePrimaryColor selects a borderless style with primary text colour;
     * otherwise it is a default MaterialButton tinted with the normal button colour, with white
     * text. Params passed in by the caller are used as given.
     */
    private android.widget.Button getElementButton(Context context, Button button, boolean usePrimaryColor, int buttonCount, ViewGroup.LayoutParams params, boolean isAd) {
        MaterialButton elementButton;
        if (usePrimaryColor) {
            elementButton = new MaterialButton(context, null, R.attr.borderlessButtonStyle);
        } else {
            elementButton = new MaterialButton(messageView.getContext());
        }
        // Null params become a LinearLayout entry with weight 1, MATCH_PARENT wide for a single
        // button and WRAP_CONTENT for more than one.
        if (params == null)
            params = new LinearLayout.LayoutParams(
                    buttonCount == 1 ? LinearLayout.LayoutParams.MATCH_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1F
            );
        int textColorId = usePrimaryColor ? R.color.colorPrimaryText : R.color.white;

        if (!usePrimaryColor)
            elementButton.setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.colorButtonNormal));
        // With several buttons, text is aligned to the start instead of centred.
        if (buttonCount > 1)
            elementButton.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        int paddingX = context.getResources().getDimensionPixelSize(R.dimen._2sdp);
        int paddingY = context.getResources().getDimensionPixelSize(R.dimen._6sdp);
        elementButton.setPadding(paddingX, paddingY, paddingX, paddingY);
        elementButton.setTextColor(ContextCompat.getColorStateList(context, textColorId));
        elementButton.setLayoutParams(params);
        elementButton.setText(button.getTitle());
        elementButton.setMaxLines(1);
        elementButton.setEllipsize(TextUtils.TruncateAt.END);
        elementButton.setAllCaps(false);
        // The size is already in pixels, so COMPLEX_UNIT_PX keeps it from being scaled a second
        // time.
        elementButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen._11ssp));
        elementButton.setTag(R.id.ACTION_TYPE_KEY, "postback");
        elementButton.setIncludeFontPadding(false);
        // Zeroing both the TextView and View minimums lets the padding and text alone set the
        // size.
        elementButton.setMinWidth(0);
        elementButton.setMinHeight(0);
        elementButton.setMinimumHeight(0);
        elementButton.setMinimumWidth(0);

        if (!button.getPayload().isEmpty()) {
            if(button.getType().equalsIgnoreCase("earn")) {
                elementButton.setTag("earn:" + button.getPayload());
            } else {
                elementButton.setTag("text:" + button.getPayload());
            }
        }
        if (!button.getUrl().isEmpty() && !button.getType().equalsIgnoreCase("element_share")) {
            elementButton.setTag("url:" + button.getUrl());
        }
        if (!button.getUrl().isEmpty() && !button.getType().isEmpty() &&
                (button.getType().equalsIgnoreCase("element_share") || button.getType().equalsIgnoreCase("share"))) {
            elementButton.setTag("share:" + button.getUrl());
        }
        if (!button.getType().isEmpty() && button.getType().equalsIgnoreCase("element_attachment")) {
            elementButton.setTag("attachment:");
        }

        elementButton.setOnClickListener(new ButtonClickListener(elementButton, isAd));
        return elementButton;
    }

    /**
     * Builds a collapsible-panel header: a RelativeLayout holding the action button at the start
     * and a grey indicator icon at the end, both centred vertically. The indicator is registered
     * with the header, and the button keeps its own click listener, so tapping it runs the
     * button's action.
     */
    @NonNull
    private ExpansionHeader createExpansionHeader(Context context, Button button, boolean usePrimaryColor, int buttonCount,
                                      boolean isAd) {
        ExpansionHeader header = new ExpansionHeader(context);

        RelativeLayout relativeLayout = new RelativeLayout(context);
        header.addView(relativeLayout, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        AppCompatImageView headerIndicator = new AppCompatImageView(context);
        headerIndicator.setImageDrawable(ContextCompat.getDrawable(context,
                R.drawable.ic_expansion_header_indicator_grey_24dp));

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        relativeLayout.addView(headerIndicator, layoutParams);

        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        buttonParams.addRule(RelativeLayout.CENTER_VERTICAL);
        // The same params object goes to getElementButton, which then uses it as given instead of
        // building a weighted default.
        relativeLayout.addView(getElementButton(context, button, usePrimaryColor, buttonCount, buttonParams, isAd), buttonParams);

        header.setExpansionHeaderIndicator(headerIndicator);

        return header;
    }

    /**
     * Builds the expandable body: a vertical, start-aligned list of buttons for every entry except
     * the first, which the header already shows. Example: with three buttons, the body holds the
     * second and third. A list with one or no buttons gives an empty body.
     */
    @NonNull
    private ExpansionLayout createExpansionLayout(Context context, List<Button> buttons, boolean usePrimaryColor,
                                      int buttonCount, boolean isAd) {
        ExpansionLayout expansionLayout = new ExpansionLayout(context);

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.START);
        int index = 0;
        // ignoring first one as it is already being used as clickable button
        for (Button buttonItem : buttons) {
            if (index > 0) {
                android.widget.Button clickableChildButton  = getElementButton(context, buttonItem, usePrimaryColor, buttonCount, null, isAd);
                linearLayout.addView(clickableChildButton);
            }
            index++;
        }

        expansionLayout.addView(linearLayout);
        return expansionLayout;
    }

    /**
     * Takes a dimension resource's pixel size, multiplies it by the display density, and rounds to
     * the nearest integer by adding 0.5 before truncating; e.g. 10 px at density 2.0 gives 20.
     */
    private int dp_to_px(Context context, int dimension) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (context.getResources().getDimensionPixelSize(dimension) * scale + 0.5f);
    }

    /**
     * Appends a header and its expansion body to buttonListView, which is the button list of the
     * card built last in onBind. buttons must hold at least one entry, because the first becomes
     * the header's button. The header is added before the body so it sits above it, and
     * setExpansionLayout links the two.
     */
    public ExpansionLayout addDynamicLayout(Context context, List<Button> buttons, boolean usePrimaryColor,
                                int buttonCount, boolean isAd) {
        ExpansionHeader header = createExpansionHeader(context, buttons.get(0), usePrimaryColor,
                buttonCount, isAd);
        ExpansionLayout expansionLayout = createExpansionLayout(context, buttons, usePrimaryColor, buttonCount,
                isAd);

        header.setExpansionLayout(expansionLayout);
        buttonListView.addView(header, RelativeLayout.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonListView.addView(expansionLayout, RelativeLayout.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        return expansionLayout;
    }
}
