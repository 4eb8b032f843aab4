/*
 * Bean for one card, built by MessageHelpers.toElement and shown by the card holder. The title and
 * image url setters turn null into "", and buttons starts as an empty list, so none of these is
 * null in a new Element. The subtitle, action url and buttons setters store what they are given.
 */
package com.pridatec.android.sdk.models;

import java.util.ArrayList;
import java.util.List;

/**
 * One card of an attachment message: title, subtitle, image, an optional action url and buttons.
 * The image url is never null.
 */
public class Element {

    private String title = "";
    private String subtitle = "";
    private String imageUrl = "";
    /**
     * Null when the card has no action url, since toElement passes null as the fallback.
     */
    private String actionUrl;
    private List<Button> buttons = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title != null ? title : "";
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl != null ? imageUrl : "";
    }

    public String getActionUrl() {
        return actionUrl;
    }

    public void setActionUrl(String actionUrl) {
        this.actionUrl = actionUrl;
    }

    public List<Button> getButtons() {
        return buttons;
    }

    public void setButtons(List<Button> buttons) {
        this.buttons = buttons;
    }
}
