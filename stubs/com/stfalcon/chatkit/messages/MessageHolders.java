/** Stand-in for ChatKit's MessageHolders (the real library is an AAR needing the Android build): the
 *  registry of custom content types that MessagesListAdapter consults, and the holder base classes. */
package com.stfalcon.chatkit.messages;

import android.view.View;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;

import java.util.ArrayList;
import java.util.List;

public class MessageHolders {

    /** Registered types, in registration order (the first whose checker claims a message wins). */
    final List<ContentType> contentTypes = new ArrayList<>();

    /** The holder class needs a public (View) constructor; layoutRes is inflated for each new holder. */
    @SuppressWarnings("rawtypes")
    public MessageHolders registerContentType(byte type, Class<? extends BaseIncomingMessageViewHolder> holder,
                                              int layoutRes, ContentChecker checker) {
        contentTypes.add(new ContentType(type, holder, layoutRes, checker));
        return this;
    }

    public interface ContentChecker<M extends IMessage> {
        boolean hasContentFor(M message, byte type);
    }

    public abstract static class BaseMessageViewHolder<M extends IMessage> {
        public final View itemView;
        private ImageLoader imageLoader;
        private int layoutPosition = -1;

        public BaseMessageViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public void onBind(M message) {
        }

        public ImageLoader getImageLoader() {
            return imageLoader;
        }

        /** The adapter position this holder was last bound at (-1 before its first bind). */
        public int getLayoutPosition() {
            return layoutPosition;
        }

        void setUp(ImageLoader imageLoader, int layoutPosition) {
            this.imageLoader = imageLoader;
            this.layoutPosition = layoutPosition;
        }
    }

    public static class BaseIncomingMessageViewHolder<M extends IMessage> extends BaseMessageViewHolder<M> {
        public BaseIncomingMessageViewHolder(View itemView) {
            super(itemView);
        }
    }

    @SuppressWarnings("rawtypes")
    static final class ContentType {
        final byte type;
        final Class<? extends BaseIncomingMessageViewHolder> holderClass;
        final int layoutRes;
        final ContentChecker checker;

        ContentType(byte type, Class<? extends BaseIncomingMessageViewHolder> holderClass, int layoutRes,
                    ContentChecker checker) {
            this.type = type;
            this.holderClass = holderClass;
            this.layoutRes = layoutRes;
            this.checker = checker;
        }
    }
}
