/*
 * Runs an in-app billing purchase for a balance top-up and reports it to the app's server.
 * onCreate reads the amount from the intent, rounds it and starts the billing helper. Setup
 * completion queries inventory, inventory completion launches the purchase flow for a SKU built
 * from the amount, and purchase completion sends the token to the server on a background thread. A
 * server response code of 100 leads to consuming the purchase, after which the activity returns
 * result 100. Each listener checks the shared iabHelper field, which onDestroy disposes and sets
 * to null.
 */
package com.priviza.core.paymentHelper;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.priviza.R;
import com.priviza.core.dataClasses.Data;
import com.priviza.core.dataClasses.IABTransactionClass;
import com.priviza.core.utilities.AccountManager;
import com.priviza.core.utilities.AppConfiguration;
import com.priviza.core.utilities.ContextWrapper;
import com.priviza.core.utilities.Crypt;
import com.priviza.core.utilities.Events;
import com.priviza.core.utilities.Toaster;
import com.priviza.core.utilities.TransportDriver;

import java.util.Locale;

public class LocalPaymentActivity extends AppCompatActivity {



    IabHelper iabHelper;
    private AccountManager accountManager;
    long userID;
    String base64EncodedPublicKey = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_payment);
        Toolbar toolbar=findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.app_name);

        // Default result for every early finish; only a successful consume replaces it with 100.
        setResult(-100,getIntent());
        accountManager = new AccountManager(this);

        Toolbar toolbarActivity = findViewById(R.id.toolbar);
        setSupportActionBar(toolbarActivity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        AppConfiguration.setToolbarFont(this, toolbarActivity);
        userID = getIntent().getLongExtra("UserID",0);
        // The amount is rounded up to whole thousands below: 2500 gives 2500 % 1000 = 500, so
        // (2500 / 1000) * 1000 + 1000 = 3000, while 3000 and 0 are kept as they are.
        transactionAmount = getIntent().getIntExtra("TransactionAmount", 0);

        /*
        check if the purchase amount is not in format of  x*1000, if it is not increase the value
         */
        if (transactionAmount % 1000 > 0)
            transactionAmount = (transactionAmount / 1000) * 1000 + 1000;

        // The helper receives this local, which shadows the field of the same name.
        String base64EncodedPublicKey = "YOUR_BILLING_PUBLIC_KEY";
        iabHelper = new IabHelper(this, base64EncodedPublicKey);
        // Setup is asynchronous, so the rest of the flow continues in iabSetupFinishedListener.
        iabHelper.startSetup(iabSetupFinishedListener);

        Events.log(this , "open_local_payment");
    }

    @Override
    protected void attachBaseContext (Context newBase) {
        // Wraps the base context in the configured language's locale before the activity uses it,
        // so the resources behind toasts and dialogs resolve in that language.
        Locale newLocale = new Locale(AppConfiguration.getLanguageCode(newBase));
        Context context = ContextWrapper.wrap(newBase, newLocale);
        super.attachBaseContext(context);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With the helper already released there is nothing to pass the result to, so the activity
        // gives up; otherwise the helper sees the result first and only results it does not claim
        // reach the superclass.
        if (iabHelper == null) {
            Toaster.complain(this, R.string.problem_in_setting_up_in_app_billing);
            finish();
        } else if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The field is set to null after disposal so that callbacks arriving later see null and
        // finish instead of using the helper.
        if (iabHelper != null) iabHelper.disposeWhenFinished();
        iabHelper = null;
    }

    /**
     * Request code given to launchPurchaseFlow; the purchase screen's result comes back through
     * onActivityResult.
     */
    int RC_REQUEST = 120;
    int transactionAmount = 0;


    final IabHelper.OnConsumeFinishedListener consumeFinishedListener =
            (purchase, result) -> {
                // if we were disposed of in the meantime, quit.
                if (iabHelper == null) {
                    Toaster.complain(this, R.string.problem_in_setting_up_in_app_billing);
                    finish();
                }
                // Only this path sets result 100, so the caller can tell a completed top-up from
                // the default -100.
                if (result.isSuccess()) {
                    setResult(100,getIntent());
                    finish();
                } else {
                    Toaster.complain(this, R.string.problem_in_setting_up_in_app_billing);
                    finish();
                }
            };


    final IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener
            = (result, purchase) -> {
        if (iabHelper == null) {
            Toaster.complain(this, R.string.problem_in_setting_up_in_app_billing);
            finish();
            return;
        }

        // A failed or cancelled purchase finishes without a message and keeps the -100 result.
        if (result.isFailure()) {
            finish();
            return;
        }

        // verifyDeveloperPayload returns true for every purchase, so this branch is not reached as
        // written.
        if (!verifyDeveloperPayload(purchase)) {
            Toaster.complain(this, R.string.something_is_going_wrong);
            Toaster.complain(this, "(-_-)");
            return;
        }

        reportPurchase(purchase);
    };


    boolean verifyDeveloperPayload(Purchase purchase) {
        return true;
    }


    final IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener
            = (result, inventory) -> {
        if (iabHelper == null) {
            Toaster.complain(LocalPaymentActivity.this, R.string.problem_in_setting_up_in_app_billing);
            finish();
            return;
        } else if (result.isFailure()) {
        }


        // For a rounded amount of 3000 this builds "increase_balance_3000_tomans".
        String sku = "increase_balance_" + transactionAmount + "_tomans";

        try {
            iabHelper.launchPurchaseFlow(LocalPaymentActivity.this,
                    sku, RC_REQUEST,
                    purchaseFinishedListener, "Payload is: myPayload");
        } catch (Exception e) {
            Toaster.complain(LocalPaymentActivity.this, R.string.problem_in_setting_up_in_app_billing);
            finish();
            Events.error(e);
        }


    };


    final IabHelper.OnIabSetupFinishedListener iabSetupFinishedListener =
            new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {

                    if (!result.isSuccess()) {

                        Toaster.complain(LocalPaymentActivity.this, R.string.problem_in_setting_up_in_app_billing);
                        finish();
                    } else {
                        // if we were disposed of in the meantime, quit.
                        if (iabHelper == null) {
                            Toaster.complain(LocalPaymentActivity.this, R.string.problem_in_setting_up_in_app_billing);
                            finish();
                        }

                        // asynchronous. the code will be executed later. (when the inventory finished)
                        try {
                            // The purchase flow is launched from the inventory listener, so it
                            // starts only after this query returns.
                            iabHelper.queryInventoryAsync(queryInventoryFinishedListener);
                        } catch (Exception e) {
                            Toaster.complain(LocalPaymentActivity.this, R.string.problem_in_setting_up_in_app_billing);
                            finish();
                            Events.error(e);
                        }

                    }
                }
            };


    /**
     * Shows a message with a single OK button; when finishAfterDismiss is true, tapping it closes
     * the activity.
     */
    void alert(String message, boolean finishAfterDismiss) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(message);
        alert.setNeutralButton(R.string.OK, (dialogInterface, i) -> {
            if (finishAfterDismiss) {
                finish();
            }
        });
        alert.create().show();
    }


    /**
     * Shows a non-cancelable progress dialog, sends the purchase's SKU, token and payload together
     * with the stored credentials on a new thread, then handles the server's answer on the UI
     * thread.
     */
    void reportPurchase(final Purchase purchase) {
        final ProgressDialog mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.please_wait));
        mProgressDialog.setCancelable(false);

        mProgressDialog.show();
        new Thread(() -> {


            final Data mData;
            Data data = Crypt.loadCredentials(this);
            data.requestCode = 50500;
            data.subRequestCode = 700006;
            data.iabTransaction = new IABTransactionClass();
            data.iabTransaction.sku = purchase.getSku();
            data.iabTransaction.token = purchase.getToken();
            data.iabTransaction.payload = purchase.getDeveloperPayload();
            // Blocking network call, which is why it runs on this worker thread; a null result
            // means no usable response arrived.
            mData = TransportDriver.getData(data);


            // The dialogs and the helper's consume call are made on the UI thread.
            runOnUiThread(() -> {
                mProgressDialog.dismiss();

                if (null == mData) {
                    // The purchase is left unconsumed here, and the message asks the user to
                    // reopen the page later to sync.
                    alert(getString(R.string.reopen_this_page_later_to_sync_your_purchases), true);
                } else {

                    if (-100200 == mData.responseCode) {
                        // This response code clears all stored data and restarts the app.
                        Crypt.clearAllDataAndRestartApp(this);
                    } else if (100 == mData.responseCode) {
                        try {
                            // Consuming happens only after the server accepted the purchase, so a
                            // report that fails leaves the purchase unconsumed.
                            iabHelper.consumeAsync(purchase, consumeFinishedListener);
                        } catch (Exception e) {
                            Events.error(e);
                            alert(getString(R.string.error_in_processing_purchase), true);
                        }
                    } else {
                        // Any other code shows the server's message and finishes on OK; with no
                        // message the progress dialog closes and the activity stays open.
                        if (mData.responseMessage != null) {
                            alert(mData.responseMessage, true);
                        }
                    }
                }
            });

            // Runs on the worker thread after the response handling has been posted, whatever the
            // outcome.
            accountManager.refreshAccountInfo();
        }).start();
    }


}
