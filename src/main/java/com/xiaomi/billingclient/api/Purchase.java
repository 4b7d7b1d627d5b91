/*
 * Adds no members; every field and getter comes from IPurchase, and this class supplies the public
 * type.
 */
package com.xiaomi.billingclient.api;

import com.iap.common.apiHelper.IPurchase;

/**
 * A purchase as the service reports it. Made by reflection, so it keeps a public no-arg
 * constructor.
 */
public class Purchase extends IPurchase {
    public Purchase() {
    }
}
