/*
 * Holds a product's JSON text and returns that same string, as BillingFlowParamsTest checks
 * through the built params.
 */
package com.xiaomi.billingclient.api;

/**
 * One product as the store describes it. The JSON is kept exactly as given.
 */
public final class SkuDetails {
    private final String mOriginalJson;

    public SkuDetails(String originalJson) {
        this.mOriginalJson = originalJson;
    }

    public String getOriginalJson() {
        return this.mOriginalJson;
    }
}
