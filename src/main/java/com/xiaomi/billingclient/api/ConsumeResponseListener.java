/*
 * Single-method callback pairing a BillingResult with a token, so callers can tell which
 * consumption finished.
 */
package com.xiaomi.billingclient.api;

import androidx.annotation.NonNull;

/**
 * Receives the result of consumeAsync with the consumed token ("" on failure).
 */
public interface ConsumeResponseListener {
    void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken);
}
