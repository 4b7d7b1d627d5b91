/*
 * Holds an immutable response code and debug message, the type launchBillingFlow returns, built
 * through a Builder with a private constructor. A field never set keeps its Java default, so an
 * unset code reads as 0 and an unset message as null.
 */
package com.xiaomi.billingclient.api;

import androidx.annotation.NonNull;

public class BillingResult {
    private final int errCode;
    private final String errMsg;

    public static Builder newBuilder() {
        return new Builder();
    }

    private BillingResult(Builder builder) {
        errCode = builder.code;
        errMsg = builder.message;
    }

    /**
     * 返回Code
     *
     * @return Code
     */
    public int getResponseCode() {
        return errCode;
    }

    /**
     * 返回message
     *
     * @return message
     */
    public String getDebugMessage() {
        return errMsg;
    }

    public static class Builder {
        private String message;
        private int code;

        private Builder(){

        }

        /**
         * 设置message
         *
         * @param message message
         */
        @NonNull
        public Builder setDebugMessage(@NonNull String message) {
            // Stores the reference as given. @NonNull here is an androidx annotation for tools and
            // does not reject null at runtime.
            this.message = message;
            return this;
        }

        /**
         * 设置Code
         *
         * @param code Code
         */
        @NonNull
        public Builder setResponseCode(int code) {
            // Any int is accepted; there is no range check.
            this.code = code;
            return this;
        }

        /**
         * 创建BillingResult实例
         *
         * @return BillingResult實體
         */
        @NonNull
        public BillingResult build() {
            return new BillingResult(this);
        }
    }
}
