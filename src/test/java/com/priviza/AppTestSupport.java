package com.priviza;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.priviza.core.accounting.CodeVerificationFragment;
import com.priviza.core.accounting.CompleteProfileFragment;
import com.priviza.core.accounting.LoginActivity;

import com.priviza.standin.BackendStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.security.Permission;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the backend stand-in, a trap for the app's System.exit, following the
 * activities the app starts, waiting for its worker threads, and PNGs of the screens.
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
        for (String field : new String[]{"com.priviza.core.utilities.AccountManager.accountManager",
                "com.priviza.core.utilities.DatabaseManager.instance", "com.priviza.core.accounting.LoginActivity.fragment",
                "com.priviza.pregnancy.myPlan.HomeFragment.instance", "com.priviza.core.healthyLife.HealthyLifeFragment.instance",
                "com.priviza.core.SettingsFragment.instance", "com.priviza.core.map.MapsFragment.instance",
                "com.priviza.core.beautyTalks.BeautyTalksHolderFragment.instance",
                "com.priviza.beauty.dashboard.PatientDashboard.instance", "com.priviza.beauty.AboutUsFragment.instance",
                "com.priviza.beauty.ContactUsFragment.instance",
                "com.priviza.core.premiumConsulting.ConsultingHolderFragment.instance"}) {
            int dot = field.lastIndexOf('.');
            Field singleton = Class.forName(field.substring(0, dot)).getDeclaredField(field.substring(dot + 1));
            singleton.setAccessible(true);
            singleton.set(null, null);
        }
        synchronized (System.getProperties()) {
            if (System.getProperties().get(BACKEND) == null)
                System.getProperties().put(BACKEND, BackendStandIn.start());
        }
    }

    public static void stopBackend() throws Exception {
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
        login.findViewById(R.id.send_code_button).performClick();
        waitUntil(() -> step(login, CodeVerificationFragment.class) != null, 10000);
        View code = step(login, CodeVerificationFragment.class);
        ((EditText) code.findViewById(R.id.VerificationCode)).setText(String.valueOf(sentCode(phoneNumber)));
        code.findViewById(R.id.verify_button).performClick();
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
        Fragment shown = login.getSupportFragmentManager().findFragmentById(R.id.fragment);
        return kind.isInstance(shown) && shown.isResumed() ? shown.getView() : null;
    }

    /** The code the stand-in last sent to this phone number by SMS. */
    public static int sentCode(long phoneNumber) throws Exception {
        Object backend = System.getProperties().get(BACKEND);
        return (Integer) backend.getClass().getMethod("sentCode", long.class).invoke(backend, phoneNumber);
    }

    /**
     * The app ends its process after a language change; here that throws instead, so the test goes on.
     */
    public static void trapExit() {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("System.exit(" + status + ")");
            }
        });
    }

    /**
     * Runs the main looper and sleeps between rounds until the condition holds, so the app's worker
     * threads can post their results.
     */
    public static void waitUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            try {
                shadowOf(Looper.getMainLooper()).idle();
            } catch (SecurityException exitTrapped) {
                // System.exit after a language change: the process would end here.
            }
            if (condition.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /**
     * Takes the next activity the app started, checks its class, and creates, starts and resumes it.
     */
    public static <T extends Activity> T nextActivity(Class<T> expected) {
        Application application = RuntimeEnvironment.getApplication();
        Intent intent = shadowOf(application).getNextStartedActivity();
        assertNotNull("no activity was started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().visible().get();
    }

    /** The text of the last toast the app showed (Toaster's toasts carry it in their view), or null. */
    public static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.Message)).getText().toString();
    }

    /**
     * Draws the activity's window into target/screens/NAME.png.
     */
    public static void saveScreen(Activity activity, String name) throws Exception {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File folder = new File("target/screens");
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
