package com.android.billingclient.api

/** Test code only: makes the billing stand-in report a paid subscription, or none again. */
object TestPurchases {
    fun subscribe(sku: String, token: String) {
        synchronized(BillingClient.purchases) { BillingClient.purchases.add(Purchase(sku, BillingClient.SkuType.SUBS, token)) }
    }

    fun clear() = synchronized(BillingClient.purchases) { BillingClient.purchases.clear() }
}
