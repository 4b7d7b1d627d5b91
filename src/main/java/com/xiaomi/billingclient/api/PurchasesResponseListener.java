/*
 * Single-method callback handing over the BillingResult together with the list of Purchase
 * objects, both marked non-null.
 */
package com.xiaomi.billingclient.api;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Receives the purchases of queryPurchasesAsync.
 */
public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases);
}
