/*
 * Checks that BillingFlowParams.Builder copies each value into the built params, and that setting
 * the builder again afterwards changes only params built later.
 */
package com.xiaomi.billingclient.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.xiaomi.billingclient.api.BillingFlowParams.SubscriptionUpdateParams;

import org.junit.Test;

public class BillingFlowParamsTest {

    @Test
    public void builderCopiesEveryValueAndLaterSettersLeaveBuiltParamsAlone() {
        SkuDetails sku = new SkuDetails("{\"productId\":\"gems_100\"}");
        // The update params are built on their own and passed in whole; the test expects the same
        // object back, not a copy.
        SubscriptionUpdateParams update = SubscriptionUpdateParams.newBuilder()
                .setOldPurchaseToken("old-token")
                .setSubscriptionReplacementMode(SubscriptionUpdateParams.ReplacementMode.DEFERRED)
                .build();
        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
                .setSkuDetails(sku)
                .setObfuscatedAccountId("account")
                .setObfuscatedProfileId("profile")
                .setWebHookUrl("https://example.com/hook")
                .setOfferToken("offer")
                .setIsOfferPersonalized(true)
                .setSubscriptionUpdateParams(update);

        BillingFlowParams params = builder.build();
        // Changing the builder after build() is the point of the test: params built earlier must
        // keep "account" and true.
        builder.setObfuscatedAccountId("other").setIsOfferPersonalized(false);

        assertEquals("{\"productId\":\"gems_100\"}", params.getSkuDetails().getOriginalJson());
        assertEquals("account", params.getObfuscatedAccountId());
        assertEquals("profile", params.getObfuscatedProfileId());
        assertEquals("https://example.com/hook", params.getWebHookUrl());
        assertEquals("offer", params.getOfferToken());
        assertTrue(params.isOfferPersonalized());
        assertSame(update, params.getSubscriptionUpdateParams());
        assertEquals("old-token", update.getOldPurchaseToken());
        // The replacement mode reads back as an int, and DEFERRED must give 6.
        assertEquals(6, update.getSubscriptionReplacementMode());
        // Later builds pick up the new setters, so build() does not freeze the builder.
        assertEquals("other", builder.build().getObfuscatedAccountId());
        assertFalse(builder.build().isOfferPersonalized());
    }
}
