/*
 * Holds the parameters of one billing flow in final fields, filled from a nested Builder whose
 * values the private constructor copies one by one; the getters then return them unchanged.
 * SubscriptionUpdateParams uses the same builder pattern for an old purchase token and a
 * replacement mode, and is attached through setSubscriptionUpdateParams. No setter checks its
 * input, so any field never set stays null, false or 0. ReplacementMode groups the int values
 * meant for setSubscriptionReplacementMode.
 */
package com.xiaomi.billingclient.api;

import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class BillingFlowParams {
    private final SkuDetails mSkuDetails;
    private final SubscriptionUpdateParams mSubscriptionUpdateParams;
    private final String mObfuscatedAccountId;
    private final String mObfuscatedProfileId;
    private final String mWebHookUrl;
    private final String mOfferToken;
    private final boolean mIsOfferPersonalized;

    /**
     * Only Builder.build reaches this constructor. Each build call takes a snapshot of the builder
     * at that moment, so later setter calls on the same builder do not change objects already
     * built.
     */
    private BillingFlowParams(Builder builder) {
        this.mSkuDetails = builder.skuDetails;
        this.mSubscriptionUpdateParams = builder.subscriptionUpdateParams;
        this.mIsOfferPersonalized = builder.isOfferPersonalized;
        this.mObfuscatedAccountId = builder.obfuscatedAccountId;
        this.mObfuscatedProfileId = builder.obfuscatedProfileId;
        this.mWebHookUrl = builder.webHookUrl;
        this.mOfferToken = builder.offerToken;
    }

    /**
     * Every call returns a new, empty builder.
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    public SkuDetails getSkuDetails() {
        return this.mSkuDetails;
    }

    public SubscriptionUpdateParams getSubscriptionUpdateParams() {
        return this.mSubscriptionUpdateParams;
    }

    public boolean isOfferPersonalized() {
        return this.mIsOfferPersonalized;
    }

    public String getObfuscatedAccountId() {
        return this.mObfuscatedAccountId;
    }

    public String getObfuscatedProfileId() {
        return this.mObfuscatedProfileId;
    }

    public String getWebHookUrl() {
        return this.mWebHookUrl;
    }

    public String getOfferToken() {
        return this.mOfferToken;
    }

    public static class SubscriptionUpdateParams {
        private final String mOldPurchaseToken;
        /**
         * This is 0 when setSubscriptionReplacementMode was never called, and 0 matches none of
         * the ReplacementMode constants.
         */
        private final int mSubscriptionReplacementMode;
        private SubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.Builder builder) {
            this.mOldPurchaseToken = builder.oldPurchaseToken;
            this.mSubscriptionReplacementMode = builder.subscriptionReplacementMode;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public String getOldPurchaseToken() {
            return this.mOldPurchaseToken;
        }

        public int getSubscriptionReplacementMode() {
            return this.mSubscriptionReplacementMode;
        }

        public static final class Builder {
            private String oldPurchaseToken;
            private int subscriptionReplacementMode;

            public BillingFlowParams.SubscriptionUpdateParams build() {
                return new BillingFlowParams.SubscriptionUpdateParams(this);
            }

            public Builder setOldPurchaseToken(@NonNull String oldPurchaseToken) {
                this.oldPurchaseToken = oldPurchaseToken;
                return this;
            }

            public Builder setSubscriptionReplacementMode(int subscriptionReplacementMode) {
                this.subscriptionReplacementMode = subscriptionReplacementMode;
                return this;
            }
        }

        /**
         * SOURCE retention means the compiler discards this annotation. Only the int constants 1,
         * 2, 3, 5 and 6 remain in use; 4 is not defined here.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface ReplacementMode {
            public static final int DEFERRED = 6;

            public static final int IMMEDIATE_AND_CHARGE_FULL_PRICE = 5;

            public static final int IMMEDIATE_AND_CHARGE_PRORATED_PRICE = 2;

            public static final int IMMEDIATE_WITHOUT_PRORATION = 3;

            public static final int IMMEDIATE_WITH_TIME_PRORATION = 1;
        }
    }

    /**
     * The constructor is private, so newBuilder is the only way to get a builder. Each setter
     * returns this, so calls can be chained before build.
     */
    public static class Builder {
        
        private SkuDetails skuDetails;
        private String obfuscatedAccountId;
        private String obfuscatedProfileId;
        private String offerToken;
        private SubscriptionUpdateParams subscriptionUpdateParams;
        /**
         * If setIsOfferPersonalized is never called, this stays false.
         */
        private boolean isOfferPersonalized;
        private String webHookUrl;

        private Builder() {
        }

        public Builder setSkuDetails(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        /**
         * Sets the subscription update params for this billing flow.
         */
        @NonNull
        public Builder setSubscriptionUpdateParams(@NonNull SubscriptionUpdateParams subscriptionUpdateParams) {
            this.subscriptionUpdateParams = subscriptionUpdateParams;
            return this;
        }


        @NonNull
        public Builder setIsOfferPersonalized(boolean isOfferPersonalized) {
            this.isOfferPersonalized = isOfferPersonalized;
            return this;
        }

        public Builder setObfuscatedAccountId(String accountId) {
            this.obfuscatedAccountId = accountId;
            return this;
        }

        public Builder setObfuscatedProfileId(String profileId) {
            this.obfuscatedProfileId = profileId;
            return this;
        }

        public Builder setWebHookUrl(String url) {
            this.webHookUrl = url;
            return this;
        }

        /**
         * build can be called more than once. Each call creates a separate BillingFlowParams from
         * the builder's current values.
         */
        public BillingFlowParams build() {
            return new BillingFlowParams(this);
        }

        public Builder setOfferToken(String token) {
            this.offerToken = token;
            return this;
        }
    }
}
