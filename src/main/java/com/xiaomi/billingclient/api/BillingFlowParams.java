/*
 * Carries one purchase request into BillingClient.launchBillingFlow, which reads these fields into
 * an intent bundle or passes them to a service call. Values are collected on a Builder and copied
 * once into final fields by build, so the params object cannot be reassigned afterwards. The
 * SkuDetails and SubscriptionUpdateParams it points to are shared, not copied. Nothing is
 * validated here: unset strings stay null, isOfferPersonalized stays false, and a missing
 * SkuDetails is only caught when launchBillingFlow rejects it. Subscription changes travel in the
 * nested SubscriptionUpdateParams, whose mode is limited to the ReplacementMode values only by an
 * annotation.
 */
package com.xiaomi.billingclient.api;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 支付参数
 */
public class BillingFlowParams {

    private final SkuDetails mSkuDetails;
    private final SubscriptionUpdateParams mSubscriptionUpdateParams;
    private final boolean mIsOfferPersonalized;
    private final String mObfuscatedAccountId;
    private final String mObfuscatedProfileId;
    private final String mWebHookUrl;
    private final String mOfferToken;

    /**
     * Takes a snapshot of the Builder, so later setter calls on the same Builder do not affect a
     * params object already built.
     */
    private BillingFlowParams(Builder builder) {
        mSkuDetails = builder.skuDetails;
        mSubscriptionUpdateParams = builder.subscriptionUpdateParams;
        mIsOfferPersonalized = builder.isOfferPersonalized;
        mObfuscatedAccountId = builder.obfuscatedAccountId;
        mObfuscatedProfileId = builder.obfuscatedProfileId;
        mWebHookUrl = builder.webHookUrl;
        mOfferToken = builder.offerToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * SkuDetails对象
     */
    public SkuDetails getSkuDetails() {
        // Null when setSkuDetails was never called; launchBillingFlow returns code 6 for that case
        // before reading any other field.
        return mSkuDetails;
    }

    /**
     * SubscriptionUpdateParams
     */
    public SubscriptionUpdateParams getSubscriptionUpdateParams() {
        // Null unless setSubscriptionUpdateParams was called; launchBillingFlow adds the
        // subscription keys only when this is non-null.
        return mSubscriptionUpdateParams;
    }

    /**
     * 个性化信息
     */
    public boolean isOfferPersonalized() {
        return mIsOfferPersonalized;
    }

    public String getObfuscatedAccountId() {
        return mObfuscatedAccountId;
    }

    public String getObfuscatedProfileId() {
        return mObfuscatedProfileId;
    }

    /**
     * Passed to billingManager.setWebHookUrl on the low-version path, and stored as the "webhook"
     * bundle entry otherwise.
     */
    public String getWebHookUrl() {
        return mWebHookUrl;
    }

    public String getOfferToken() {
        return mOfferToken;
    }

    /**
     * Has only a private constructor, so it is reached through newBuilder. Each setter overwrites
     * its field and returns the same instance, so calls chain and the last value set wins.
     */
    public static class Builder {
        //属性
        private boolean isOfferPersonalized;
        private String obfuscatedAccountId;
        private String obfuscatedProfileId;
        private SkuDetails skuDetails;
        private SubscriptionUpdateParams subscriptionUpdateParams;
        private String offerToken;
        private String webHookUrl;

        private Builder() {

        }

        /**
         * 设置SkuDetails
         *
         * @param skuDetails SkuDetails
         */
        public Builder setSkuDetails(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        /**
         * 设置支付方案标识
         *
         * @param offerToken 支付方案标识
         */
        public Builder setOfferToken(String offerToken) {
            this.offerToken = offerToken;
            return this;
        }

        /**
         * 设置订阅升级参数
         *
         * @param params SubscriptionUpdateParams
         */
        @NonNull
        public Builder setSubscriptionUpdateParams(@NonNull SubscriptionUpdateParams params) {
            this.subscriptionUpdateParams = params;
            return this;
        }

        /**
         * 设置弹框设置
         *
         * @param isOfferPersonalized 是否弹触发个性化推荐
         */
        @NonNull
        public Builder setIsOfferPersonalized(boolean isOfferPersonalized) {
            this.isOfferPersonalized = isOfferPersonalized;
            return this;
        }

        /**
         * 设置账户Id
         *
         * @param obfuscatedAccountId 账户Id（字母，数字，_，-注意字母大小写）
         */
        public Builder setObfuscatedAccountId(String obfuscatedAccountId) {
            this.obfuscatedAccountId = obfuscatedAccountId;
            return this;
        }

        public Builder setObfuscatedProfileId(String obfuscatedProfileId) {
            this.obfuscatedProfileId = obfuscatedProfileId;
            return this;
        }

        /**
         * 开发者服务器webhookurl
         *
         * @return Builder
         */
        public Builder setWebHookUrl(String webHookUrl) {
            this.webHookUrl = webHookUrl;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(this);
        }
    }

    /**
     * 订阅升级参数类
     */
    public static class SubscriptionUpdateParams {
        /**
         * Keeps the int default 0 if setSubscriptionReplacementMode is never called, and that
         * value is passed on as it is.
         */
        @ReplacementMode
        private final int mSubscriptionReplacementMode;
        private final String mOldPurchaseToken;

        public static Builder newBuilder() {
            return new Builder();
        }

        private SubscriptionUpdateParams(Builder builder) {
            mOldPurchaseToken = builder.oldPurchaseToken;
            mSubscriptionReplacementMode = builder.subscriptionReplacementMode;
        }

        /**
         * 旧的订阅的token
         *
         * @return 旧订阅token
         */
        public String getOldPurchaseToken() {
            return mOldPurchaseToken;
        }

        /**
         * 获取订阅升级模式
         *
         * @return ReplacementMode
         */
        @ReplacementMode
        public int getSubscriptionReplacementMode() {
            return mSubscriptionReplacementMode;
        }

        /**
         * Unlike the outer builders, this one has the implicit public constructor, so it can be
         * created with new as well as through newBuilder.
         */
        public static final class Builder {

            @ReplacementMode
            private int subscriptionReplacementMode;
            private String oldPurchaseToken;

            /**
             * 旧订阅token
             *
             * @param oldPurchaseToken 旧订阅token
             * @return 返回build本身不做逻辑判断
             */
            public Builder setOldPurchaseToken(@NonNull String oldPurchaseToken) {
                this.oldPurchaseToken = oldPurchaseToken;
                return this;
            }

            /**
             * 订阅升级模式
             */
            public Builder setSubscriptionReplacementMode(@ReplacementMode int replacementMode) {
                subscriptionReplacementMode = replacementMode;
                return this;
            }

            /**
             * 创建SubscriptionUpdateParams实例
             *
             * @return BillingFlowParams.SubscriptionUpdateParams實體
             */
            public SubscriptionUpdateParams build() {
                return new SubscriptionUpdateParams(this);
            }
        }


        /**
         * 订阅升级模式
         */
        @Retention(RetentionPolicy.SOURCE)
        @IntDef({
                // With SOURCE retention, these values are checked only by lint and are gone at
                // runtime, so any int still compiles through a cast or a variable. There is no 4
                // in the set.
                ReplacementMode.IMMEDIATE_WITH_TIME_PRORATION,
                ReplacementMode.IMMEDIATE_AND_CHARGE_PRORATED_PRICE,
                ReplacementMode.IMMEDIATE_WITHOUT_PRORATION,
                ReplacementMode.IMMEDIATE_AND_CHARGE_FULL_PRICE,
                ReplacementMode.DEFERRED,

        })
        public @interface ReplacementMode {
            /**
             * 立即和最接近时间的按价格升级
             */
            int IMMEDIATE_WITH_TIME_PRORATION = 1;

            /**
             * 立即调整价格和费用
             */
            int IMMEDIATE_AND_CHARGE_PRORATED_PRICE = 2;

            /**
             * 立即更新不需要调整费用
             */
            int IMMEDIATE_WITHOUT_PRORATION = 3;

            /**
             * 立即升级，按全额费用
             */
            int IMMEDIATE_AND_CHARGE_FULL_PRICE = 5;

            /**
             * 下次订阅更新时，升级计划下次的价格
             */
            int DEFERRED = 6;
        }
    }

}
