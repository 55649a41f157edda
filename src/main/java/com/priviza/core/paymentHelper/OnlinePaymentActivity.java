/*
 * Works in two phases joined by linkOpened. onCreate records the starting balance and the amount,
 * then fetches the link on a background thread and opens it. onRestart, once the link was opened,
 * refreshes the account from the server and compares balances. Any exit that never reaches that
 * comparison reports the failure result preset at start.
 */
package com.priviza.core.paymentHelper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.priviza.R;
import com.priviza.core.dataClasses.Data;
import com.priviza.core.dataClasses.PurchaseClass;
import com.priviza.core.utilities.AccountManager;
import com.priviza.core.utilities.AppConfiguration;
import com.priviza.core.utilities.ContextWrapper;
import com.priviza.core.utilities.Toaster;
import com.priviza.core.utilities.TransportDriver;

import java.util.Locale;

/**
 * Online top-up of the wallet, started for a result with the extras UserID, TransactionAmount,
 * ProductID and DoctorID. It asks the server for a payment link (700005) and opens it in the
 * browser; back from there, it refreshes the balance. It answers with its launching intent, so the
 * caller gets ProductID and DoctorID back: 100 when the balance grew by the amount, -100 otherwise
 * (the preset result).
 */
public class OnlinePaymentActivity extends AppCompatActivity {

    private AccountManager accountManager;
    /**
     * Taken from the TransactionAmount extra. When the extra is missing it is 0, and then an
     * unchanged balance already meets the check in onRestart.
     */
    private long transactionAmount;
    /**
     * Read from the locally held account info before paying, and compared with the refreshed value
     * after.
     */
    private int balanceBefore;
    private boolean linkOpened;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_payment);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.app_name);
        AppConfiguration.setToolbarFont(this, toolbar);
        // Preset before any work, so Back, a failed request or a closed screen all return -100
        // with the original extras.
        setResult(-100, getIntent());

        accountManager = new AccountManager(this);
        balanceBefore = accountManager.getAccountBalance();
        transactionAmount = getIntent().getLongExtra("TransactionAmount", 0);
        new Thread(() -> {
            Data data = new Data(this);
            data.requestCode = 700005;
            // When the extra is absent, the user id that the Data constructor filled in is kept.
            data.userID = getIntent().getLongExtra("UserID", data.userID);
            data.purchase = new PurchaseClass();
            data.purchase.value = (int) transactionAmount;
            Data receivedData = TransportDriver.getData(data);
            runOnUiThread(() -> {
                // The link arrives in responseMessage. A null reply, a code other than 100 or a
                // missing link closes the screen with the preset failure.
                if (receivedData == null || receivedData.responseCode != 100 || receivedData.responseMessage == null) {
                    Toaster.makeToast(this, R.string.no_connection_please_try_again, Toaster.ORANGE_STATE, Toaster.LENGTH_LONG);
                    finish();
                    return;
                }
                // Set just before the browser opens, so the next onRestart knows the user is
                // coming back from the gateway.
                linkOpened = true;
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(receivedData.responseMessage)));
            });
        }).start();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        Locale newLocale = new Locale(AppConfiguration.getLanguageCode(newBase));
        super.attachBaseContext(ContextWrapper.wrap(newBase, newLocale));
    }

    /**
     * Back from the gateway's page: the payment counts only once the server's balance shows it.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // If the user left and returned before the link opened, the screen keeps waiting for it.
        if (!linkOpened)
            return;
        new Thread(() -> {
            // Runs on the worker thread because it calls the server. The balance read afterwards
            // is the refreshed one.
            accountManager.refreshAccountInfo();
            runOnUiThread(() -> {
                // For example, with a starting balance of 50 and an amount of 20, a refreshed 70
                // or more gives 100, while 65 leaves -100. Either way the screen closes.
                if (accountManager.getAccountBalance() - balanceBefore >= transactionAmount)
                    setResult(100, getIntent());
                finish();
            });
        }).start();
    }
}
