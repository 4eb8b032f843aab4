/** Stand-in for ChatKit's MessagesListAdapter (the real library is an AAR needing the Android build): a
 *  platform BaseAdapter keeping messages oldest first (newest at the bottom); messages a registered
 *  content type claims get that type's holder, others a plain TextView with their text. */
package com.stfalcon.chatkit.messages;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * getView gives a message claimed by the first matching registered type that type's holder, reused
 * from a recycled view whose HolderTag names the same type or else built through its (View)
 * constructor on a freshly inflated layout; unclaimed messages get a padded TextView marked with
 * TEXT_VIEW_TAG, end-aligned when the author's id equals senderId.
 */
public class MessagesListAdapter<M extends IMessage> extends BaseAdapter {

    private static final Object TEXT_VIEW_TAG = new Object();

    private final String senderId;
    private final MessageHolders holders;
    private final ImageLoader imageLoader;
    private final List<M> items = new ArrayList<>();

    public MessagesListAdapter(String senderId, MessageHolders holders, ImageLoader imageLoader) {
        this.senderId = senderId;
        this.holders = holders != null ? holders : new MessageHolders();
        this.imageLoader = imageLoader;
    }

    /** Adds the newest message at the bottom. The list (a MessagesList) follows it when it was showing the bottom. */
    public void addToStart(M message, boolean scroll) {
        // The scroll argument is ignored in this stub, whereas ChatKit's adapter scrolls to the
        // newest message when it is true.
        items.add(message);
        notifyDataSetChanged();
    }

    /** Adds older messages above the shown ones: given newest first, or oldest first when reverse is true. */
    public void addToEnd(List<M> messages, boolean reverse) {
        List<M> older = new ArrayList<>(messages);
        if (!reverse) {
            java.util.Collections.reverse(older);
        }
        items.addAll(0, older);
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public M getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        M message = items.get(position);
        MessageHolders.ContentType type = contentTypeFor(message);
        if (type == null) {
            return textView(message, convertView, parent);
        }
        MessageHolders.BaseMessageViewHolder<M> holder = null;
        if (convertView != null && convertView.getTag() instanceof HolderTag
                && ((HolderTag) convertView.getTag()).type == type) {
            holder = ((HolderTag) convertView.getTag()).holder;
        }
        if (holder == null) {
            View view = LayoutInflater.from(parent.getContext()).inflate(type.layoutRes, parent, false);
            try {
                holder = type.holderClass.getConstructor(View.class).newInstance(view);
            } catch (ReflectiveOperationException e) {
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                throw new RuntimeException("cannot create " + type.holderClass.getName(), cause);
            }
            view.setTag(new HolderTag(type, holder));
        }
        holder.setUp(imageLoader, position);
        holder.onBind(message);
        return holder.itemView;
    }

    @SuppressWarnings("unchecked")
    private MessageHolders.ContentType contentTypeFor(M message) {
        for (MessageHolders.ContentType type : holders.contentTypes) {
            if (type.checker != null && type.checker.hasContentFor(message, type.type)) {
                return type;
            }
        }
        return null;
    }

    private View textView(M message, View convertView, ViewGroup parent) {
        TextView view;
        if (convertView instanceof TextView && convertView.getTag() == TEXT_VIEW_TAG) {
            view = (TextView) convertView;
        } else {
            view = new TextView(parent.getContext());
            int padding = (int) (8 * parent.getResources().getDisplayMetrics().density);
            view.setPadding(padding, padding, padding, padding);
            view.setTag(TEXT_VIEW_TAG);
        }
        boolean outgoing = message.getUser() != null && senderId != null
                && senderId.equals(message.getUser().getId());
        view.setGravity(outgoing ? Gravity.END : Gravity.START);
        view.setText(message.getText());
        return view;
    }

    @SuppressWarnings("rawtypes")
    private static final class HolderTag {
        final MessageHolders.ContentType type;
        final MessageHolders.BaseMessageViewHolder holder;

        HolderTag(MessageHolders.ContentType type, MessageHolders.BaseMessageViewHolder holder) {
            this.type = type;
            this.holder = holder;
        }
    }
}
