/*
 * One callback for all forwarded events, carrying the name, message and place id.
 */
package com.up.ads.unity;

/**
 * Receives the SDK's events for the game: event name, message and the cp place id (may be "").
 */
public interface EventCallback {
    void onEvent(String event, String message, String adKey);
}
