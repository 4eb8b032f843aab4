/*
 * Bean for one chat message, stored in the local object repository and shown by the chat list
 * through IMessage. getUser returns the same Author as getAuthor. getCreatedAt wraps the
 * millisecond created field in a new Date on each call, so a message never given setCreated
 * reports the epoch.
 */
package com.pridatec.android.sdk.models;

import com.stfalcon.chatkit.commons.models.IMessage;

import java.util.Date;
import java.util.List;

/**
 * A chat message as the local store and the chat list keep it. Status 0 is pending, 1 sent and
 * -1 failed.
 */
public class Message implements IMessage {

    /**
     * MessageHelpers looks this up before inserting, so each id is stored once.
     */
    private String id;
    private String text;
    /**
     * The raw body as received; MessageHelpers parses the text, image url, category and elements
     * from it.
     */
    private String payload;
    private int status;
    /**
     * The store is filtered on this field as "botToken" when the chat screen loads one bot's
     * messages.
     */
    private String botToken;
    private Author author;
    /**
     * Null or empty for plain messages; the chat screen uses the card holder only when the list is
     * non-empty.
     */
    private List<Element> elements;
    private String imageUrl;
    private String category;
    /** Creation time in ms. */
    private long created;

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getBotToken() {
        return botToken;
    }

    public void setBotToken(String botToken) {
        this.botToken = botToken;
    }

    public Author getAuthor() {
        return author;
    }

    public void setAuthor(Author author) {
        this.author = author;
    }

    @Override
    public Author getUser() {
        return author;
    }

    public List<Element> getElements() {
        return elements;
    }

    public void setElements(List<Element> elements) {
        this.elements = elements;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    @Override
    public Date getCreatedAt() {
        return new Date(created);
    }

    public void setCreated(long created) {
        this.created = created;
    }
}
