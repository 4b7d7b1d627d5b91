/*
 * Adds no members; all product fields and offer getters come from ISkuDetails, as the tests read
 * them.
 */
package com.xiaomi.billingclient.api;

import com.iap.common.apiHelper.ISkuDetails;

/**
 * A product as the service describes it. Made by reflection, so it keeps a public no-arg
 * constructor.
 */
public class SkuDetails extends ISkuDetails {
    public SkuDetails() {
    }
}
