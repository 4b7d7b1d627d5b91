/*
 * Holds one purchase as plain fields with getters and setters and no logic. Every value is exactly
 * what the last setter stored. Fields never set keep Java defaults: null for the strings and the
 * list, 0 for the ints and false for the flags. purchaseTime is kept as a string and skus as a
 * list, so one purchase can name several SKUs.
 */
package com.iap.common.apiHelper;

import java.util.List;

/**
 * @description: Base of the public Purchase: the fields JsonParser fills from the service's JSON.
 */
public abstract class IPurchase {
    private String packageName;
    private String orderId;
    private String purchaseToken;
    /**
     * Stored as given, with no range check here. Its meaning is set by whoever fills it.
     */
    private int purchaseState;
    /**
     * False until set, so a purchase that was never filled reads as not acknowledged.
     */
    private boolean acknowledged;
    private String purchaseTime;
    /**
     * 0 when never set, not 1.
     */
    private int quantity;
    private String signature;
    private String obfuscatedAccountId;
    private String obfuscatedProfileId;
    private String developerPayload;
    private boolean autoRenewing;
    /**
     * Kept by reference: the getter returns the same list the setter received, so a caller's
     * changes to it show through.
     */
    private List<String> skus;

    public String getPackageName() { return packageName; }
    public void setPackageName(String packageName) { this.packageName = packageName; }
    public String getOrderId() { return orderId; }
    public void setOrderId(String orderId) { this.orderId = orderId; }
    public String getPurchaseToken() { return purchaseToken; }
    public void setPurchaseToken(String purchaseToken) { this.purchaseToken = purchaseToken; }
    public int getPurchaseState() { return purchaseState; }
    public void setPurchaseState(int purchaseState) { this.purchaseState = purchaseState; }
    public boolean isAcknowledged() { return acknowledged; }
    public void setAcknowledged(boolean acknowledged) { this.acknowledged = acknowledged; }
    public String getPurchaseTime() { return purchaseTime; }
    public void setPurchaseTime(String purchaseTime) { this.purchaseTime = purchaseTime; }
    public int getQuantity() { return quantity; }
    public void setQuantity(int quantity) { this.quantity = quantity; }
    public String getSignature() { return signature; }
    public void setSignature(String signature) { this.signature = signature; }
    public String getObfuscatedAccountId() { return obfuscatedAccountId; }
    public void setObfuscatedAccountId(String obfuscatedAccountId) { this.obfuscatedAccountId = obfuscatedAccountId; }
    public String getObfuscatedProfileId() { return obfuscatedProfileId; }
    public void setObfuscatedProfileId(String obfuscatedProfileId) { this.obfuscatedProfileId = obfuscatedProfileId; }
    public String getDeveloperPayload() { return developerPayload; }
    public void setDeveloperPayload(String developerPayload) { this.developerPayload = developerPayload; }
    public boolean isAutoRenewing() { return autoRenewing; }
    public void setAutoRenewing(boolean autoRenewing) { this.autoRenewing = autoRenewing; }
    public List<String> getSkus() { return skus; }
    public void setSkus(List<String> skus) { this.skus = skus; }
}
