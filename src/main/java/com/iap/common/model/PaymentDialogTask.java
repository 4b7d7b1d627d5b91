/*
 * Tells the owner's purchase listener that the payment dialog is shown, using code 10 and an empty
 * list; the listener must not be null.
 */
package com.iap.common.model;

import java.util.Collections;

/**
 * @description: 通知展示支付弹窗
 */
public final class PaymentDialogTask implements Runnable {
    public final BillingResultDispatcher owner;

    public PaymentDialogTask(BillingResultDispatcher owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.purchasesUpdatedListener.onPurchasesUpdated(owner.buildResult(
                10, "show payment dialog"), Collections.emptyList());
    }
}
