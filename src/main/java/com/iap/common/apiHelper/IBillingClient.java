package com.iap.common.apiHelper;

/**
 * @description: Base of the public BillingClient; every call goes through the client singleton.
 */
public abstract class IBillingClient {
}
