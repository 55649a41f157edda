/*
 * Shows a list of doctors that refreshes itself, and runs the purchase flow when the user asks a
 * doctor for a consultation. One background loop fetches the doctor list and posts it to the main
 * thread. There setDoctorsList compares it by id with the rows already shown. A second loop asks
 * the server for each listed doctor's picture metadata and downloads the picture when its MD5
 * differs from the cached one. The resources and resourcesHash maps are shared by these threads,
 * the adapter and the list diff. The payment dialog loads balance and price in background threads,
 * then buys from the wallet or opens a payment activity whose result returns through
 * onActivityResult.
 */
package com.priviza.core.premiumConsulting;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.priviza.R;
import com.priviza.core.Codes;
import com.priviza.core.MainActivity;
import com.priviza.core.dataClasses.Data;
import com.priviza.core.dataClasses.DoctorClass;
import com.priviza.core.paymentHelper.LocalPaymentActivity;
import com.priviza.core.paymentHelper.OnlinePaymentActivity;
import com.priviza.core.profile.DoctorProfileActivity;
import com.priviza.core.utilities.AccountManager;
import com.priviza.core.utilities.AppTools;
import com.priviza.core.utilities.Crypt;
import com.priviza.core.utilities.Events;
import com.priviza.core.utilities.LanguageUtils;
import com.priviza.core.utilities.PaymentManager;
import com.priviza.core.utilities.Toaster;
import com.priviza.core.utilities.TransportDriver;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DoctorsListFragment extends Fragment {
    /**
     * Both polling loops of this instance exit once it is false, after their current sleep
     * finishes.
     */
    private boolean isVisible = false;

    /**
     * Holds at most one list-polling thread; setDoctorsListUpdater starts a new one only when this
     * one has ended, so repeated calls never run two loops at once.
     */
    private Thread doctorsListUpdater = null;
    private Thread resourcesUpdater = null;
    /**
     * Backing list handed to the adapter; setDoctorsList finds rows with indexOf on it, so it must
     * hold the same objects the adapter shows.
     */
    private List<DoctorClass> doctorsList = new ArrayList<>();
    /**
     * Doctor id to picture bytes, where null means not downloaded yet; its key set is the set of
     * ids the resource poller checks, and it is written from download threads and from the main
     * thread.
     */
    private Map<Long, byte[]> resources = Collections.synchronizedMap(new HashMap<>());
    /**
     * MD5 of the picture last stored for each id, or null until a download has hashed one;
     * checkResource compares it with the server's hash.
     */
    private Map<Long, byte[]> resourcesHash = Collections.synchronizedMap(new HashMap<>());
    /**
     * Scratch maps rebuilt on every setDoctorsList call; doctorsMap is also read by getResource to
     * find the row to redraw.
     */
    private Map<Long, DoctorClass> receivedMap = new HashMap<>();
    private Map<Long, DoctorClass> doctorsMap = new HashMap<>();
    /**
     * Ids whose picture download is in progress; checkResource skips them.
     */
    private Set<Long> activeDownload = Collections.synchronizedSet(new HashSet<>());

    private Dialog paymentDialog;
    private DoctorsListAdapter doctorsListAdapter;
    private AccountManager accountManager;
    private PaymentManager paymentManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set before the updater starts, otherwise its loop would end after the first fetch.
        isVisible = true;
        View mainView = inflater.inflate(R.layout.fragment_doctors_list, container, false);
        // Only the list loop starts here; the resource loop starts once getDoctorsList gets a
        // valid list, or from setUserVisibleHint.
        setDoctorsListUpdater();

        // Unshown placeholder, so refreshAccountBalance and getProductDetails can call isShowing
        // even if no payment dialog has been built, for example when the user is not logged in.
        paymentDialog = new Dialog(getContext());

        RecyclerView doctorsListRecycler = mainView.findViewById(R.id.sessions_list);
        doctorsListRecycler.setHasFixedSize(true);
        doctorsListRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter reports taps with a tag: "Layout" opens the profile, "ASK_ME" starts
        // payment, and any other tag is ignored.
        doctorsListAdapter = new DoctorsListAdapter(getContext(), doctorsList, resources, (adapterData, tag) -> {
            switch (tag) {
                case "Layout": {
                    Intent intent = new Intent(getContext(), DoctorProfileActivity.class);
                    intent.putExtra("DoctorID", adapterData.id);
                    startActivityForResult(intent, Codes.DOCTOR_PROFILE_ACTIVITY_REQUEST_CODE);
                    break;
                }
                case "ASK_ME": {
                    Bundle bundle = new Bundle();
                    bundle.putLong("doctor_id", adapterData.id);
                    Events.log(getContext(), "open_consultation_payment_dialog", bundle);
                    // The dialog must be showing before the next two calls, because both return at
                    // once when it is not.
                    showPaymentBillingDialog(adapterData);
                    refreshAccountBalance();
                    getProductDetails(adapterData.product.id);
                    break;
                }
            }
        });
        doctorsListRecycler.setAdapter(doctorsListAdapter);
        accountManager = new AccountManager(getContext());
        paymentManager = new PaymentManager(getContext());
        return mainView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The loops end with the view; onCreateView starts them again.
        isVisible = false;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding stops both loops, but showing again does not restart ended threads;
        // setUserVisibleHint or a new onCreateView does that.
        isVisible = !hidden;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (getContext() != null) {
        }
        // Without a context no Data request can be built, so the loops are not started before the
        // fragment is attached.
        if (getContext() != null && isVisibleToUser) {
            setDoctorsListUpdater();
            setResourcesUpdater();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1000 is the request code startPaymentActivity uses; on result 100 the payment is
        // confirmed and the product is then bought with the product and doctor ids the payment
        // activity returns.
        if (requestCode == 1000) {
            if (resultCode == 100) {
                Toaster.makeToast(getContext(), R.string.payment_was_successful, "#FF277EA0", Toaster.LENGTH_SHORT);
                Toaster.makeToast(getContext(), R.string.thank_you, "#FF277EA0", Toaster.LENGTH_SHORT);
                processPayment(data.getIntExtra("ProductID", 0), data.getLongExtra("DoctorID", 0));
            }
            if (resultCode == -100) {
                Toaster.makeToast(getContext(), R.string.payment_was_not_unsuccessful, Toaster.ORANGE_STATE, Toaster.LENGTH_SHORT);
            }
        }
        if (requestCode == Codes.DOCTOR_PROFILE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == 100) {
                // Profile result 100 carries a SessionID; the holder switches to its consulting
                // list, refreshes it and opens that session, but only if MainActivity's current
                // fragment is a ConsultingHolderFragment.
                Fragment fragment = ((MainActivity) getActivity()).getFragment();
                if (fragment instanceof ConsultingHolderFragment) {
                    ConsultingHolderFragment holderFragment = (ConsultingHolderFragment) fragment;
                    holderFragment.goToMyConsultingListTab();
                    holderFragment.adapterViewPager.premiumConsultsList.refreshConsultingSessionsList();
                    holderFragment.adapterViewPager.premiumConsultsList.openConsultingSession(data.getLongExtra("SessionID", 0));
                }
            }
            // Profile result 1000 goes straight to the payment activity with the price and ids
            // from the profile screen, skipping the dialog.
            if (resultCode == 1000) {
                startPaymentActivity(data.getLongExtra("ProductPrice", 0), data.getIntExtra("ProductID", 0), data.getLongExtra("DoctorID", 0));
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setDoctorsListUpdater() {
        // A thread that has ended cannot be restarted, so a fresh one is made whenever the old one
        // is gone.
        if (doctorsListUpdater == null || !doctorsListUpdater.isAlive()) {
            doctorsListUpdater = new Thread(() -> {
                try {
                    getDoctorsList();
                    while (isVisible) {
                        getDoctorsList();
                        Thread.sleep(10000); // 10 Seconds
                    }
                } catch (Exception e) {
                }
            });
            doctorsListUpdater.start();
        }
    }

    private void setResourcesUpdater() {
        if (resourcesUpdater == null || !resourcesUpdater.isAlive()) {
            resourcesUpdater = new Thread(() -> {
                try {
                    // The key set is copied first, so ids that setDoctorsList adds or removes
                    // meanwhile do not disturb the loop.
                    for (long doctorID : new ArrayList<>(resources.keySet())) {
                        checkResource(doctorID);
                    }
                    // Each pass is framed by two 4 second sleeps, so passes start 8 seconds apart,
                    // and the inner catch keeps a failed pass from ending the loop.
                    while (isVisible) {
                        Thread.sleep(4000); // 4 Seconds
                        try {
                            for (long doctorID : new ArrayList<>(resources.keySet())) {
                                checkResource(doctorID);
                            }
                        } catch (Exception e) {
                        }
                        Thread.sleep(4000); // 4 Seconds
                    }
                } catch (Exception e) {
                }
            });
            resourcesUpdater.start();
        }
    }

    private void checkResource(long doctorID) {
        // Each check runs on its own thread, so one slow request does not hold back the other
        // doctors; getResource, when needed, runs on that same thread.
        new Thread(() -> {
            if (!activeDownload.contains(doctorID) && getContext() != null) {
                Data data = new Data(getContext());
                data.requestCode = Codes.REQUEST_GET_DOCTOR_PROFILE;
                data.subRequestCode = Codes.MODE_PROFILE_META;
                data.doctor = new DoctorClass();
                data.doctor.id = doctorID;
                Data receivedData = TransportDriver.getData(data);
                // Only the metadata is fetched here; it carries the server's MD5 of the picture,
                // so an unchanged picture is not downloaded again.
                if (receivedData != null && receivedData.responseCode != Codes.RESPONSE_NOK && receivedData.file != null) {
                    byte[] receivedHash = receivedData.file.md5;
                    byte[] cachedHash = resourcesHash.get(doctorID);
                    // Together these two tests download when nothing is cached yet, or when both
                    // hashes exist and differ; a null server hash with a cached one leaves the
                    // picture as it is.
                    if (receivedHash == null && cachedHash == null || (receivedHash != null && cachedHash == null)) {
                        getResource(doctorID);
                    }
                    if (receivedHash != null && cachedHash != null && !Arrays.equals(receivedHash, cachedHash)) {
                        getResource(doctorID);
                    }
                }
            }
        }).start();
    }

    /**
     * Makes a blocking network call on the calling thread and then hashes the bytes itself, so the
     * cache holds the hash of what was really received.
     */
    private void getResource(long doctorID) {
        // The check and the add are one step, so two checks of the same id start one download.
        if (getContext() != null && activeDownload.add(doctorID)) {
            Handler handler = new Handler(Looper.getMainLooper());
            Data data = new Data(getContext());
            data.requestCode = Codes.REQUEST_GET_DOCTOR_PROFILE;
            data.subRequestCode = Codes.MODE_PROFILE_DATA;
            data.doctor = new DoctorClass();
            data.doctor.id = doctorID;
            data = TransportDriver.getData(data);
            if (data != null && data.doctor != null) {
                // A null picture is stored as null; hashing it then throws, the hash stays as it
                // was, and if it was null the next check downloads again.
                resources.put(doctorID, data.doctor.profilePicture);
                try { // Generate resource Hash
                    MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                    messageDigest.update(data.doctor.profilePicture);
                    resourcesHash.put(doctorID, messageDigest.digest());
                    messageDigest.reset();
                } catch (Exception e) {
                }
                // The row is re-set with its current DoctorClass on the main thread, since adapter
                // changes belong there; an id no longer shown finds no position and is skipped.
                DoctorClass doctorData = doctorsMap.get(doctorID);
                handler.post(() -> {
                    if (doctorData != null) {
                        int position = doctorsListAdapter.getPosition(doctorID);
                        if (position != -1) {
                            doctorsListAdapter.setDoctor(position, doctorData);
                        }
                    }
                });
            }
            // Reached whether or not the response held a doctor, so a failed download can be tried
            // again on a later check.
            activeDownload.remove(Long.valueOf(doctorID));
        }
    }

    /**
     * Blocking fetch, run on the list-polling thread; the result is applied on the main thread.
     */
    private void getDoctorsList() {
        if (getContext() != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            Data data = new Data(getContext());
            data.requestCode = Codes.REQUEST_GET_DOCTORS_LIST_RANDOM;
            Data receivedData = TransportDriver.getData(data);
            if (receivedData != null && receivedData.responseCode != Codes.RESPONSE_NOK && receivedData.doctorsList != null) {
                // Starting here means pictures are polled only once a real list has arrived; the
                // call does nothing while the resource loop is still running.
                setResourcesUpdater();
                handler.post(() -> setDoctorsList(receivedData.doctorsList));
            }
        }
    }

    /**
     * Diffs by id against the shown rows, for example shown [A, B, C] and received [B, D]: B's row
     * is replaced in place, A and C are removed with their picture and hash, and D is appended
     * with null cache entries. Removals come before additions, and indexOf is called again for
     * each change, so every position matches the list as it is at that moment.
     */
    private void setDoctorsList(List<DoctorClass> receivedList) {
        // Before the view exists there is no adapter and the received list is dropped; the next
        // poll delivers it again.
        if (doctorsListAdapter != null) {
            doctorsMap.clear();
            receivedMap.clear();
            for (DoctorClass doctor : receivedList) { // Convert received list of doctors to received doctors Map
                receivedMap.put(doctor.id, doctor);
            }
            for (DoctorClass doctor : doctorsList) { // Convert List of doctors to doctors Map
                doctorsMap.put(doctor.id, doctor);
            }
            for (DoctorClass doctor : receivedList) { // Update current items data
                if (doctorsMap.containsKey(doctor.id)) {
                    int position = doctorsList.indexOf(doctorsMap.get(doctor.id));
                    doctorsListAdapter.setDoctor(position, doctor);
                }
            }
            for (long id : doctorsMap.keySet()) { // Remove deleted doctors
                DoctorClass doctor = doctorsMap.get(id);
                if (!receivedMap.containsKey(doctor.id)) {
                    int position = doctorsList.indexOf(doctor);
                    doctorsListAdapter.removeDoctor(position);
                    resourcesHash.remove(doctor.id);
                    resources.remove(doctor.id);
                }
            }
            for (DoctorClass doctor : receivedList) { // Add new doctors
                if (!doctorsMap.containsKey(doctor.id)) {
                    int position = doctorsList.size();
                    doctorsListAdapter.addDoctor(position, doctor);
                    // Null entries add the id to the resources key set, which is how the resource
                    // poller learns to fetch this doctor's picture.
                    resourcesHash.put(doctor.id, null);
                    resources.put(doctor.id, null);
                }
            }
            // Adds the rows just appended, so getResource can find them when their pictures
            // arrive.
            for (DoctorClass doctor : doctorsList) { // Convert List of doctors to doctors Map
                doctorsMap.put(doctor.id, doctor);
            }
        }
    }

    private void showPaymentBillingDialog(DoctorClass doctorData) {
        // When the user is not logged in no new dialog is built, so paymentDialog stays an unshown
        // one and the balance and price refreshes that follow do nothing.
        if (!accountManager.isUserLoggedIn()) {
            MainActivity.openLoginDialog(getContext());
        } else {
            paymentDialog = new Dialog(getContext());
            paymentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            paymentDialog.setContentView(R.layout.dialog_consulting_payment);
            TextView doctorName = paymentDialog.findViewById(R.id.doctor_name);
            TextView wallet = paymentDialog.findViewById(R.id.wallet);
            TextView walletCurrency = paymentDialog.findViewById(R.id.wallet_currency);
            TextView productPrice = paymentDialog.findViewById(R.id.product_price);
            // The title, if not empty, goes before the first and last name, giving "title first
            // last".
            String name = doctorData.firstName + " " + doctorData.lastName;
            if (doctorData.title != null && !doctorData.title.equals("")) {
                name = doctorData.title + " " + name;
            }
            doctorName.setText(name);
            wallet.setText(LanguageUtils.getNumber(accountManager.getAccountBalance()));
            walletCurrency.setText(accountManager.getAccountBalanceCurrency());
            // Buys from the wallet at once, with no local balance check; the server's reply
            // decides the outcome in processPayment.
            paymentDialog.findViewById(R.id.pay).setOnClickListener(view -> {
                paymentDialog.dismiss();
                processPayment(doctorData.product.id, doctorData.id); // Start Payment process
            });
            paymentDialog.findViewById(R.id.charge_and_pay).setOnClickListener(view -> {
                paymentDialog.dismiss();
                // The price comes from the dialog text that getProductDetails fills; until that
                // text parses as a number this button only closes the dialog.
                if (isNumber(wallet.getText().toString()) && isNumber(productPrice.getText().toString())) {
                    long price = parseNumber(productPrice.getText().toString());
                    startPaymentActivity(price, doctorData.product.id, doctorData.id);
                }
            });
            paymentDialog.findViewById(R.id.Cancel).setOnClickListener(view -> paymentDialog.dismiss());
            paymentDialog.show();
        }
    }

    private void refreshAccountBalance() {
        // The spinner is shown and hidden only while the dialog is up; if the user closes it
        // before the reply, nothing is updated.
        if (paymentDialog.isShowing()) {
            paymentDialog.findViewById(R.id.update_acount_balance_progress).setVisibility(View.VISIBLE);
            new Thread(() -> {
                accountManager.refreshAccountInfo(); // Refresh Account Balance
                if (paymentDialog != null) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (paymentDialog.isShowing()) {
                            paymentDialog.findViewById(R.id.update_acount_balance_progress).setVisibility(View.GONE);
                            TextView productPrice = paymentDialog.findViewById(R.id.product_price);
                            TextView wallet = paymentDialog.findViewById(R.id.wallet);
                            TextView walletCurrency = paymentDialog.findViewById(R.id.wallet_currency);
                            wallet.setText(LanguageUtils.getNumber(accountManager.getAccountBalance()));
                            walletCurrency.setText(accountManager.getAccountBalanceCurrency());
                            // Both this method and getProductDetails run the same comparison, so
                            // the one that finishes last picks the button with both values known.
                            // For example, a wallet of "12,000" and a price of "15,000" give 12000
                            // < 15000, which shows charge_and_pay and hides pay.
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
            }).start();
        }
    }

    private void getProductDetails(int productID) {
        if (paymentDialog.isShowing()) {
            paymentDialog.findViewById(R.id.update_product_price_progress).setVisibility(View.VISIBLE);
            new Thread(() -> {
                Data data = null;
                // Up to three tries, one right after another with no pause; data stays null if all
                // fail and only the spinner is cleared.
                for (int retryCounter = 0; retryCounter < 3; retryCounter++) {
                    data = paymentManager.getProductInfo(productID);
                    if (data != null) {
                        break;
                    }
                }
                if (paymentDialog != null) {
                    Data finalData = data;
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (paymentDialog.isShowing()) {
                            paymentDialog.findViewById(R.id.update_product_price_progress).setVisibility(View.GONE);
                            if (finalData != null) {
                                TextView wallet = paymentDialog.findViewById(R.id.wallet);
                                TextView productCurrency = paymentDialog.findViewById(R.id.product_currency);
                                TextView productPrice = paymentDialog.findViewById(R.id.product_price);
                                productPrice.setText(LanguageUtils.getNumber(finalData.product.price));
                                // Currency code 1 shows tomans; any other value shows dollars.
                                productCurrency.setText((finalData.product.currency == 1) ? getString(R.string.tomans) : getString(R.string.dollars));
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
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Removes Arabic and ASCII thousands separators before parsing, so "15,000" gives 15000. Text
     * that is not a valid int, including values past the int range, is logged through Events.error
     * and gives 0.
     */
    private int parseNumber(String text) {
        int parseInt;
        try {
            parseInt = Integer.parseInt(text.replaceAll("٬", "").replaceAll(",", ""));
        } catch (Exception e) {
            Events.error(e);
            parseInt = 0;
        }
        return parseInt;
    }

    /**
     * Uses the same separator removal but parses as a long and logs nothing. Java's parser accepts
     * any Unicode decimal digits, so digits of other scripts also count.
     */
    private boolean isNumber(String text) {
        boolean parsed = false;
        try {
            Long.parseLong(text.replaceAll("٬", "").replaceAll(",", ""));
            parsed = true;
        } catch (Exception e) {
        }
        return parsed;
    }

    /**
     * Charges only the shortfall, price minus the current balance: a price of 15000 and a balance
     * of 12000 send 3000. The local activity is used when the app with the checked package is
     * installed; both paths return with request code 1000.
     */
    private void startPaymentActivity(long price, int productID, long doctorID) {
        if ("cafebazaar".equals("cafebazaar") && AppTools.checkAppInstallation(getContext(), "com.farsitel.bazaar")) {
            Intent intent = new Intent(getContext(), LocalPaymentActivity.class);
            intent.putExtra("UserID", accountManager.getUserID());
            // This path casts the shortfall to int; the online path passes it as a long.
            intent.putExtra("TransactionAmount", (int) (price - accountManager.getAccountBalance()));
            intent.putExtra("ProductID", productID);
            intent.putExtra("DoctorID", doctorID);
            startActivityForResult(intent, 1000);
        } else {
            Intent intent = new Intent(getContext(), OnlinePaymentActivity.class);
            intent.putExtra("UserID", accountManager.getUserID());
            intent.putExtra("TransactionAmount", (price - accountManager.getAccountBalance()));
            intent.putExtra("ProductID", productID);
            intent.putExtra("DoctorID", doctorID);
            startActivityForResult(intent, 1000);
        }
    }

    /**
     * The purchase runs on a background thread and its reply is handled on the main thread; a null
     * reply shows nothing beyond the please-wait toast.
     */
    private void processPayment(int productID, long doctorID) {
        Toaster.makeToast(getContext(), R.string.please_wait, Toaster.LENGTH_LONG);
        Thread thread = new Thread(() -> {
            Data data = paymentManager.purchaseProduct(productID, doctorID);
            if (data != null) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    // The fragment may have been detached while the request ran; then the reply is
                    // ignored.
                    if (getActivity() != null) {
                        if (data.responseCode == -100200) {
                            // This response clears all local data and restarts the app, so no
                            // other branch runs.
                            Crypt.clearAllDataAndRestartApp(getContext());
                        } else {
                            if (data.responseCode == -100) {
                                Toaster.makeToast(getContext(), R.string.no_connection_please_try_again, Toaster.LENGTH_LONG);
                            }
                            if (data.responseCode == -700500) {
                                Dialog dialog = new Dialog(getContext());
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog.setContentView(R.layout.dialog_low_account_balance);
                                dialog.findViewById(R.id.ok).setOnClickListener(view -> dialog.dismiss());
                                dialog.show();
                            }
                            if (data.responseCode == 100) {
                                // Same navigation as a successful profile result: go to the
                                // consulting list, refresh it and open the new session, but only
                                // when the holder fragment is current.
                                Fragment fragment = ((MainActivity) getActivity()).getFragment();
                                if (fragment instanceof ConsultingHolderFragment) {
                                    Toaster.makeToast(getContext(), R.string.operation_completed, Toaster.LENGTH_LONG);
                                    ConsultingHolderFragment holderFragment = (ConsultingHolderFragment) fragment;
                                    holderFragment.goToMyConsultingListTab();
                                    holderFragment.adapterViewPager.premiumConsultsList.refreshConsultingSessionsList();
                                    holderFragment.adapterViewPager.premiumConsultsList.openConsultingSession(data.sessionID);
                                }
                            }
                        }
                    }
                });
            }
        });
        thread.start();
    }
}
