/*
 * Stand-in for the Tapjoy SDK's TJSpendCurrencyListener (com.tapjoy), which no registry serves.
 */
package com.tapjoy;

public interface TJSpendCurrencyListener {
    void onSpendCurrencyResponse(String currencyName, int balance);

    void onSpendCurrencyResponseFailure(String error);
}
