/*
 * Stand-in for the Tapjoy SDK's TJError (com.tapjoy), which no registry serves: the error a placement reports.
 */
package com.tapjoy;

public class TJError {

    public final String message;

    TJError(String message) {
        this.message = message;
    }
}
