/*
 * Plain bean for a bot. Gson reads it from API JSON, with the SerializedName annotations mapping
 * image_url, menu and composer_disabled onto differently named fields. It is passed between
 * screens as a Serializable extra, and its Developer and Menu types are Serializable too, as
 * serialising the whole object needs.
 */
package com.pridatec.android.sdk.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * A chat bot as the API and the local store keep it. Serializable, since it travels as the "bot"
 * extra between activities. An empty Bot (no token) stands for the grid's "add" cell.
 */
public class Bot implements Serializable {

    /**
     * BotAdapter treats an empty or null token as the "add" cell and sends the token with the
     * "bot.delete" broadcast.
     */
    private String token;
    private String name;
    /**
     * Shown as the cell name in the grid and as the chat screen's title.
     */
    private String displayName;
    private int status;
    /**
     * When empty or null, the grid cell keeps the launcher icon.
     */
    @SerializedName("image_url")
    private String imageUrl;
    private String description;
    private Developer developer;
    /**
     * Gson fills this list from the JSON "menu" array.
     */
    @SerializedName("menu")
    private List<Menu> menuOptions;
    private List<String> keywords;
    @SerializedName("composer_disabled")
    private boolean composerDisabled;
    private boolean featured;
    /** Time of the last change, in ms; the grid shows the newest first. */
    private long updated;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Developer getDeveloper() {
        return developer;
    }

    public void setDeveloper(Developer developer) {
        this.developer = developer;
    }

    public List<Menu> getMenuOptions() {
        return menuOptions;
    }

    public void setMenuOptions(List<Menu> menuOptions) {
        this.menuOptions = menuOptions;
    }

    public List<String> getKeywords() {
        return keywords;
    }

    public void setKeywords(List<String> keywords) {
        this.keywords = keywords;
    }

    public boolean isComposerDisabled() {
        return composerDisabled;
    }

    public void setComposerDisabled(boolean composerDisabled) {
        this.composerDisabled = composerDisabled;
    }

    public boolean isFeatured() {
        return featured;
    }

    public void setFeatured(boolean featured) {
        this.featured = featured;
    }

    public long getUpdated() {
        return updated;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }
}
