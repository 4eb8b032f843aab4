package com.pridatec.android.sdk.models;

import com.stfalcon.chatkit.commons.models.IUser;

/**
 * Who wrote a message: the sender id for outgoing messages, the bot token for incoming ones.
 */
public class Author implements IUser {

    private String id;
    private String name;
    private String avatar;

    public Author() {
    }

    public Author(String id, String name, String avatar) {
        this.id = id;
        this.name = name;
        this.avatar = avatar;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAvatar() {
        return avatar;
    }
}
