// Stand-in for Google Play in-app billing: the app's five products with their prices. The
// device's account owns none of them and a purchase answers unpaid (the buyer cancels); only a
// test's own call (ownForTest) makes a product owned.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public final class InAppBillingService {
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String PRODUCT_ID = "PRODUCT_ID";
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;

    private static final String[][] PRODUCTS = {
            {"kr.co.mf.simbadda.item001", "₩1,100"},
            {"kr.co.mf.simbadda.item002", "₩1,100"},
            {"kr.co.mf.simbadda.item003", "₩2,200"},
            {"kr.co.mf.simbadda.item004", "₩1,100"},
            {"kr.co.mf.simbadda.item999", "₩3,300"}};
    private static final Set<String> owned = new HashSet<String>();

    /** Each product as JSON text with productId and price. */
    public ArrayList<String> getSkuDetails() {
        ArrayList<String> details = new ArrayList<String>();
        try {
            for (String[] p : PRODUCTS)
                details.add(new JSONObject().put("productId", p[0]).put("price", p[1]).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return details;
    }

    public boolean isOwned(String productId) {
        return owned.contains(productId);
    }

    /** Opens the purchase screen; its answer reaches activity.onActivityResult under requestCode. */
    public void purchase(Activity activity, String productId, int requestCode) {
        activity.startActivityForResult(new Intent(activity, PurchaseActivity.class).putExtra(PRODUCT_ID, productId), requestCode);
    }

    /** The product that a purchase answer paid for, or null when it is unpaid. */
    public String paidProduct(int resultCode, Intent answer) {
        if (resultCode != Activity.RESULT_OK || answer == null || answer.getIntExtra(RESPONSE_CODE, -1) != RESULT_OK)
            return null;
        return answer.getStringExtra(PRODUCT_ID);
    }

    /** For tests only: the account owns productId, or no longer does. */
    public static void ownForTest(String productId, boolean own) {
        if (own)
            owned.add(productId);
        else
            owned.remove(productId);
    }
}
