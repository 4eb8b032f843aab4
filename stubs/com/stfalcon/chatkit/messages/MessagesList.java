/** Stand-in for ChatKit's MessagesList (the real library is an AAR needing the Android build): a platform
 *  ListView (inflatable from XML) that keeps the newest message, at the bottom, in view while the user is there. */
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class MessagesList extends ListView {

    public MessagesList(Context context) {
        super(context);
        setTranscriptMode(TRANSCRIPT_MODE_NORMAL);
    }

    public MessagesList(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTranscriptMode(TRANSCRIPT_MODE_NORMAL);
    }
}
