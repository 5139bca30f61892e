// Stand-in for Google Play's purchase screen: it asks the store stand-in to buy the sku it was
// opened for and answers at once with the store's reply, "cancelled" when nothing was paid.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PurchaseScreen extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Bundle answer = BillingStore.getInstance().buy(intent.getStringExtra(BillingStore.SKU),
                intent.getStringExtra(BillingStore.PAYLOAD));
        int code = answer.getInt(BillingStore.RESPONSE_CODE);
        setResult(code == BillingStore.USER_CANCELED ? RESULT_CANCELED : RESULT_OK, new Intent().putExtras(answer));
        finish();
    }
}
