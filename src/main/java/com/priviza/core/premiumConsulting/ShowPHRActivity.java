/*
 * Shows a read-only summary of one user's health record fetched from the server. onCreate reads
 * the user ID from the launching intent and calls getData, which covers the screen with a progress
 * dialog and sends an authenticated request on a worker thread. Back on the UI thread, it either
 * ends the screen with a toast or fills the summary text.
 */
package com.priviza.core.premiumConsulting;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.priviza.R;
import com.priviza.core.Codes;
import com.priviza.core.dataClasses.Data;
import com.priviza.core.dataClasses.PHR;
import com.priviza.core.utilities.Crypt;
import com.priviza.core.utilities.Events;
import com.priviza.core.utilities.Toaster;
import com.priviza.core.utilities.TransportDriver;

import java.util.Map;

public class ShowPHRActivity extends AppCompatActivity {
    private long userID;
    private ProgressDialog progressDialog;
    private TextView summaryView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_phr);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        summaryView = findViewById(R.id.summary);

        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives 0, and that value is still sent as the requested user ID.
            userID = intent.getLongExtra("UserID",0);
            getData();
        }

        Events.log(this,"open_phr_info");
    }

    @Override
    protected void onDestroy() {
        // The dialog closes with the screen, so a reply that comes later finds it closed already.
        if (progressDialog != null) progressDialog.dismiss();
        super.onDestroy();
    }

    void getData(){
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.please_wait));
        // The dialog cannot be cancelled by back or by touch, so this Close button is the only way
        // out while waiting, and it also ends the screen.
        progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.close), (dialog, which) -> {
            progressDialog.dismiss();
            finish();
        });
        progressDialog.setCancelable(false);
        progressDialog.show();

        new Thread(() -> {
            Data data = Crypt.loadCredentials(ShowPHRActivity.this);
            data.requestCode = Codes.REQUEST_AUTHENTICATE_SESSION;
            data.subRequestCode = Codes.REQUEST_GET_PHR;
            data.phr = new PHR();
            data.phr.userID = userID;

            // This call runs off the UI thread, so the reply is handed back through runOnUiThread,
            // because views may only be touched there.
            final Data receivedData = TransportDriver.getData(data);

            runOnUiThread(() -> {
                progressDialog.dismiss();

                // No reply, or a reply without a record, counts as a lost connection and ends the
                // screen.
                if(receivedData == null || receivedData.phr == null){
                    Toaster.makeToast(ShowPHRActivity.this,R.string.no_connection,Toaster.ORANGE_STATE,Toaster.LENGTH_LONG);
                    finish();
                    return;
                }

                Map<String,String> map = receivedData.phr.simplifiedProfile;
                String summary = "";
                // Each entry becomes the key and a colon, then the value indented by three spaces
                // on the next line, then a blank line: Age→30 gives "Age :", a newline, "   30"
                // and two newlines. Entries follow the map's key order.
                for(String key : map.keySet())
                    summary += key + " :\n   " + map.get(key) + "\n\n";

                summaryView.setText(summary);
            });
        }).start();
    }
}
