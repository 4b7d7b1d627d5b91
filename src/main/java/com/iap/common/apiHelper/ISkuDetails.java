/*
 * Describes one product as flat price fields plus nested offers. A one-time offer covers products
 * bought once, and a list of subscription plans each holds its pricing phases in order. Every type
 * is a plain holder with no validation, so the flat fields and the nested offers agree only if
 * whoever fills them keeps them in step. The flat micros fields are strings, while the nested ones
 * are longs.
 */
package com.iap.common.apiHelper;

import java.util.List;

/**
 * @description: Base of the public SkuDetails: the fields the dispatcher and JsonParser fill from
 * the service's JSON, with the one-time offer and the subscription plans.
 */
public abstract class ISkuDetails {
    private String title;
    private String sku;
    /**
     * Display text of the price. The numeric amount is kept separately in priceAmountMicros.
     */
    private String price;
    private String type;
    private String iconUrl;
    private String description;
    private String priceRegion;
    private String originalPrice;
    /**
     * Micro-unit amounts are strings here, unlike the long fields of the nested offers, so callers
     * parse them before any arithmetic; "990000" means 0.99 of the currency.
     */
    private String originalPriceAmountMicros;
    private String priceAmountMicros;
    private String priceCurrencyCode;
    /**
     * Null until set. Nothing here derives it from the flat price fields.
     */
    private OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;
    /**
     * Null until set rather than an empty list, so callers check for null before iterating.
     */
    private List<SubscriptionOfferDetails> subscriptionOfferDetails;

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getSku() { return sku; }
    public void setSku(String sku) { this.sku = sku; }
    public String getPrice() { return price; }
    public void setPrice(String price) { this.price = price; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getIconUrl() { return iconUrl; }
    public void setIconUrl(String iconUrl) { this.iconUrl = iconUrl; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getPriceRegion() { return priceRegion; }
    public void setPriceRegion(String priceRegion) { this.priceRegion = priceRegion; }
    public String getOriginalPrice() { return originalPrice; }
    public void setOriginalPrice(String originalPrice) { this.originalPrice = originalPrice; }
    public String getOriginalPriceAmountMicros() { return originalPriceAmountMicros; }
    public void setOriginalPriceAmountMicros(String micros) { this.originalPriceAmountMicros = micros; }
    public String getPriceAmountMicros() { return priceAmountMicros; }
    public void setPriceAmountMicros(String priceAmountMicros) { this.priceAmountMicros = priceAmountMicros; }
    public String getPriceCurrencyCode() { return priceCurrencyCode; }
    public void setPriceCurrencyCode(String priceCurrencyCode) { this.priceCurrencyCode = priceCurrencyCode; }
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() { return oneTimePurchaseOfferDetails; }
    public void setOneTimePurchaseOfferDetails(OneTimePurchaseOfferDetails details) { this.oneTimePurchaseOfferDetails = details; }
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() { return subscriptionOfferDetails; }
    public void setSubscriptionOfferDetails(List<SubscriptionOfferDetails> details) { this.subscriptionOfferDetails = details; }

    /**
     * Price of a one-time product.
     */
    public static final class OneTimePurchaseOfferDetails {
        private String offerIdToken;
        private String formattedPrice;
        /**
         * A long in micro-units, so a price of 1.99 is held as 1990000 with no rounding.
         */
        private long priceAmountMicros;
        private String priceCurrencyCode;

        public String getOfferIdToken() { return offerIdToken; }
        public void setOfferIdToken(String offerIdToken) { this.offerIdToken = offerIdToken; }
        public String getFormattedPrice() { return formattedPrice; }
        public void setFormattedPrice(String formattedPrice) { this.formattedPrice = formattedPrice; }
        public long getPriceAmountMicros() { return priceAmountMicros; }
        public void setPriceAmountMicros(long priceAmountMicros) { this.priceAmountMicros = priceAmountMicros; }
        public String getPriceCurrencyCode() { return priceCurrencyCode; }
        public void setPriceCurrencyCode(String priceCurrencyCode) { this.priceCurrencyCode = priceCurrencyCode; }
    }

    /**
     * One plan of a subscription, with its pricing phases.
     */
    public static final class SubscriptionOfferDetails {
        private String offerId;
        private String offerToken;
        private String basePlanId;
        /**
         * The phase list sits inside a wrapper object, so reaching a phase takes
         * getPricingPhases().getPricingPhaseList(), and either step may be null.
         */
        private PricingPhases pricingPhases;
        /**
         * Null until set. No tag is added or checked here.
         */
        private List<String> offerTags;

        public String getOfferId() { return offerId; }
        public void setOfferId(String offerId) { this.offerId = offerId; }
        public String getOfferToken() { return offerToken; }
        public void setOfferToken(String offerToken) { this.offerToken = offerToken; }
        public String getBasePlanId() { return basePlanId; }
        public void setBasePlanId(String basePlanId) { this.basePlanId = basePlanId; }
        public PricingPhases getPricingPhases() { return pricingPhases; }
        public void setPricingPhases(PricingPhases pricingPhases) { this.pricingPhases = pricingPhases; }
        public List<String> getOfferTags() { return offerTags; }
        public void setOfferTags(List<String> offerTags) { this.offerTags = offerTags; }
    }

    /**
     * The phases of a plan, in order.
     */
    public static final class PricingPhases {
        /**
         * Null until set. Entries keep the order of the list passed to the setter.
         */
        private List<PricingPhase> pricingPhaseList;

        public List<PricingPhase> getPricingPhaseList() { return pricingPhaseList; }
        public void setPricingPhaseList(List<PricingPhase> pricingPhaseList) { this.pricingPhaseList = pricingPhaseList; }
    }

    /**
     * One billing period of a plan and its price.
     */
    public static final class PricingPhase {
        /**
         * Period text as given. It is not parsed or checked here.
         */
        private String billingPeriod;
        /**
         * Number of cycles this phase lasts; 0 when never set.
         */
        private int billingCycleCount;
        private String formattedPrice;
        /**
         * Stored as an int without any check against known modes.
         */
        private int recurrenceMode;
        private long priceAmountMicros;
        private String priceCurrencyCode;

        public String getBillingPeriod() { return billingPeriod; }
        public void setBillingPeriod(String billingPeriod) { this.billingPeriod = billingPeriod; }
        public int getBillingCycleCount() { return billingCycleCount; }
        public void setBillingCycleCount(int billingCycleCount) { this.billingCycleCount = billingCycleCount; }
        public String getFormattedPrice() { return formattedPrice; }
        public void setFormattedPrice(String formattedPrice) { this.formattedPrice = formattedPrice; }
        public int getRecurrenceMode() { return recurrenceMode; }
        public void setRecurrenceMode(int recurrenceMode) { this.recurrenceMode = recurrenceMode; }
        public long getPriceAmountMicros() { return priceAmountMicros; }
        public void setPriceAmountMicros(long priceAmountMicros) { this.priceAmountMicros = priceAmountMicros; }
        public String getPriceCurrencyCode() { return priceCurrencyCode; }
        public void setPriceCurrencyCode(String priceCurrencyCode) { this.priceCurrencyCode = priceCurrencyCode; }
    }
}
