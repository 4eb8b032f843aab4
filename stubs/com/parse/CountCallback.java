/** Stand-in for the Parse client's count callback (the real SDK is not served as a jar). */
package com.parse;

public interface CountCallback {
    void done(int count, ParseException e);
}
