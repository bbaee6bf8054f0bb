/*
 * Stand-in for the Tapjoy SDK's TJActionRequest (com.tapjoy), which no registry serves: a request from placement
 * content to the app (a purchase or a reward), with its id and token.
 */
package com.tapjoy;

import java.util.UUID;

public class TJActionRequest {

    private final String requestId = UUID.randomUUID().toString();
    private final String token = UUID.randomUUID().toString();

    public String getRequestId() {
        return requestId;
    }

    public String getToken() {
        return token;
    }
}
