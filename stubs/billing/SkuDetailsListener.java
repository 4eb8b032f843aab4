/** Stand-in under the name the code writes (billing.SkuDetailsListener): a SkuDetailsResponseListener
 *  that BaseActivity passes to BillingClient.querySkuDetailsAsync. */
package billing;

import com.android.billingclient.api.SkuDetailsResponseListener;

public interface SkuDetailsListener extends SkuDetailsResponseListener {
}
