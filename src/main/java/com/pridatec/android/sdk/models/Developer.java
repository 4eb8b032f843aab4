/*
 * Plain bean for a bot's maker, holding a url, name and avatar. It is Serializable so that it can
 * travel inside a Bot passed as an intent extra.
 */
package com.pridatec.android.sdk.models;

import java.io.Serializable;

/**
 * The maker of a bot as the bot list describes it.
 */
public class Developer implements Serializable {

    private String url;
    private String name;
    private String avatar;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
