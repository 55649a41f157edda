package com.priviza;

import android.graphics.drawable.BitmapDrawable;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.priviza.core.MainActivity;
import com.priviza.core.SplashScreenActivity;
import com.priviza.core.accounting.LoginActivity;
import com.priviza.core.healthyLife.HealthyLifeFragment;
import com.priviza.core.map.MapsActivity;
import com.priviza.core.paymentHelper.LocalPaymentActivity;
import com.priviza.core.paymentHelper.OnlinePaymentActivity;
import com.priviza.core.premiumConsulting.ConsultingHolderFragment;
import com.priviza.core.premiumConsulting.ConsultingSessionActivity;
import com.priviza.core.premiumConsulting.DoctorsListFragment;
import com.priviza.core.premiumConsulting.ImageViewerActivity;
import com.priviza.core.premiumConsulting.MyPremiumConsultsListFragment;
import com.priviza.core.premiumConsulting.ShowPHRActivity;
import com.priviza.core.profile.DoctorProfileActivity;
import com.priviza.core.utilities.AccountManager;
import com.priviza.pregnancy.myPlan.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Map;

import static com.priviza.AppTestSupport.callStandIn;
import static com.priviza.AppTestSupport.lastToast;
import static com.priviza.AppTestSupport.launchPastTheFirstRun;
import static com.priviza.AppTestSupport.logIn;
import static com.priviza.AppTestSupport.nextActivity;
import static com.priviza.AppTestSupport.openPage;
import static com.priviza.AppTestSupport.saveScreen;
import static com.priviza.AppTestSupport.standInField;
import static com.priviza.AppTestSupport.standInList;
import static com.priviza.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The consultation page's doctors, purchases, sessions, records and payments, against the
 * backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ConsultingTest {

    /**
     * Kept so a test can recreate the same activity.
     */
    private ActivityController<MainActivity> controller;
    /**
     * Reassigned after recreation so the helpers always act on the live activity.
     */
    private MainActivity main;

    /** Starts the app past its first run and opens the consultation page. */
    private ConsultingHolderFragment openConsultationPage() throws Exception {
        controller = launchPastTheFirstRun();
        main = controller.get();
        // The home page must be showing before the consultation tab is opened, otherwise the
        // switch could race the first page.
        waitUntil(() -> main.getFragment() instanceof HomeFragment, 5000);
        // openPage clicks the consultation button and waits until ConsultingHolderFragment is the
        // current page.
        openPage(main, R.id.PremiumConsultation, ConsultingHolderFragment.class);
        return (ConsultingHolderFragment) main.getFragment();
    }

    /** Logs in from the My consults page's prompt, as a new patient or an existing account. */
    private long logInFromMyConsults(ConsultingHolderFragment holder, long phoneNumber) throws Exception {
        // The prompt's button leads to LoginActivity, which logIn fills in for either a new
        // patient or an existing account such as a doctor's.
        page(holder, MyPremiumConsultsListFragment.class).getView().findViewById(R.id.login_button).performClick();
        logIn(nextActivity(LoginActivity.class), phoneNumber, "Leila", "Moradi");
        // Built alone here, the login screen is its task's root and hands on to the launcher: the app is open already.
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(main.getApplication()).getNextStartedActivity().getComponent().getClassName());
        return new AccountManager(main).getUserID();
    }

    /** The next activity the app starts, once its worker has started it. */
    private <T extends Activity> T startedActivity(Class<T> expected) throws Exception {
        // The app starts some screens from a background worker, so this waits until a start is
        // recorded before nextActivity takes it.
        waitUntil(() -> shadowOf(main.getApplication()).peekNextStartedActivity() != null, 10000);
        return nextActivity(expected);
    }

    /** Sets a user's balance in the stand-in's account, as a top-up or a spending elsewhere would. */
    @SuppressWarnings("unchecked")
    private static void setBalance(long userID, int balance) throws Exception {
        ((Map<String, Object>) callStandIn("user", long.class, userID)).put("balance", balance);
    }

    /** Waits until a view of a screen or dialog shows. */
    private static void waitShown(Window window, int viewId) throws Exception {
        // The view is looked up again on every poll, so it works for screens and dialogs whose
        // content is inflated late.
        waitUntil(() -> window.findViewById(viewId).getVisibility() == View.VISIBLE, 10000);
    }

    private static <T extends Fragment> T page(Fragment holder, Class<T> type) {
        // Searches only the holder's child fragments, which is where the consultation page keeps
        // its tabs' pages.
        for (Fragment fragment : holder.getChildFragmentManager().getFragments())
            if (type.isInstance(fragment))
                return type.cast(fragment);
        // A missing page fails at once instead of returning null.
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The row of a list whose texts hold the given text, scrolled into view; null while there is none. */
    private static View row(RecyclerView list, String text) {
        // The adapter is checked again on each pass, so an unfilled list yields null and leaves
        // waitUntil polling rather than throwing.
        for (int position = 0; list.getAdapter() != null && position < list.getAdapter().getItemCount(); position++) {
            // A RecyclerView only has children for positions laid out on screen, so each position
            // is scrolled to first.
            list.scrollToPosition(position);
            // Idling the main looper runs the layout pass that the scroll queued, so the row
            // exists before the children are searched.
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < list.getChildCount(); i++)
                if (texts(list.getChildAt(i)).contains(text))
                    return list.getChildAt(i);
        }
        return null;
    }

    /**
     * Collects the text of every TextView under the view depth-first, each followed by a newline;
     * a row showing a name and a price gives name\nprice\n, and a leaf that is not a TextView adds
     * nothing.
     */
    private static String texts(View view) {
        if (view instanceof TextView)
            return ((TextView) view).getText() + "\n";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    /** Logged out: the doctors with their pictures, a profile, and its workplace on the map. */
    @Test
    public void doctorsListOpensAProfileAndItsWorkplaceOnTheMap() throws Exception {
        ConsultingHolderFragment holder = openConsultationPage();
        RecyclerView doctors = page(holder, DoctorsListFragment.class).getView().findViewById(R.id.sessions_list);
        // At least two rows must be listed, and the doctor's progress bar must be gone, meaning
        // the picture has loaded, before the screen is saved.
        waitUntil(() -> doctors.getChildCount() >= 2 && row(doctors, "Dr. Sara Ahmadi") != null
                && row(doctors, "Dr. Sara Ahmadi").findViewById(R.id.progressBar1).getVisibility() == View.GONE, 15000);
        saveScreen(main, "consulting-doctors");

        row(doctors, "Dr. Sara Ahmadi").findViewById(R.id.ViewProfile).performClick();
        DoctorProfileActivity profile = nextActivity(DoctorProfileActivity.class);
        ImageView picture = profile.findViewById(R.id.ProfilePicture);
        // The stand-in's pictures are 32 px squares; the placeholder is larger.
        waitUntil(() -> profile.findViewById(R.id.FindOnMap).getVisibility() == View.VISIBLE
                && ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 32, 10000);
        saveScreen(profile, "consulting-profile");
        // The profile shows the doctor's name and the clinic of her workplace, and offers the
        // consult button to a logged-out user too.
        assertEquals("Dr. Sara Ahmadi", ((TextView) profile.findViewById(R.id.doctor_name)).getText().toString());
        assertTrue(((TextView) profile.findViewById(R.id.MedicalCenterName)).getText().toString().contains("Mehr Women's Clinic"));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.consult_button).getVisibility());

        profile.findViewById(R.id.FindOnMap).performClick();
        MapsActivity map = nextActivity(MapsActivity.class);
        waitUntil(() -> texts(map.getWindow().getDecorView()).contains("Mehr Women's Clinic"), 5000);
        assertTrue(texts(map.getWindow().getDecorView()).contains("35.701"));
        saveScreen(map, "consulting-workplace-map");
    }

    /** The profile of a doctor with no workplace on record shows, with no map button. */
    @Test
    public void aProfileWithNoWorkplaceShowsWithoutTheMapButton() throws Exception {
        RecyclerView doctors = page(openConsultationPage(), DoctorsListFragment.class).getView().findViewById(R.id.sessions_list);
        Map<String, Object> midwife = standInList("doctors").get(2);
        // put returns the previous list, kept so the same data can be put back at the end for the
        // other tests that share it.
        Object workplaces = midwife.put("workplaces", new ArrayList<>());
        waitUntil(() -> row(doctors, "Ms. Mina Rahimi") != null, 15000);
        row(doctors, "Ms. Mina Rahimi").findViewById(R.id.ViewProfile).performClick();
        DoctorProfileActivity profile = nextActivity(DoctorProfileActivity.class);
        waitShown(profile.getWindow(), R.id.consult_button);
        assertEquals("Ms. Mina Rahimi", ((TextView) profile.findViewById(R.id.doctor_name)).getText().toString());
        // With an empty workplace list the map button is hidden.
        assertEquals(View.GONE, profile.findViewById(R.id.FindOnMap).getVisibility());
        midwife.put("workplaces", workplaces);
    }

    /** Recreated with the consultation page in the background, the app shows that page again with its own lists. */
    @Test
    public void theRecreatedAppShowsTheConsultationPageAgain() throws Exception {
        openConsultationPage();
        // Another page is in front when the activity is recreated, so the consultation page must
        // be rebuilt from the background.
        openPage(main, R.id.HomeHolder, HealthyLifeFragment.class);
        // recreate returns the same controller with a new activity, whose instance replaces the
        // old one.
        main = controller.recreate().get();
        openPage(main, R.id.PremiumConsultation, ConsultingHolderFragment.class);
        ConsultingHolderFragment holder = (ConsultingHolderFragment) main.getFragment();
        // The user is not logged in, so My consults shows its no-account prompt.
        assertEquals(View.VISIBLE, page(holder, MyPremiumConsultsListFragment.class).getView().findViewById(R.id.no_account_holder).getVisibility());
        RecyclerView doctors = page(holder, DoctorsListFragment.class).getView().findViewById(R.id.sessions_list);
        waitUntil(() -> row(doctors, "Dr. Sara Ahmadi") != null, 15000);
    }

    /** With enough balance the purchase opens the new session; a message is posted and read back; it closes and reopens. */
    @Test
    public void aPurchaseOpensTheSessionWhereAMessageIsPostedAndTheSessionClosesAndReopens() throws Exception {
        ConsultingHolderFragment holder = openConsultationPage();
        long userID = logInFromMyConsults(holder, 9350001301L);
        // 25000 is above the 20000 consultation price, so the dialog shows the pay button instead
        // of charge-and-pay.
        setBalance(userID, 25000);
        RecyclerView doctors = page(holder, DoctorsListFragment.class).getView().findViewById(R.id.sessions_list);
        waitUntil(() -> row(doctors, "Dr. Sara Ahmadi") != null, 15000);
        row(doctors, "Dr. Sara Ahmadi").findViewById(R.id.AskMe).performClick();
        // The newest dialog is the purchase dialog that the Ask me click just opened.
        Dialog payment = ShadowDialog.getLatestDialog();
        waitShown(payment.getWindow(), R.id.pay);
        payment.findViewById(R.id.pay).performClick();

        ConsultingSessionActivity session = startedActivity(ConsultingSessionActivity.class);
        RecyclerView messages = session.findViewById(R.id.messages_list);
        // A new session already holds one message when it opens.
        waitUntil(() -> messages.getAdapter() != null && messages.getAdapter().getItemCount() == 1, 10000);
        // The session's title is built from the doctor's name.
        assertEquals("Doctor Sara Ahmadi", session.getSupportActionBar().getTitle().toString());
        ((EditText) session.findViewById(R.id.message_text)).setText("Is walking good in week 20?");
        session.findViewById(R.id.send).performClick();
        waitUntil(() -> texts(messages).contains("Is walking good in week 20?"), 10000);
        saveScreen(session, "consulting-session");

        // Closing shows the closed notice and hides the message input, and reopening brings the
        // input back.
        shadowOf(session).clickMenuItem(R.id.action_close_session);
        waitShown(session.getWindow(), R.id.session_closed);
        assertEquals(View.GONE, session.findViewById(R.id.input_holder).getVisibility());
        shadowOf(session).clickMenuItem(R.id.action_reopen_session);
        waitShown(session.getWindow(), R.id.input_holder);
        // The list grows to four items once the session is reopened, which the test waits for
        // before leaving.
        waitUntil(() -> messages.getAdapter().getItemCount() == 4, 10000);

        // My consults lists the new session with the doctor's name; its first session keeps the page on the doctors tab.
        RecyclerView consults = page(holder, MyPremiumConsultsListFragment.class).getView().findViewById(R.id.sessions_list);
        waitUntil(() -> row(consults, "Doctor Sara Ahmadi") != null, 15000);
        // The view pager stays on its second page.
        assertEquals(1, ((ViewPager) holder.getView().findViewById(R.id.viewPager)).getCurrentItem());
        saveScreen(main, "consulting-my-consults");
    }

    /** The profile's price; too small a balance takes the unpaid online payment, and a purchase the balance no longer covers shows the low-balance dialog. */
    @Test
    public void tooSmallABalanceGoesToTheUnpaidPaymentOrTheLowBalanceDialog() throws Exception {
        ConsultingHolderFragment holder = openConsultationPage();
        // A new account starts with no balance set by the test, so the dialog offers
        // charge-and-pay.
        long userID = logInFromMyConsults(holder, 9350001302L);
        RecyclerView doctors = page(holder, DoctorsListFragment.class).getView().findViewById(R.id.sessions_list);
        waitUntil(() -> row(doctors, "Dr. Sara Ahmadi") != null, 15000);
        row(doctors, "Dr. Sara Ahmadi").findViewById(R.id.ViewProfile).performClick();
        DoctorProfileActivity profile = nextActivity(DoctorProfileActivity.class);
        waitShown(profile.getWindow(), R.id.consult_button);
        profile.findViewById(R.id.consult_button).performClick();
        Dialog payment = ShadowDialog.getLatestDialog();
        waitShown(payment.getWindow(), R.id.charge_and_pay);
        // The price is shown with a thousands separator.
        assertEquals("20,000", ((TextView) payment.findViewById(R.id.product_price)).getText().toString());
        payment.findViewById(R.id.charge_and_pay).performClick();
        // The profile screen returns its result to MainActivity as a finished child screen would,
        // and MainActivity then starts the online payment.
        shadowOf(main).receiveResult(profile.getIntent(), shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());

        Intent pay = shadowOf(main.getApplication()).getNextStartedActivity();
        // The amount is passed as a long extra here.
        assertEquals(20000L, pay.getLongExtra("TransactionAmount", 0));
        ActivityController<OnlinePaymentActivity> online = Robolectric.buildActivity(OnlinePaymentActivity.class, pay).setup();
        // The online payment screen opens the gateway with a view intent, again from a worker, so
        // the test waits for it to be started.
        waitUntil(() -> shadowOf(main.getApplication()).peekNextStartedActivity() != null, 10000);
        Intent gateway = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, gateway.getAction());
        // Back from the gateway's page, unpaid: the balance has not grown.
        online.pause().stop().restart();
        // Returning from the gateway makes the payment screen finish by itself.
        waitUntil(online.get()::isFinishing, 10000);
        // The unpaid result, handed back to MainActivity, ends in the failure toast.
        shadowOf(main).receiveResult(pay, shadowOf(online.get()).getResultCode(), shadowOf(online.get()).getResultIntent());
        assertEquals(main.getString(R.string.payment_was_not_unsuccessful), lastToast());

        // With the store's app installed, the top-up goes through its in-app billing: unpaid too.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.farsitel.bazaar";
        // Registering this package in the package manager shows the app that the store is
        // installed, so the top-up takes the billing path.
        shadowOf(main.getPackageManager()).installPackage(store);
        row(doctors, "Dr. Sara Ahmadi").findViewById(R.id.AskMe).performClick();
        Dialog charge = ShadowDialog.getLatestDialog();
        waitShown(charge.getWindow(), R.id.charge_and_pay);
        charge.findViewById(R.id.charge_and_pay).performClick();
        Intent billing = shadowOf(main.getApplication()).getNextStartedActivity();
        // The billing path passes the same amount as an int extra.
        assertEquals(20000, billing.getIntExtra("TransactionAmount", 0));
        LocalPaymentActivity local = Robolectric.buildActivity(LocalPaymentActivity.class, billing).setup().get();
        waitUntil(local::isFinishing, 10000);
        // The local payment screen finishes by itself with result code -100.
        assertEquals(-100, shadowOf(local).getResultCode());

        // A balance exactly equal to the price is enough for the dialog to offer pay.
        setBalance(userID, 20000);
        row(doctors, "Dr. Sara Ahmadi").findViewById(R.id.AskMe).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        waitShown(again.getWindow(), R.id.pay);
        setBalance(userID, 5000);
        again.findViewById(R.id.pay).performClick();
        // The refusal must open a new dialog, different from the purchase dialog, that has an ok
        // button.
        waitUntil(() -> ShadowDialog.getLatestDialog() != again && ShadowDialog.getLatestDialog().findViewById(R.id.ok) != null, 10000);
    }

    /**
     * A patient's session with the logged-in doctor, opened by the test's own calls to the stand-in as
     * the patient's app would make them: the doctor's session shows the patient's picture, which opens in the image
     * viewer, and the patient's record with the profile she uploaded.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void theDoctorSeesThePatientsPictureAndRecord() throws Exception {
        ConsultingHolderFragment holder = openConsultationPage();
        // Account 1001 must be able to pay for the session that the call below opens.
        setBalance(1001, 20000);
        ((Map<String, Long>) standInField("sessions")).put("patient-1001-test", 1001L);
        String patient = "{\"requestCode\":50500,\"userID\":1001,\"credential\":\"patient-1001-test\",";
        long sessionID = JSON.parseObject((String) callStandIn("answer", String.class,
                patient + "\"subRequestCode\":700004,\"productID\":1,\"doctorID\":4}")).getLongValue("sessionID");
        // The picture is a 40 by 30 magenta bitmap, sent as base64 of its PNG bytes inside the
        // message body.
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.MAGENTA);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        callStandIn("answer", String.class, patient + "\"subRequestCode\":400005,\"sessionID\":" + sessionID
                + ",\"messageData\":{\"fileType\":2,\"blob\":\"" + Base64.getEncoder().encodeToString(png.toByteArray()) + "\"}}");
        // The patient's uploaded profile, which the record screen must show later.
        callStandIn("answer", String.class, patient + "\"subRequestCode\":2,\"profileData\":{\"livingCity\":\"Shiraz\",\"age\":29}}");

        // The doctor's account logs in through the same prompt.
        logInFromMyConsults(holder, 9120000002L);
        // Selects the first tab, where the session list is read.
        holder.getView().findViewById(R.id.tab0).performClick();
        RecyclerView consults = page(holder, MyPremiumConsultsListFragment.class).getView().findViewById(R.id.sessions_list);
        waitUntil(() -> row(consults, "Sara Rahimi") != null, 15000);
        row(consults, "Sara Rahimi").findViewById(R.id.Layout).performClick();
        ConsultingSessionActivity session = nextActivity(ConsultingSessionActivity.class);
        // The tag of the session's image view and the name of its cached file; session 7, for
        // example, gives 7-2 and PremiumConsulting/7-2.jpg.
        String imageID = sessionID + "-2";
        // The picture counts as shown once it has been cached to the file, a view carries its tag,
        // and that view has a drawable.
        waitUntil(() -> new File(session.getCacheDir(), "PremiumConsulting/" + imageID + ".jpg").exists()
                && session.getWindow().getDecorView().findViewWithTag(imageID) != null
                && ((ImageView) session.getWindow().getDecorView().findViewWithTag(imageID)).getDrawable() != null, 10000);
        saveScreen(session, "consulting-doctor-session");

        ((View) session.getWindow().getDecorView().findViewWithTag(imageID).getParent()).performClick();
        ImageViewerActivity viewer = nextActivity(ImageViewerActivity.class);
        assertFalse(viewer.isFinishing());
        // The viewer stays open and holds exactly one child view in its holder.
        assertEquals(1, ((ViewGroup) viewer.findViewById(R.id.holder)).getChildCount());

        // The doctor's toolbar offers the record action.
        assertTrue(((Toolbar) session.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_show_phr).isVisible());
        shadowOf(session).clickMenuItem(R.id.action_show_phr);
        ShowPHRActivity record = nextActivity(ShowPHRActivity.class);
        // The record is filled in the background; once it names the patient, it must also show the
        // city she uploaded.
        waitUntil(() -> ((TextView) record.findViewById(R.id.summary)).getText().toString().contains("Sara Rahimi"), 10000);
        assertTrue(((TextView) record.findViewById(R.id.summary)).getText().toString().contains("Shiraz"));
        saveScreen(record, "consulting-patient-record");
    }
}
