package com.priviza.core.paymentHelper;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Online top-up of the wallet, started for a result with the extras UserID, TransactionAmount,
 * ProductID and DoctorID. It answers with its launching intent, so the caller gets ProductID and
 * DoctorID back: 100 when paid, -100 otherwise (the preset result).
 */
public class OnlinePaymentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(-100, getIntent());
        finish();
    }
}
