/** Stand-in for the Parse client's checked exception (the real SDK is not served as a jar). */
package com.parse;

public class ParseException extends Exception {

    private final int code;

    public ParseException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
