/*
 * Stand-in for the Tapjoy SDK's TJConnectListener (com.tapjoy), which no registry serves.
 */
package com.tapjoy;

public interface TJConnectListener {
    void onConnectSuccess();

    void onConnectFailure();
}
