/** Stand-in for Play Billing's Purchase (not served as a jar). No purchase can be made, so no Purchase
 *  is ever created: purchase lists are always empty. */
package com.android.billingclient.api;

import java.util.List;

public class Purchase {

    private Purchase() {
    }

    public static class PurchasesResult {

        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }

        public int getResponseCode() {
            return billingResult.getResponseCode();
        }
    }
}
