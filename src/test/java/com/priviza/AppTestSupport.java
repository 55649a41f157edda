package com.priviza;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.priviza.standin.BackendStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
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

    public static void startBackend() throws Exception {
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
