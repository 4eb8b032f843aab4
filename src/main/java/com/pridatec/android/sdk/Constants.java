/*
 * Holds two enums: one for a category kind and one for a log action kind.
 */
package com.pridatec.android.sdk;

public class Constants {

    public enum Category {
        CHAT,
        NOTIFICATIONS
    }

    public enum LogAction {
        OPEN,
        CLICK
    }
}
