/*
 * Gives the Robolectric tests one backend object per JVM and helpers that drive the app as a user
 * would. Every Robolectric sandbox loads classes on its own, so the backend is kept in the system
 * properties and reached only by reflection, and the app's static singletons are cleared at each
 * start. Tests usually begin with launchPastTheFirstRun, which stores the first-run preferences,
 * runs the splash screen and opens the MainActivity it starts; logIn and the prompt helpers then
 * walk LoginActivity's fragments. Results from worker threads are awaited by waitUntil, which runs
 * the main looper between sleeps. Activities and services that the app starts are taken in order
 * from the application's shadow queues.
 */
package com.priviza;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.priviza.core.MainActivity;
import com.priviza.core.SplashScreenActivity;
import com.priviza.core.accounting.CodeVerificationFragment;
import com.priviza.core.accounting.CompleteProfileFragment;
import com.priviza.core.accounting.LoginActivity;

import com.priviza.standin.BackendStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.Permission;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the backend stand-in and its state, the app started past its first run, its
 * pages, login and alarms, a trap for the app's System.exit, following the activities the app starts,
 * waiting for its worker threads, and PNGs of the screens.
 */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /** Where the running stand-in is kept: the system properties are shared by every Robolectric sandbox. */
    private static final String BACKEND = "com.priviza.standin.running";

    /**
     * Starts the stand-in once per JVM. Every test calls it first, so it also clears the app's
     * singletons (a context, a page fragment), as a new process of the app would start without them:
     * here one JVM runs many tests, each with its own application.
     */
    public static void startBackend() throws Exception {
        // Each entry is a fully qualified class name followed by a static field name, and every
        // listed field is set to null.
        for (String field : new String[]{"com.priviza.core.utilities.AccountManager.accountManager",
                "com.priviza.core.utilities.DatabaseManager.instance", "com.priviza.core.accounting.LoginActivity.fragment",
                "com.priviza.pregnancy.myPlan.HomeFragment.instance", "com.priviza.core.healthyLife.HealthyLifeFragment.instance",
                "com.priviza.core.SettingsFragment.instance", "com.priviza.core.map.MapsFragment.instance",
                "com.priviza.core.beautyTalks.BeautyTalksHolderFragment.instance",
                "com.priviza.beauty.dashboard.PatientDashboard.instance", "com.priviza.beauty.AboutUsFragment.instance",
                "com.priviza.beauty.ContactUsFragment.instance",
                "com.priviza.core.premiumConsulting.ConsultingHolderFragment.instance"}) {
            // For "com.priviza.core.accounting.LoginActivity.fragment", the last dot splits it
            // into the class com.priviza.core.accounting.LoginActivity and the field fragment.
            int dot = field.lastIndexOf('.');
            // Class.forName or getDeclaredField throws if the class or field is absent, so the
            // list must match the app's classes or every test fails here.
            Field singleton = Class.forName(field.substring(0, dot)).getDeclaredField(field.substring(dot + 1));
            // Needed because these singleton fields are not public; setting null on a static field
            // ignores the instance argument.
            singleton.setAccessible(true);
            singleton.set(null, null);
        }
        // Locking the shared Properties object makes the check and the put one step, so tests that
        // race here start only one backend.
        synchronized (System.getProperties()) {
            if (System.getProperties().get(BACKEND) == null)
                System.getProperties().put(BACKEND, BackendStandIn.start());
        }
    }

    public static void stopBackend() throws Exception {
        // Removing the entry lets the next startBackend start a fresh backend; when none is
        // running this does nothing.
        Closeable backend = (Closeable) System.getProperties().remove(BACKEND);
        if (backend != null)
            backend.close();
    }

    /**
     * Logs in through the real login steps on an open LoginActivity: the phone number, the code the
     * stand-in sent to it by SMS and, for a new account, the names. Returns when the login is done.
     */
    public static void logIn(LoginActivity login, long phoneNumber, String firstName, String lastName) throws Exception {
        ((EditText) login.findViewById(R.id.PhoneNumber)).setText(String.valueOf(phoneNumber));
        // Sends the number to the backend; the CodeVerificationFragment step appears once that
        // request has returned.
        login.findViewById(R.id.send_code_button).performClick();
        waitUntil(() -> step(login, CodeVerificationFragment.class) != null, 10000);
        View code = step(login, CodeVerificationFragment.class);
        ((EditText) code.findViewById(R.id.VerificationCode)).setText(String.valueOf(sentCode(phoneNumber)));
        code.findViewById(R.id.verify_button).performClick();
        // An existing account finishes LoginActivity right after the code, while a new one goes on
        // to CompleteProfileFragment, so waiting for either lets one helper handle both cases.
        waitUntil(() -> login.isFinishing() || step(login, CompleteProfileFragment.class) != null, 10000);
        if (login.isFinishing())
            return;
        View profile = step(login, CompleteProfileFragment.class);
        ((EditText) profile.findViewById(R.id.FirstName)).setText(firstName);
        ((EditText) profile.findViewById(R.id.LastName)).setText(lastName);
        profile.findViewById(R.id.ContinueButton).performClick();
        waitUntil(login::isFinishing, 10000);
    }

    /** The view of the login step shown now, if it is of this kind. */
    public static View step(LoginActivity login, Class<? extends Fragment> kind) {
        // R.id.fragment is the container that holds the current login step.
        Fragment shown = login.getSupportFragmentManager().findFragmentById(R.id.fragment);
        // Stays null until the fragment is resumed, so waitUntil keeps polling while a fragment
        // transaction is still in progress.
        return kind.isInstance(shown) && shown.isResumed() ? shown.getView() : null;
    }

    /** The code the stand-in last sent to this phone number by SMS. */
    public static int sentCode(long phoneNumber) throws Exception {
        // The backend method takes a primitive long, so long.class must be given for
        // getDeclaredMethod to match it, and its result comes back boxed as an Integer.
        return (Integer) callStandIn("sentCode", long.class, phoneNumber);
    }

    /** The running stand-in. Robolectric loads classes per sandbox, so it is reached by reflection. */
    public static Object runningStandIn() {
        return System.getProperties().get(BACKEND);
    }

    /**
     * A field of the running stand-in. It was loaded by another test's class loader, so its
     * JSONObjects are read as the Maps and Lists they are.
     */
    public static Object standInField(String name) throws Exception {
        // getDeclaredField looks only at the object's own class and not its superclasses; that
        // class may come from another sandbox's loader, so the field is read through reflection
        // rather than by a cast.
        Field field = runningStandIn().getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(runningStandIn());
    }

    /** Calls a method of the running stand-in. */
    public static Object callStandIn(String method, Class<?> type, Object argument) throws Exception {
        // Only methods with exactly one parameter of the given type can be reached this way.
        Method call = runningStandIn().getClass().getDeclaredMethod(method, type);
        call.setAccessible(true);
        return call.invoke(runningStandIn(), argument);
    }

    /** The stand-in's data file, as its requests have changed it. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> standInData() throws Exception {
        return (Map<String, Object>) standInField("data");
    }

    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> standInList(String key) throws Exception {
        // An unchecked cast: the list under this key holds one map per record, such as one per
        // user under "users".
        return (List<Map<String, Object>>) standInData().get(key);
    }

    /** The stand-in's account of this phone number. */
    public static Map<String, Object> standInAccount(long phoneNumber) throws Exception {
        // A linear scan; phoneNumber is compared through Number because the parsed value may be an
        // Integer or a Long.
        for (Map<String, Object> user : standInList("users"))
            if (((Number) user.get("phoneNumber")).longValue() == phoneNumber)
                return user;
        // The AssertionError fails the calling test when the backend has no such account.
        throw new AssertionError("no account for " + phoneNumber);
    }

    /** The first run done: English chosen, the intro seen, and a due date 200 days ahead. */
    public static void markTheFirstRunDone() {
        // 200 days is 200 × 24 × 3,600,000 = 17,280,000,000 ms, which needs the L on 200 so the
        // product does not overflow int; apply updates the in-memory preferences at once, so the
        // splash screen started next reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("LanguageCode", "EN").putBoolean("IntroShown", true)
                .putLong("DueDate", System.currentTimeMillis() + 200L * 24 * 3600_000).apply();
    }

    /**
     * Starts the stand-in and the app past its first run: the launcher opens MainActivity. Returns its
     * controller, which pauses and resumes MainActivity as other screens cover it.
     */
    public static ActivityController<MainActivity> launchPastTheFirstRun() throws Exception {
        startBackend();
        markTheFirstRunDone();
        // setup takes the splash screen through create, start and resume; the MainActivity intent
        // it starts is then taken from the queue.
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // visible attaches the window, so views are laid out and can be clicked and drawn, as
        // saveScreen needs.
        return Robolectric.buildActivity(MainActivity.class, nextStartedIntent(MainActivity.class)).setup().visible();
    }

    /** Waits until MainActivity shows this page. */
    public static void waitForPage(MainActivity main, Class<? extends Fragment> page) throws InterruptedException {
        // The kind and isVisible are both checked because the fragment can be set before its view
        // is showing.
        waitUntil(() -> page.isInstance(main.getFragment()) && main.getFragment().isVisible(), 5000);
    }

    /** Taps the view that leads to a page of MainActivity, and waits until the page shows. */
    public static void openPage(MainActivity main, int viewId, Class<? extends Fragment> page) throws InterruptedException {
        main.findViewById(viewId).performClick();
        waitForPage(main, page);
    }

    /** The showing dialog that holds this view, or null. */
    public static Dialog shownDialogWith(int viewId) {
        // ShadowDialog lists every dialog shown in the test, dismissed ones included, so isShowing
        // filters them out.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && dialog.findViewById(viewId) != null)
                return dialog;
        return null;
    }

    /** Taps the login button of the login prompt that shows, and logs in through the real login steps. */
    public static void logInFromTheLoginPrompt(long phoneNumber, String firstName, String lastName) throws Exception {
        // When no prompt is showing, shownDialogWith returns null and the call throws, which fails
        // the test.
        shownDialogWith(R.id.login_button).findViewById(R.id.login_button).performClick();
        logIn(nextActivity(LoginActivity.class), phoneNumber, firstName, lastName);
    }

    /**
     * Logs in from the profile page's login prompt, through the real login steps with MainActivity
     * paused under the login screen, and comes back to MainActivity. Returns the user's account in
     * the stand-in.
     */
    public static Map<String, Object> logInFromTheProfilePrompt(ActivityController<MainActivity> main, long phoneNumber,
                                                                String firstName, String lastName) throws Exception {
        main.get().findViewById(R.id.ProfileHolder).performClick();
        shownDialogWith(R.id.login_button).findViewById(R.id.login_button).performClick();
        // Pausing before logIn puts MainActivity through the same pause and resume a device would
        // when the login screen covers it.
        main.pause();
        logIn(nextActivity(LoginActivity.class), phoneNumber, firstName, lastName);
        // Drops the activities started during the login, so the next nextActivity call sees only
        // the starts that follow.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // The resume is where MainActivity picks up the new login.
        main.resume();
        return standInAccount(phoneNumber);
    }

    /**
     * The alarms that MainActivity has set, by the class of the service each one starts, from the alarm
     * manager that MainActivity's broadcast reaches (Robolectric keeps one per context, a device one for all).
     */
    public static Map<String, ScheduledAlarm> scheduledAlarms(MainActivity main) {
        Map<String, ScheduledAlarm> alarms = new HashMap<>();
        for (ScheduledAlarm alarm : shadowOf(main.getSystemService(AlarmManager.class)).getScheduledAlarms())
            alarms.put(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName(), alarm);
        return alarms;
    }

    /**
     * Waits until MainActivity has set the alarm of this service, fires it and runs the service it
     * starts, as the platform would when the alarm's time comes.
     */
    public static void runScheduledService(MainActivity main, Class<? extends Service> service) throws Exception {
        waitUntil(() -> scheduledAlarms(main).containsKey(service.getName()), 10000);
        // Firing the alarm sends its PendingIntent, which queues a service start on the
        // application.
        shadowOf(main.getSystemService(AlarmManager.class)).fireAlarm(scheduledAlarms(main).get(service.getName()));
        Intent started;
        // Started services wait in a queue; starts of other services are skipped until the wanted
        // one, and an empty queue fails the assert.
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertNotNull("the alarm started no " + service.getSimpleName(), started);
        } while (!started.getComponent().getClassName().equals(service.getName()));
        // No flags and start ID 1; onStartCommand runs on this thread, so the service's work has
        // begun when this returns.
        Robolectric.buildService(service, started).create().startCommand(0, 1);
    }

    /**
     * The app ends its process after a language change; here that throws instead, so the test goes on.
     */
    public static void trapExit() {
        // Installs a security manager for the whole JVM; checkPermission allows everything, so
        // only exit is affected.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                // The exception comes out of System.exit in place of ending the JVM; waitUntil
                // catches it when it arises while the looper runs.
                throw new SecurityException("System.exit(" + status + ")");
            }
        });
    }

    /**
     * Runs the main looper and sleeps between rounds until the condition holds, so the app's worker
     * threads can post their results.
     */
    public static void waitUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        // The deadline is computed once, so slow rounds count against the same timeout.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            try {
                // idle runs every task due now on the main looper, including results that worker
                // threads have posted.
                shadowOf(Looper.getMainLooper()).idle();
            } catch (SecurityException exitTrapped) {
                // System.exit after a language change: the process would end here.
            }
            if (condition.getAsBoolean())
                return;
            // The condition is checked before the deadline, so a condition that turns true in the
            // last round still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The 50 ms sleep gives worker threads real time to finish between rounds.
            Thread.sleep(50);
        }
    }

    /** Waits as waitUntil does, with the main looper's clock running (4x) so that the app's animations play. */
    public static void waitWithTheClockRunning(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        waitUntil(() -> {
            // Each round moves the looper clock 200 ms while waitUntil sleeps 50 ms of real time,
            // which is why app time runs about four times faster.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return condition.getAsBoolean();
        }, timeoutMillis);
    }

    /**
     * Takes the next activity the app started, checks its class, and creates, starts and resumes it.
     */
    public static <T extends Activity> T nextActivity(Class<T> expected) {
        return Robolectric.buildActivity(expected, nextStartedIntent(expected)).setup().visible().get();
    }

    /** Takes the intent of the next activity the app started, and checks its class. */
    public static Intent nextStartedIntent(Class<? extends Activity> expected) {
        Application application = RuntimeEnvironment.getApplication();
        // getNextStartedActivity removes the intent from the queue, so each started activity is
        // taken once, in the order it was started.
        Intent intent = shadowOf(application).getNextStartedActivity();
        assertNotNull("no activity was started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The text of the last toast the app showed (Toaster's toasts carry it in their view), or null. */
    public static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        // The text is read from the TextView R.id.Message inside the toast's own view, not from
        // Toast's standard text.
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.Message)).getText().toString();
    }

    /**
     * Draws the activity's window into target/screens/NAME.png.
     */
    public static void saveScreen(Activity activity, String name) throws Exception {
        View view = activity.getWindow().getDecorView();
        // The decor view must already be laid out, for example after visible(); a width or height
        // of 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the JVM's working directory, and mkdirs does nothing when the
        // folder already exists.
        File folder = new File("target/screens");
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, name + ".png"))) {
            // PNG is lossless, so the quality value of 100 does not change the output; the stream
            // closes even if writing fails.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
