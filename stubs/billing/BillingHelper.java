/*
 * Stand-in for the app store's billing service, which is not rebuilt here. It answers unpaid: it
 * owns nothing, reports no prices, ends a purchase unbought and handles no activity result. Only a
 * test's own call to markOwned makes a product owned.
 */
package billing;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BillingHelper {
    private static final Set<String> sOwned = new HashSet<>();

    public interface InventoryListener {
        void onInventory(Set<String> owned, Map<String, String> prices);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(String productId, boolean bought);
    }

    /**
     * Answers later on the main thread, as the service does: the owned ones among productIds and
     * the prices by product id.
     */
    public void queryInventory(final List<String> productIds, final InventoryListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Set<String> owned = new HashSet<>(productIds);
                owned.retainAll(sOwned);
                listener.onInventory(owned, new HashMap<String, String>());
            }
        });
    }

    public void launchPurchaseFlow(final String productId, final PurchaseListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(productId, sOwned.contains(productId));
            }
        });
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public static void markOwned(String productId) {
        sOwned.add(productId);
    }
}
