/*
 * Stand-in for the Flurry SDK's FlurryAgentListener (com.flurry.android), which no registry serves with the
 * members the Flurry plugin calls.
 */
package com.flurry.android;

public interface FlurryAgentListener {
    void onSessionStarted();
}
