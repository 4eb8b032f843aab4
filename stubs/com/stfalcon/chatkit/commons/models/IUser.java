/** Stand-in for ChatKit's message author interface (the real library is an AAR needing the Android build). */
package com.stfalcon.chatkit.commons.models;

public interface IUser {
    String getId();

    String getName();

    String getAvatar();
}
