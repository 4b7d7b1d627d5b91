/*
 * Holds the product type and id list for BillingClient.querySkuDetailsAsync. That method sends
 * them either inside a JSON request to the web page or straight to billingManager. build copies
 * both Builder fields once into final fields.
 */
package com.xiaomi.billingclient.api;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * SkuDetails 查询参数
 */
public class SkuDetailsParams {

    private final String skuType;
    private final List<String> skuList;

    private SkuDetailsParams(Builder builder) {
        skuType = builder.type;
        // The list reference is kept, not copied, so changing the caller's list after build
        // changes what a later query sends.
        skuList = builder.list;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * 获取SkuType
     *
     * @return SkuType
     */
    public String getSkuType() {
        return skuType;
    }

    /**
     * 获取商品ID列表
     *
     * @return 商品ID列表
     */
    public List<String> getSkuList() {
        return skuList;
    }

    public static class Builder {
        private List<String> list;
        private String type;

        private Builder() {

        }

        /**
         * 设置SkuType
         *
         * @param type SkuType
         */
        public Builder setType(@NonNull String type) {
            this.type = type;
            return this;
        }

        /**
         * 设置商品ID列表
         *
         * @param list 商品ID列表
         */
        public Builder setSkusList(@NonNull List<String> list) {
            // Stores the list as given. The H5 path walks it and emits one {"id": ...} object per
            // entry, in list order, so duplicates are sent twice.
            this.list = list;
            return this;
        }

        /**
         * 创建SkuDetailsParams实例
         *
         * @return SkuDetailsParams实体
         */
        public SkuDetailsParams build() {
            return new SkuDetailsParams(this);
        }
    }
}
