/*
 * Request callback: success delivers response text, and failure carries an error code and message.
 */
package com.iap.common.listener;

/**
 * @description: 请求回调方式
 */
public interface ResultListener {
    void onSuccess(String response);
    void onFailure(int errorCode, String errorMessage);
}
