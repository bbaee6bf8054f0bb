/*
 * Stand-in for the Tapjoy SDK's TJGetCurrencyBalanceListener (com.tapjoy), which no registry serves.
 */
package com.tapjoy;

public interface TJGetCurrencyBalanceListener {
    void onGetCurrencyBalanceResponse(String currencyName, int balance);

    void onGetCurrencyBalanceResponseFailure(String error);
}
