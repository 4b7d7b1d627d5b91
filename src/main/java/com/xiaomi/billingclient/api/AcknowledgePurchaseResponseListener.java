/*
 * Single-method callback, so a lambda can serve; it carries only the BillingResult and no data.
 */
package com.xiaomi.billingclient.api;

import androidx.annotation.NonNull;

/**
 * Receives the result of acknowledgePurchase.
 */
public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult);
}
