/*
 * Logs a user in from the profile prompt, then edits the last name, sets a gallery picture through
 * the crop screen, and saves an age answer through the FAB, once more after a recreation. Activity
 * results are fed back by hand. The pick result goes to MainActivity, which then asks for a crop,
 * and the separately built crop screen's result is passed back in turn. The user map returned at
 * login is polled until the name change shows in it.
 */
package com.priviza;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.priviza.beauty.dashboard.PatientDashboard;
import com.priviza.core.MainActivity;
import com.priviza.core.services.SyncProfileDataService;
import com.soundcloud.android.crop.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import static com.priviza.AppTestSupport.lastToast;
import static com.priviza.AppTestSupport.launchPastTheFirstRun;
import static com.priviza.AppTestSupport.logInFromTheProfilePrompt;
import static com.priviza.AppTestSupport.openPage;
import static com.priviza.AppTestSupport.saveScreen;
import static com.priviza.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The profile page: the name edited and sent (50500/50501), a picture from the gallery
 * cropped by the crop screen, and the FAB saving the answers and starting their upload.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProfileTest {

    /**
     * Its cache directory holds the picture file, and its default preferences and started services
     * are what the checks read.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theProfileEditsTheNameThePictureAndTheAnswers() throws Exception {
        ActivityController<MainActivity> controller = launchPastTheFirstRun();
        MainActivity main = controller.get();
        // The returned map is polled later to see the sent name arrive.
        Map<String, Object> user = logInFromTheProfilePrompt(controller, 9350000401L, "Parisa", "Moradi");
        openPage(main, R.id.ProfileHolder, PatientDashboard.class);

        // The name: two letters are too few, then the new name is shown and sent.
        main.findViewById(R.id.basic_profile_holder).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.last_name)).setText("Ro");
        edit.findViewById(R.id.save_button).performClick();
        // The short name is refused with this toast, and the same dialog stays open for a second
        // try.
        assertEquals(main.getString(R.string.please_write_your_name_completely), lastToast());
        ((EditText) edit.findViewById(R.id.last_name)).setText("Rostami");
        edit.findViewById(R.id.save_button).performClick();
        assertEquals("Parisa Rostami", ((TextView) main.findViewById(R.id.ProfileName)).getText().toString());
        // Sending happens in the background, so the wait allows up to 10 s for the user map to
        // carry the new last name.
        waitUntil(() -> "Rostami".equals(user.get("lastName")), 10000);

        // A picture from the gallery, cropped by the crop screen, becomes the profile picture.
        Uri gallery = Uri.fromFile(picture(new File(app.getCacheDir(), "gallery.png")));
        main.findViewById(R.id.profile_picture_holder).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.gallery_photos).performClick();
        // The gallery option starts a pick for a result, and the test answers it with the file's
        // Uri as data.
        IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(gallery));
        // The picked Uri goes straight into a crop request that carries the same data.
        IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(gallery, crop.intent.getData());
        CropImageActivity cropScreen = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        // Done works once the crop screen has put up its frame (from its own thread).
        Field frame = CropImageActivity.class.getDeclaredField("cropView");
        // cropView is private, so it is read through reflection. Access must be opened before the
        // reads inside the wait.
        frame.setAccessible(true);
        waitUntil(() -> {
            try {
                return frame.get(cropScreen) != null;
            } catch (IllegalAccessException e) {
                // An access failure is rethrown as an assertion error, since the lambda cannot
                // throw a checked exception.
                throw new AssertionError(e);
            }
        }, 10000);
        cropScreen.findViewById(R.id.btn_done).performClick();
        // The crop screen's result code and intent are complete only once it finishes, so they are
        // read after this wait.
        waitUntil(cropScreen::isFinishing, 10000);
        // The crop screen was built on its own, so its result is delivered to MainActivity here.
        shadowOf(main).receiveResult(crop.intent, shadowOf(cropScreen).getResultCode(), shadowOf(cropScreen).getResultIntent());
        ImageView profilePicture = main.findViewById(R.id.profile_picture);
        waitUntil(() -> {
            Bitmap shown = ((BitmapDrawable) profilePicture.getDrawable()).getBitmap();
            int middle = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
            // The middle pixel is checked with margins (red above 200, green below 60), so scaling
            // or compressing the red picture still passes.
            return Color.red(middle) > 200 && Color.green(middle) < 60;
        }, 5000);
        saveScreen(main, "profile");

        // The FAB saves the answers and starts their upload.
        ((EditText) main.findViewById(R.id.Age)).setText("29");
        MainActivity.fab.performClick();
        // The FAB stores the Age text as an int in the default preferences and starts
        // SyncProfileDataService.
        assertEquals(29, PreferenceManager.getDefaultSharedPreferences(app).getInt("Age", 0));
        assertEquals(SyncProfileDataService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Recreated (a configuration change), the page keeps its answers and the FAB still saves them.
        MainActivity recreated = controller.recreate().get();
        // fab is read as a static field, so after the recreation it must act for the new
        // activity's page; the stored 30 shows that it does.
        openPage(recreated, R.id.ProfileHolder, PatientDashboard.class);
        ((EditText) recreated.findViewById(R.id.Age)).setText("30");
        MainActivity.fab.performClick();
        assertEquals(30, PreferenceManager.getDefaultSharedPreferences(app).getInt("Age", 0));
    }

    /** A red picture, as the gallery would hand it over. */
    private static File picture(File file) throws Exception {
        // A 64 by 64 picture is filled with red and written as a PNG at quality 100 into the given
        // file, which is returned so its Uri can be built.
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
