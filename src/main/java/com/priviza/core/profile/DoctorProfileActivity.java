/*
 * Shows a doctor's public profile and lets a logged-in user pay for a consultation with that
 * doctor. The doctor ID comes from the launching intent. Two worker threads then fetch the text
 * details and the picture independently, and each posts its result back to the UI thread. The
 * details reply is kept in the shared receivedData field, and later click handlers read the
 * doctor, first workplace and product from it. The consult flow opens a payment dialog, then
 * refreshes the balance and loads the product price at the same time. Both results toggle between
 * paying now and returning to the caller to top up first.
 */
package com.priviza.core.profile;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.priviza.R;
import com.priviza.core.Codes;
import com.priviza.core.MainActivity;
import com.priviza.core.dataClasses.Data;
import com.priviza.core.dataClasses.DoctorClass;
import com.priviza.core.dataClasses.MedicalCenterClass;
import com.priviza.core.dataClasses.ProductClass;
import com.priviza.core.map.MapsActivity;
import com.priviza.core.utilities.AccountManager;
import com.priviza.core.utilities.AppConfiguration;
import com.priviza.core.utilities.ContextWrapper;
import com.priviza.core.utilities.Crypt;
import com.priviza.core.utilities.Events;
import com.priviza.core.utilities.ImageTools;
import com.priviza.core.utilities.LanguageUtils;
import com.priviza.core.utilities.PaymentManager;
import com.priviza.core.utilities.Toaster;
import com.priviza.core.utilities.TransportDriver;

import java.util.Locale;

/**
 * Fields are shared between the UI thread and worker threads: receivedData is written by the
 * details thread and read by click handlers, and paymentDialog is replaced each time the payment
 * dialog is opened.
 */
public class DoctorProfileActivity extends AppCompatActivity {
    Toolbar toolbar;
    ImageView profilePicture;
    TextView headerName;
    TextView answeredQuestions;
    TextView website;
    TextView workingHours;
    TextView profileName;
    TextView speciality;
    TextView services;
    TextView medicalNumber;
    TextView medicalCenterName;
    TextView medicalCenterAddress;
    TextView medicalCenterPhoneNumber;
    ProgressDialog progressDialog;
    Data receivedData;
    AccountManager accountManager;
    PaymentManager paymentManager;
    /**
     * Holds the dialog from the latest consult click. The empty dialog created in onCreate lets
     * the isShowing checks in refreshAccountBalance and getProductDetails run before any payment
     * dialog exists.
     */
    Dialog paymentDialog;
    /**
     * Set to -1 when the intent carries no DoctorID extra, and sent as-is in every request.
     */
    long doctorID;
    SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_profile);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.specialist_profile);
        actionBar.setDisplayHomeAsUpEnabled(true);
        AppConfiguration.setToolbarFont(this, toolbar);

        paymentDialog = new Dialog(this);

        // Stays up until the details request returns. It cannot be cancelled by back or an outside
        // tap, so its Close button, which also finishes the screen, is the only manual way out.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                progressDialog.dismiss();
                finish();
            }
        });
        progressDialog.setCancelable(false);
        progressDialog.show();

        accountManager = new AccountManager(this);
        paymentManager = new PaymentManager(this);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        doctorID = getIntent().getLongExtra("DoctorID", -1);

        profilePicture = findViewById(R.id.ProfilePicture);
        headerName = findViewById(R.id.HeaderName);
        profileName = findViewById(R.id.doctor_name);
        speciality = findViewById(R.id.Specialty);
        services = findViewById(R.id.Services);
        answeredQuestions = findViewById(R.id.answered_question);
        website = findViewById(R.id.webSite);
        workingHours = findViewById(R.id.working_hours);
        medicalNumber = findViewById(R.id.Number);
        medicalCenterName = findViewById(R.id.MedicalCenterName);
        medicalCenterAddress = findViewById(R.id.MedicalCenterAddress);
        medicalCenterPhoneNumber = findViewById(R.id.MedicalCenterPhoneNumber);

        // The order matters: refreshAccountBalance and getProductDetails both return at once
        // unless paymentDialog is showing. So the dialog must be opened first. When the user is
        // not logged in, only the login dialog opens and both calls do nothing.
        findViewById(R.id.consult_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putLong("doctor_id", doctorID);
                Events.log(DoctorProfileActivity.this, "open_consultation_payment_dialog", bundle);
                showPaymentBillingDialog();
                refreshAccountBalance();
                getProductDetails();
            }
        });

        findViewById(R.id.FindOnMap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the first workplace is shown on the map. The button becomes visible only
                // after the profile details have loaded with a workplace.
                MedicalCenterClass medicalCenterClass = receivedData.doctor.workplaces.get(0);

                Intent i = new Intent(DoctorProfileActivity.this, MapsActivity.class);
                i.putExtra("ID", medicalCenterClass.id);
                i.putExtra("Name", medicalCenterClass.name);
                i.putExtra("Category", medicalCenterClass.category);
                i.putExtra("Speciality", medicalCenterClass.speciality);
                i.putExtra("PremiumLevel", medicalCenterClass.premiumLevel);
                i.putExtra("Latitude", medicalCenterClass.latitude);
                i.putExtra("Longitude", medicalCenterClass.longitude);
                startActivity(i);
            }
        });

        // The two requests run on separate threads, so either may finish first; the picture does
        // not depend on the details reply.
        getProfileDetails();
        getProfilePicture();

        Bundle bundle = new Bundle();
        bundle.putLong("doctor_id", doctorID);
        Events.log(this, "open_doctor_profile", bundle);
    }

    @Override
    protected void onDestroy() {
        // The dialog closes with the screen, so a reply that comes later finds it closed already.
        progressDialog.dismiss();
        cleanUpMemoryResources();
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Builds the locale from the app's own language setting, so resources load in the chosen
        // language rather than the device's.
        Locale locale = new Locale(AppConfiguration.getLanguageCode(newBase));
        Context context = ContextWrapper.wrap(newBase, locale);
        super.attachBaseContext(context);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves exactly like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Replaces the loaded bitmap with a plain colour drawable so the image view no longer holds
     * the downloaded picture.
     */
    public void cleanUpMemoryResources() {
        profilePicture.setImageDrawable(new ColorDrawable(Color.parseColor("#43a496")));
    }

    /**
     * Fetches the doctor's text details off the UI thread and fills the views on the UI thread.
     * The reply is stored in receivedData, which the map, consult and payment handlers rely on
     * later.
     */
    void getProfileDetails() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                final Data data = new Data(DoctorProfileActivity.this);
                data.requestCode = Codes.REQUEST_GET_DOCTOR_PROFILE;
                data.subRequestCode = Codes.MODE_PROFILE_DETAILS;
                data.doctor = new DoctorClass();
                data.doctor.id = doctorID;
                // Written from the worker thread; the UI code below reads it only inside
                // runOnUiThread, after this assignment.
                receivedData = TransportDriver.getData(data);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Dismissed before the isFinishing check, so the wait dialog closes even
                        // when the screen is already going away.
                        progressDialog.dismiss();
                        if (isFinishing()) return;
                        if (receivedData == null)
                            Toaster.makeToast(DoctorProfileActivity.this, R.string.no_connection_please_try_again, Toaster.ORANGE_STATE, Toaster.LENGTH_LONG);
                        // A null reply means the request failed, so the screen shows a connection
                        // toast and closes instead of showing empty fields.
                        if (receivedData == null) finish();
                        if (receivedData != null && receivedData.doctor != null) {
                            headerName.setText(receivedData.doctor.title + " " + receivedData.doctor.firstName + " " + receivedData.doctor.lastName);
                            profileName.setText(receivedData.doctor.title + " " + receivedData.doctor.firstName + " " + receivedData.doctor.lastName);
                            speciality.setText(receivedData.doctor.speciality);
                            services.setText(receivedData.doctor.services);
                            answeredQuestions.setText("" + receivedData.doctor.answeredQuestions);
                            workingHours.setText("" + receivedData.doctor.workingHours);
                            medicalNumber.setText(receivedData.doctor.medicalNumber);
                            // The website row is made visible only when the doctor has a website;
                            // otherwise its layout visibility is left unchanged.
                            if (receivedData.doctor.website != null) {
                                findViewById(R.id.website_holder).setVisibility(View.VISIBLE);
                                website.setText(receivedData.doctor.website);
                            }
                        }
                        // The map button is revealed only when at least one workplace exists,
                        // which is what lets its click handler call get(0) directly.
                        if (receivedData != null && receivedData.doctor != null && receivedData.doctor.workplaces != null && !receivedData.doctor.workplaces.isEmpty()) {
                            findViewById(R.id.FindOnMap).setVisibility(View.VISIBLE);
                            MedicalCenterClass medicalCenterClass = receivedData.doctor.workplaces.get(0);
                            String textName = "";
                            // Word order follows text direction: a left-to-right app shows "name
                            // speciality category", and a right-to-left app shows "category
                            // speciality name".
                            if (AppConfiguration.isAppLTR()) {
                                textName = medicalCenterClass.name + " " + medicalCenterClass.speciality + " " + medicalCenterClass.category;
                            } else {
                                textName = medicalCenterClass.category + " " + medicalCenterClass.speciality + " " + medicalCenterClass.name;
                            }
                            medicalCenterName.setText(textName);
                            medicalCenterAddress.setText(medicalCenterClass.address);
                            medicalCenterPhoneNumber.setText(medicalCenterClass.phoneNumber);
                        }
                        // Consulting needs a product, because the payment code reads product.id,
                        // so the button appears only when one came back.
                        if (receivedData != null && receivedData.doctor != null && receivedData.doctor.product != null) {
                            findViewById(R.id.consult_button).setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });
        t.start();
    }

    /**
     * Downloads the profile picture in a second request with its own sub-mode and decodes it on
     * the worker thread. Only setting the bitmap happens on the UI thread.
     */
    void getProfilePicture() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Data data = new Data(DoctorProfileActivity.this);
                data.requestCode = Codes.REQUEST_GET_DOCTOR_PROFILE;
                data.subRequestCode = Codes.MODE_PROFILE_DATA;
                data.doctor = new DoctorClass();
                data.doctor.id = doctorID;
                // This local shadows the receivedData field, so the picture reply never overwrites
                // the details reply.
                final Data receivedData = TransportDriver.getData(data);
                if (receivedData != null && receivedData.doctor != null && receivedData.doctor.profilePicture != null && !isFinishing()) {
                    // The image is decoded as a square using the view's current width for both
                    // sides.
                    int size = profilePicture.getWidth();
                    final Bitmap bitmap = ImageTools.createBitmap(receivedData.doctor.profilePicture, size, size);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            profilePicture.setImageBitmap(bitmap);
                        }
                    });
                }
            }
        });
        t.start();
    }

    /**
     * Opens the consultation payment dialog, or the login dialog when no user is logged in. The
     * dialog starts with the cached balance; refreshAccountBalance and getProductDetails fill in
     * live values and choose which pay button is shown.
     */
    void showPaymentBillingDialog() {
        if (!accountManager.isUserLoggedIn()) {
            MainActivity.openLoginDialog(this);
        } else {
            // A fresh dialog is built on each consult click and stored in the field, so the
            // background updates always target the latest dialog.
            paymentDialog = new Dialog(this);
            paymentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            paymentDialog.setContentView(R.layout.dialog_consulting_payment);

            TextView doctorName = paymentDialog.findViewById(R.id.doctor_name);
            final TextView wallet = paymentDialog.findViewById(R.id.wallet);
            final TextView walletCurrency = paymentDialog.findViewById(R.id.wallet_currency);
            final TextView productPrice = paymentDialog.findViewById(R.id.product_price);

            if (receivedData != null) {
                doctorName.setText(getString(R.string.Doctor) + " " + receivedData.doctor.firstName + " " + receivedData.doctor.lastName);
            }
            // Shows the locally cached balance straight away; refreshAccountBalance replaces it
            // once the server reply arrives.
            wallet.setText(LanguageUtils.getNumber(accountManager.getAccountBalance()));
            walletCurrency.setText(accountManager.getAccountBalanceCurrency());

            paymentDialog.findViewById(R.id.pay).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    paymentDialog.dismiss();
                    // Pay-now path: the purchase is made from this screen using the product and
                    // doctor from the details reply.
                    processPayment(receivedData.doctor.product.id, receivedData.doctor.id);
                }
            });

            paymentDialog.findViewById(R.id.charge_and_pay).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    paymentDialog.dismiss();
                    // Top-up path: only when both texts parse as numbers is the price handed back
                    // to the caller with result code 1000 before the screen closes. Otherwise the
                    // dialog simply closes and nothing is returned.
                    if (isNumber(wallet.getText().toString()) && isNumber(productPrice.getText().toString())) {
                        long amount = parseNumber(productPrice.getText().toString());
                        // Reuses the launching intent as the result data, so its DoctorID extra is
                        // overwritten with the ID from the reply.
                        Intent intent = getIntent();
                        intent.putExtra("ProductPrice", amount);
                        intent.putExtra("ProductID", receivedData.doctor.product.id);
                        intent.putExtra("DoctorID", receivedData.doctor.id);
                        setResult(1000, intent);
                        finish();
                    }
                }
            });

            paymentDialog.findViewById(R.id.Cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    paymentDialog.dismiss();
                }
            });
            paymentDialog.show();
        }
    }

    /**
     * Reloads the account balance in the background while the payment dialog is open, then re-runs
     * the price comparison that picks the pay button.
     */
    void refreshAccountBalance() {
        if (!paymentDialog.isShowing()) return;
        // The spinner stays visible until the UI-thread block below hides it.
        paymentDialog.findViewById(R.id.update_acount_balance_progress).setVisibility(View.VISIBLE);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                accountManager.refreshAccountInfo();
                if (paymentDialog == null) return;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The user may have closed the dialog while the refresh was running, and
                        // then there is nothing to update.
                        if (!paymentDialog.isShowing()) return;
                        paymentDialog.findViewById(R.id.update_acount_balance_progress).setVisibility(View.GONE);
                        final TextView productPrice = paymentDialog.findViewById(R.id.product_price);
                        TextView wallet = paymentDialog.findViewById(R.id.wallet);
                        TextView walletCurrency = paymentDialog.findViewById(R.id.wallet_currency);
                        wallet.setText(LanguageUtils.getNumber(accountManager.getAccountBalance()));
                        walletCurrency.setText(accountManager.getAccountBalanceCurrency());
                        // Applies the same rule as getProductDetails. Whichever of the two
                        // finishes last sees both values and sets the final button state. For
                        // example, wallet "12,000" and price "10,000" give 12000 >= 10000, so Pay
                        // is shown.
                        if (isNumber(wallet.getText().toString()) && isNumber(productPrice.getText().toString())) {
                            if (parseNumber(wallet.getText().toString()) >= parseNumber(productPrice.getText().toString())) {
                                paymentDialog.findViewById(R.id.pay).setVisibility(View.VISIBLE);
                                paymentDialog.findViewById(R.id.charge_and_pay).setVisibility(View.GONE);
                            } else {
                                paymentDialog.findViewById(R.id.pay).setVisibility(View.GONE);
                                paymentDialog.findViewById(R.id.charge_and_pay).setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Loads the consultation product's current price and currency for the open payment dialog. A
     * failure closes the dialog with a toast; on success it sets the price and chooses between Pay
     * and Charge-and-pay.
     */
    void getProductDetails() {
        if (!paymentDialog.isShowing()) return;
        paymentDialog.findViewById(R.id.update_product_price_progress).setVisibility(View.VISIBLE);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Data data;
                int retryCounter = 0;
                // Makes at least one call and at most three, and stops at the first non-null
                // reply.
                do {
                    data = paymentManager.getProductInfo(receivedData.doctor.product.id);
                    retryCounter++;
                } while (retryCounter < 3 && data == null);
                if (paymentDialog == null) return;
                if (data == null) {
                    // makeToast posts to the UI thread, because this code still runs on the worker
                    // thread.
                    makeToast("Network is unavailable");
                    paymentDialog.dismiss();
                    return;
                }
                if (data.product == null) {
                    makeToast("Product is unavailable");
                    paymentDialog.dismiss();
                    return;
                }
                final ProductClass product = data.product;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        paymentDialog.findViewById(R.id.update_product_price_progress).setVisibility(View.GONE);
                        final TextView wallet = paymentDialog.findViewById(R.id.wallet);
                        TextView productCurrency = paymentDialog.findViewById(R.id.product_currency);
                        final TextView productPrice = paymentDialog.findViewById(R.id.product_price);
                        productPrice.setText(LanguageUtils.getNumber(product.price));
                        // A currency value of 1 is shown as tomans, and any other value is shown
                        // as dollars.
                        productCurrency.setText(product.currency == 1 ? getString(R.string.tomans) : getString(R.string.dollars));
                        if (isNumber(wallet.getText().toString()) && isNumber(productPrice.getText().toString())) {
                            if (parseNumber(wallet.getText().toString()) >= parseNumber(productPrice.getText().toString())) {
                                paymentDialog.findViewById(R.id.pay).setVisibility(View.VISIBLE);
                                paymentDialog.findViewById(R.id.charge_and_pay).setVisibility(View.GONE);
                            } else {
                                paymentDialog.findViewById(R.id.pay).setVisibility(View.GONE);
                                paymentDialog.findViewById(R.id.charge_and_pay).setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Removes both grouping separator characters and parses the result as an int. Any failure,
     * including null or empty text, gives 0. For example, "1,250" becomes 1250.
     */
    int parseNumber(String number) {
        int result = 0;
        try {
            result = Integer.parseInt(number.replaceAll("٬", "").replaceAll(",", ""));
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Uses the same separator stripping as parseNumber but parses as a long, so the result is true
     * only when the whole cleaned text is an integer. Null or empty text gives false.
     */
    boolean isNumber(String number) {
        boolean result = false;
        try {
            Long.parseLong(number.replaceAll("٬", "").replaceAll(",", ""));
            result = true;
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Buys the product for this doctor on a worker thread and handles the server's response code
     * on the UI thread.
     */
    void processPayment(final int productID, final long doctorID) {
        Toaster.makeToast(this, R.string.please_wait, Toaster.LENGTH_LONG);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final Data data = paymentManager.purchaseProduct(productID, doctorID);
                // A null reply ends the attempt silently; the user sees only the "please wait"
                // toast.
                if (data == null) return;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Code -100200 clears all app data and restarts the app. -100 shows the
                        // connection toast, -700500 opens the low-balance dialog, and 100 returns
                        // the new SessionID with result code 100 and closes the screen. Any other
                        // code has no visible effect.
                        if (data.responseCode == -100200) {
                            Crypt.clearAllDataAndRestartApp(DoctorProfileActivity.this);
                        } else {
                            if (data.responseCode == -100)
                                Toaster.makeToast(DoctorProfileActivity.this, R.string.no_connection_please_try_again, Toaster.LENGTH_LONG);
                            if (data.responseCode == -700500) {
                                final Dialog dialog = new Dialog(DoctorProfileActivity.this);
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog.setContentView(R.layout.dialog_low_account_balance);
                                dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });
                                dialog.show();
                            }
                            if (data.responseCode == 100) {
                                Toaster.makeToast(DoctorProfileActivity.this, R.string.operation_completed, Toaster.LENGTH_LONG);
                                setResult(100, getIntent().putExtra("SessionID", data.sessionID));
                                finish();
                            }
                        }
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Lets worker threads show an orange toast with a literal message by posting it to the UI
     * thread.
     */
    void makeToast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toaster.makeToast(DoctorProfileActivity.this, message, Toaster.ORANGE_STATE, Toaster.LENGTH_LONG);
            }
        });
    }
}
