/** Stand-in for Play Billing's PurchasesUpdatedListener (not served as a jar); the stand-in client never
 *  calls it, as no purchase ever happens. */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
