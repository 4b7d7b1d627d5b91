/*
 * Script-call callback: success delivers response text, while failure carries no details.
 */
package com.iap.common.listener;

/**
 * @description: js回调方式
 */
public interface JsCallbackListener {
    void onSuccess(String response);
    void onFailure();
}
