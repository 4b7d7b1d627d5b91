/*
 * Single-method callback whose only argument, the BillingResult, reports how connection setup
 * ended.
 */
package com.xiaomi.billingclient.api;

import androidx.annotation.NonNull;

/**
 * Receives the result of startConnection.
 */
public interface BillingClientStateListener {
    void onBillingSetupFinished(@NonNull BillingResult billingResult);
}
