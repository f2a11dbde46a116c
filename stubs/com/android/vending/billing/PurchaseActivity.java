// Stand-in for Google Play's purchase screen: the buyer does not pay. It finishes at once with
// RESULT_CANCELED and RESPONSE_CODE user-canceled (or item-already-owned).
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PurchaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String productId = getIntent().getStringExtra(InAppBillingService.PRODUCT_ID);
        setResult(RESULT_CANCELED, new Intent().putExtra(InAppBillingService.PRODUCT_ID, productId)
                .putExtra(InAppBillingService.RESPONSE_CODE, new InAppBillingService().isOwned(productId)
                        ? InAppBillingService.RESULT_ITEM_ALREADY_OWNED : InAppBillingService.RESULT_USER_CANCELED));
        finish();
    }
}
