package ru.ixmelin.obraztsov_develop.codesamples.Utils;

import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import billing.BillingHelper;
import ru.ixmelin.obraztsov_develop.codesamples.AboutActivity;
import ru.ixmelin.obraztsov_develop.codesamples.BasicTypes.ProductInfo;
import ru.ixmelin.obraztsov_develop.codesamples.R;

/**
 * The in-app products and their state. Made by WorkLib; asks the billing service which products
 * are owned and what they cost, records the owned ones in Settings and refreshes an AboutActivity
 * on screen.
 */
public class InAppPurchase {
    public ProductInfo pFullVersion;
    private ProductInfo mTopics;
    private ProductInfo mCodeCopy;

    private BillingHelper mHelper;

    public InAppPurchase() {
        pFullVersion = new ProductInfo("full_version", WorkLib.getString(R.string.in_app_full_version_title),
                WorkLib.getString(R.string.in_app_full_version_description));
        mTopics = new ProductInfo("topics", WorkLib.getString(R.string.in_app_topics_title),
                WorkLib.getString(R.string.in_app_topics_description));
        mCodeCopy = new ProductInfo("code_copy", WorkLib.getString(R.string.in_app_code_copy_title),
                WorkLib.getString(R.string.in_app_code_copy_description));

        List<String> ids = new ArrayList<>();
        for (ProductInfo product : getProductList())
            ids.add(product.id);

        mHelper = new BillingHelper();
        mHelper.queryInventory(ids, new BillingHelper.InventoryListener() {
            @Override
            public void onInventory(Set<String> owned, Map<String, String> prices) {
                for (ProductInfo product : getProductList()) {
                    if (owned.contains(product.id))
                        Settings.addInApp(product.id);
                    if (prices.containsKey(product.id))
                        product.setPrice(prices.get(product.id));
                }
                updateUI();
            }
        });
    }

    public boolean IsHelperNull() {
        return mHelper == null;
    }

    public BillingHelper getHelper() {
        return mHelper;
    }

    public List<ProductInfo> getProductList() {
        return Arrays.asList(pFullVersion, mTopics, mCodeCopy);
    }

    /**
     * Null for an unknown id.
     */
    public ProductInfo getProduct(String id) {
        for (ProductInfo product : getProductList())
            if (product.id.equals(id))
                return product;
        return null;
    }

    /**
     * Paid topics are open with the topics purchase or the full version.
     */
    public boolean isTopicBoth() {
        return mTopics.isBought() || pFullVersion.isBought();
    }

    /**
     * Copying and sharing are unlimited with the code copy purchase or the full version.
     */
    public boolean isCodeCopyBought() {
        return mCodeCopy.isBought() || pFullVersion.isBought();
    }

    /**
     * Asks whether to open the purchases; yes opens the in-app tab.
     */
    public void showLangPurchaseQuestion(int idLang) {
        WorkLib.showDialog("", WorkLib.getString(R.string.topic_purchase_question), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                WorkLib.CurrentContext.startActivity(AboutActivity.getInAppIntent(WorkLib.CurrentContext));
            }
        }, null);
    }

    public void buyProduct(ProductInfo product) {
        mHelper.launchPurchaseFlow(product.id, new BillingHelper.PurchaseListener() {
            @Override
            public void onPurchaseFinished(String productId, boolean bought) {
                if (bought)
                    Settings.addInApp(productId);
                updateUI();
            }
        });
    }

    private void updateUI() {
        if (WorkLib.CurrentContext instanceof AboutActivity)
            ((AboutActivity) WorkLib.CurrentContext).updateUI();
    }
}
