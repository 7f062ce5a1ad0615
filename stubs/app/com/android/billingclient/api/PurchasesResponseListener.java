// Stand-in for Google Play Billing's PurchasesResponseListener: told the purchases held.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult r, List<Purchase> purchases);
}
