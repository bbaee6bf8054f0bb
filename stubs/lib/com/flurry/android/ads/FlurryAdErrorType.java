/*
 * Stand-in for the Flurry ads SDK's FlurryAdErrorType (com.flurry.android.ads), which no registry serves with
 * the members the Flurry plugin calls.
 */
package com.flurry.android.ads;

public enum FlurryAdErrorType {
    FETCH, RENDER
}
