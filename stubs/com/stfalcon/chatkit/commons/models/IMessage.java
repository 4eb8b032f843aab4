/** Stand-in for ChatKit's message model interface (the real library is an AAR needing the Android build). */
package com.stfalcon.chatkit.commons.models;

import java.util.Date;

public interface IMessage {
    String getId();

    String getText();

    IUser getUser();

    Date getCreatedAt();
}
