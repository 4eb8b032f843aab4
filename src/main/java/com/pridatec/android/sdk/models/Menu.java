package com.pridatec.android.sdk.models;

import java.io.Serializable;

/**
 * One entry of a bot's menu: a title and a type, with an optional url or payload.
 */
public class Menu implements Serializable {

    private String title;
    private String type;
    private String url;
    private String payload;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }
}
