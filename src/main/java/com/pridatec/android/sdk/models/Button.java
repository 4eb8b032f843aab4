package com.pridatec.android.sdk.models;

/**
 * A button of a card element. Its type, payload and url are never null, so callers can test them
 * with isEmpty().
 */
public class Button {

    private String type = "";
    private String title = "";
    private String payload = "";
    private String url = "";

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type != null ? type : "";
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title != null ? title : "";
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload != null ? payload : "";
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url != null ? url : "";
    }
}
