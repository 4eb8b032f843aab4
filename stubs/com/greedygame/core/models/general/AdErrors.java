/** Stand-in for the GreedyGame ads SDK's AdErrors (not served as a jar): why an ad did not load. */
package com.greedygame.core.models.general;

public enum AdErrors {
    NO_FILL
}
