/*
 * Keeps the signed-in user's account data in default shared preferences and mirrors most writes
 * into Firebase Analytics user properties. A single instance, built from the first context passed
 * to getInstance, serves the getters and setters. refreshAccountInfo fetches balance, currency and
 * points using the stored credentials, then posts a points-change callback to every registered
 * listener on the main thread. The quiz methods use a stored timestamp to allow one quiz session
 * per daily window that resets at 10:00 local time.
 */
package com.priviza.core.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.priviza.R;
import com.priviza.core.Codes;
import com.priviza.core.dataClasses.Data;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AccountManager {

    public interface OnPointsChangeListener {
        void onPointsChange(int oldValue, int newValue);
    }

    private Context context;
    /**
     * Created on the first getInstance call and kept for the life of the process; later calls
     * ignore the context they pass.
     */
    private static AccountManager accountManager;
    private FirebaseAnalytics firebaseAnalytics;
    private SharedPreferences preferences;

    /**
     * Static and shared by every instance. Adding the same listener twice makes it fire twice.
     * Each remove call drops one occurrence. A copy-on-write list, so refreshAccountInfo's worker
     * thread walks a snapshot while screens add or remove listeners on the main thread.
     */
    private static List<OnPointsChangeListener> pointsChangeListeners = new CopyOnWriteArrayList<>();

    /**
     * Bound to the main looper, so listener callbacks from refreshAccountInfo run on the UI thread
     * whatever thread calls it.
     */
    private Handler handler;

    public AccountManager(Context context) {
        this.context = context;
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        handler = new Handler(Looper.getMainLooper());
    }

    public static AccountManager getInstance(Context context) {
        if (accountManager == null) {
            // A null context fails only when no instance exists yet; once one is built,
            // getInstance(null) returns it.
            if (context == null) throw new NullPointerException();
            accountManager = new AccountManager(context);
        }
        return accountManager;
    }

    public static void addOnPointsChangeListener(OnPointsChangeListener listener) {

        if (listener != null) pointsChangeListeners.add(listener);
    }

    public static void removeOnPointsChangeListener(OnPointsChangeListener listener) {

        if (pointsChangeListeners != null) pointsChangeListeners.remove(listener);
    }

    public boolean isUserLoggedIn() {

        // Login is judged only by whether Credentials.TR exists in a subfolder of internal files
        // storage named after the app-name string.
        return (new File(context.getFilesDir(), context.getString(R.string.consistent_app_name) + "/" + "Credentials.TR").exists());
    }

    public int getAccountType() {

        // Defaults to 1 when no type has been stored.
        return preferences.getInt("AccountType", 1);
    }

    public void setAccountType(int accountType) {

        preferences.edit().putInt("AccountType", accountType).apply();
        firebaseAnalytics.setUserProperty("AccountType", "" + accountType);
    }

    public long getUserID() {

        return preferences.getLong("UserID", 0);
    }

    public void setUserID(long userID) {

        preferences.edit().putLong("UserID", userID).apply();
        firebaseAnalytics.setUserId("" + userID);
    }

    public String getFirstName() {

        return preferences.getString("FirstName", "");
    }

    public void setFirstName(String firstName) {

        preferences.edit().putString("FirstName", firstName).apply();
        firebaseAnalytics.setUserProperty("FirstName", firstName);
    }

    public String getLastName() {

        return preferences.getString("LastName", "");
    }

    public void setLastName(String lastName) {

        preferences.edit().putString("LastName", lastName).apply();
        firebaseAnalytics.setUserProperty("LastName", lastName);
    }

    /**
     * Returns true when the credentials had expired (after wiping data and restarting) or when an
     * OK response carried account data. A null response, any other response code, or OK without an
     * account leaves the preferences unchanged and returns false.
     */
    public boolean refreshAccountInfo() {

        boolean result = false;

        // Read before the request, so listeners receive the value stored before this refresh as
        // oldValue.
        int oldPoints = getPoints();

        Data data = Crypt.loadCredentials(context);
        data.requestCode = Codes.REQUEST_AUTHENTICATE_SESSION;
        data.subRequestCode = Codes.REQUEST_GET_ACCOUNT_BALANCE;
        Data receivedData = TransportDriver.getData(data);
        if (receivedData != null) {
            if (receivedData.responseCode == Codes.RESPONSE_CREDENTIAL_EXPIRED) {

                Crypt.clearAllDataAndRestartApp(context);
                result = true;
            } else if (receivedData.responseCode == Codes.RESPONSE_OK) {

                if (receivedData.account != null) {

                    int newBalance = receivedData.account.balance;
                    int currency = receivedData.account.currency;
                    int newPoints = receivedData.account.points;
                    int bonusPoints = receivedData.account.bonusPoints;

                    preferences.edit().putInt("AccountBalance", newBalance).apply();
                    preferences.edit().putInt("AccountCurrency", currency).apply();
                    preferences.edit().putInt("AccountPoints", newPoints).apply();
                    // Bonus points are stored but, unlike the other three values, are not sent to
                    // analytics.
                    preferences.edit().putInt("AccountBonusPoints", bonusPoints).apply();
                    firebaseAnalytics.setUserProperty("AccountBalance", "" + newBalance);
                    firebaseAnalytics.setUserProperty("AccountCurrency", "" + currency);
                    firebaseAnalytics.setUserProperty("AccountPoints", "" + newPoints);

                    // Every listener is notified on success even if the points did not change, for
                    // example with oldValue 50 and newValue 50.
                    for (final OnPointsChangeListener listener : pointsChangeListeners) {
                        handler.post(() -> listener.onPointsChange(oldPoints, newPoints));
                    }

                    result = true;
                }
            }
        }

        return result;
    }

    public int getAccountBalance() {

        return preferences.getInt("AccountBalance", 0);
    }

    public int getPoints() {

        return preferences.getInt("AccountPoints", 0);
    }

    public int getBonusPoints() {

        return preferences.getInt("AccountBonusPoints", 0);
    }

    public String getAccountBalanceCurrency() {

        int currencyType = preferences.getInt("AccountCurrency", 1);
        // Currency code 1, which is also the default when nothing is stored, selects tomans; any
        // other code selects dollars.
        return (currencyType == 1) ? context.getString(R.string.tomans) : context.getString(R.string.dollars);
    }

    public boolean isQuizAvailable() {

        Calendar nextQuizzes = Calendar.getInstance();
        nextQuizzes.set(Calendar.HOUR_OF_DAY, 0);
        nextQuizzes.set(Calendar.MINUTE, 0);
        nextQuizzes.set(Calendar.SECOND, 0);
        nextQuizzes.set(Calendar.MILLISECOND, 0);
        // Midnight today plus 10 hours gives 10:00 today; if that time has already passed, the
        // next step moves it to 10:00 tomorrow.
        nextQuizzes.add(Calendar.HOUR_OF_DAY, 10);

        if (nextQuizzes.getTimeInMillis() - System.currentTimeMillis() < 0) {
            nextQuizzes.add(Calendar.DAY_OF_MONTH, 1);
        }

        long lastQuizSession = preferences.getLong("LastQuizSessionTime", 0);

        // The quiz is available when the last session is more than 24 hours before the next 10:00.
        // At 15:00 the target is 10:00 tomorrow: a session at 09:00 today is 25 hours earlier, so
        // the result is true, while one at 11:00 today is 23 hours earlier, so it is false. With
        // no stored session the timestamp is 0 and the result is true.
        return nextQuizzes.getTimeInMillis() - lastQuizSession > 86400000;
    }

    public void consumeTodayQuizzes() {

        // Stores the current time, which isQuizAvailable compares against the next 10:00 boundary.
        preferences.edit().putLong("LastQuizSessionTime", System.currentTimeMillis()).apply();
    }
}
