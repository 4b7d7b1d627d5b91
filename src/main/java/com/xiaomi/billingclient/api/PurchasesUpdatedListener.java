/*
 * One listener receives every stage of a purchase, so it may be called more than once for a single
 * launch.
 */
package com.xiaomi.billingclient.api;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Receives payment results: 10 before the payment page, then 0 with the purchase, 1 cancelled, 9 unknown or an error.
 */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases);
}
