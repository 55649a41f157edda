/*
 * Shows one medical center's profile. On create it reads the "id" extra, shows a wait dialog that
 * cannot be cancelled, and starts two background requests for that center: sub-request 1 fetches
 * the text fields and sub-request 2 fetches the cover image. The text reply is applied on the UI
 * thread and closes the dialog; a null reply shows a toast and finishes the activity. The cover is
 * decoded on its own worker thread, and only the final image assignment moves to the UI thread.
 * The two requests run independently, and either may finish first.
 */
package com.priviza.core.clinics;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.priviza.R;
import com.priviza.core.Codes;
import com.priviza.core.dataClasses.Data;
import com.priviza.core.dataClasses.MedicalCenterClass;
import com.priviza.core.utilities.AppConfiguration;
import com.priviza.core.utilities.ContextWrapper;
import com.priviza.core.utilities.Events;
import com.priviza.core.utilities.ImageTools;
import com.priviza.core.utilities.Toaster;
import com.priviza.core.utilities.TransportDriver;

import java.util.Locale;

public class ClinicsActivity extends AppCompatActivity {

    Toolbar toolbar;
    /**
     * Shared by onCreate, the Close button, the text-reply callback and onDestroy; any of these
     * may be the one that dismisses it.
     */
    ProgressDialog progressDialog;

    private TextView headerName, clinicsName, clinicsDescription, clinicsServices, clinicsWorkingHours, clinicsAddress, clinicsWebsite, clinicsPhoneNumber;
    private ImageView clinicsCover;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clinics);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setSupportActionBar has just installed the toolbar, so the action bar is non-null here
        // and in setProfileData.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The background is fully opaque on create and on resume and fully transparent on pause.
        toolbar.getBackground().setAlpha(255);
        AppConfiguration.setToolbarFont(this, toolbar);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.please_wait));
        // Since setCancelable(false) blocks the back key, this Close button is the only way out
        // while waiting; it also leaves the activity.
        progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                progressDialog.dismiss();
                finish();
            }
        });
        progressDialog.setCancelable(false);
        progressDialog.show();

        headerName = findViewById(R.id.header_Name);

        clinicsName = findViewById(R.id.clinics_name);
        clinicsDescription = findViewById(R.id.clinics_description);
        clinicsServices = findViewById(R.id.clinics_services);
        clinicsWorkingHours = findViewById(R.id.clinics_working_hours);
        clinicsAddress = findViewById(R.id.clinics_address);
        clinicsWebsite = findViewById(R.id.clinics_website);
        clinicsPhoneNumber = findViewById(R.id.clinics_phone_number);

        clinicsCover = findViewById(R.id.clinics_Picture);

        // A missing extra gives 0, which is still sent as the center id in both requests.
        int clinicID = getIntent().getIntExtra("id", 0);
        getData(clinicID);
        getCover(clinicID);

        Bundle bundle = new Bundle();
        // The int id is widened to a long for the event bundle.
        bundle.putLong("clinic_id", clinicID);
        Events.log(this, "open_clinic_profile", bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
        toolbar.getBackground().setAlpha(255);
    }

    @Override
    public void onPause() {
        toolbar.getBackground().setAlpha(0);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // A wait dialog left showing would leak its window, and its late dismiss could throw.
        progressDialog.dismiss();
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The context is wrapped before super so that resources, including every getString call in
        // this activity, resolve in the configured language.
        Locale newLocale = new Locale(AppConfiguration.getLanguageCode(base));//You get the language code.
        Context contextWrapper = ContextWrapper.wrap(base, newLocale);

        super.attachBaseContext(contextWrapper);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //respond to menu item selection
        if (item.getItemId() == android.R.id.home) {
            // The up arrow acts like the back key; super still runs and its result is returned.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);

    }

    void getData(final int clinicID) {
        // TransportDriver.getData runs on a new thread, off the UI thread; the reply is applied
        // through runOnUiThread because views may only be changed on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Data data = new Data(ClinicsActivity.this);
                data.requestCode = Codes.REQUEST_GET_MEDICAL_CENTER_PROFILE;
                data.subRequestCode = 1;
                data.medicalCenter = new MedicalCenterClass();
                data.medicalCenter.id = clinicID;
                final Data receivedData = TransportDriver.getData(data);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A non-null reply with no medicalCenter still closes the dialog but
                        // leaves every field blank.
                        if (receivedData != null)
                            progressDialog.dismiss();
                        else{
                            Toaster.makeToast(ClinicsActivity.this, R.string.no_connection_please_try_again, Toaster.ORANGE_STATE, Toaster.LENGTH_LONG);
                            finish();
                        }
                        if (receivedData != null && receivedData.medicalCenter != null)
                            setProfileData(receivedData.medicalCenter);
                    }
                });

            }
        }).start();
    }


    /**
     * No dialog or toast is tied to this request; a null reply, a missing center or missing cover
     * bytes leaves the cover unchanged.
     */
    void getCover(final int clinicID) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                //retrieving data
                Data data = new Data(ClinicsActivity.this);
                data.requestCode = Codes.REQUEST_GET_MEDICAL_CENTER_PROFILE;
                data.subRequestCode = 2;
                data.medicalCenter = new MedicalCenterClass();
                data.medicalCenter.id = clinicID;
                Data receivedData = TransportDriver.getData(data);
                if (receivedData != null && receivedData.medicalCenter != null && receivedData.medicalCenter.cover != null)
                    setCover(receivedData.medicalCenter.cover);
            }
        }).start();
    }

    /**
     * Must run on the UI thread. With name "A", speciality "B" and category "C", a left-to-right
     * layout shows "A B C" with the title "C" followed by the profile string; right-to-left shows
     * "C B A" with the profile string followed by "C".
     */
    void setProfileData(MedicalCenterClass data) {
        if (AppConfiguration.isAppLTR()) {
            headerName.setText(data.name + " " + data.speciality + " " + data.category);
            clinicsName.setText(data.name + " " + data.speciality + " " + data.category);
            getSupportActionBar().setTitle(data.category + " " + getString(R.string.profile));
        } else {
            headerName.setText(data.category + " " + data.speciality + " " + data.name);
            clinicsName.setText(data.category + " " + data.speciality + " " + data.name);
            getSupportActionBar().setTitle(getString(R.string.profile) + " " + data.category);
        }

        clinicsDescription.setText(data.description);
        clinicsServices.setText(data.services);
        clinicsWorkingHours.setText(data.workingHours);
        clinicsAddress.setText(data.address);
        clinicsWebsite.setText(data.website);
        clinicsPhoneNumber.setText(data.phoneNumber);

    }

    /**
     * Called from the getCover worker thread, so the decode runs there, sized by the cover view's
     * width in both dimensions, and only setImageBitmap is posted to the UI thread.
     */
    void setCover(byte[] coverBytes) {
        if (coverBytes != null) {
            final Bitmap bitmap = ImageTools.createBitmap(coverBytes, clinicsCover.getWidth(), clinicsCover.getWidth());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    clinicsCover.setImageBitmap(bitmap);
                }
            });

        }
    }
}
