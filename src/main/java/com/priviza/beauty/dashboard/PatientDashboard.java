/*
 * Shows the signed-in user's dashboard: the name, the account balance and a round profile picture.
 * It also lets the user edit their names and replace the picture with a camera shot, a gallery
 * image or one of the bundled avatars. onCreateView picks the layout by account type, binds the
 * views, starts preparing the private picture file on a background thread and then calls loadUI.
 * loadUI is the single place that redraws the screen from SharedPreferences, AccountManager and
 * the picture file. Every picture path ends by writing that file and calling loadUI, and the
 * camera path first needs both storage permissions, so a denied request comes back through
 * onRequestPermissionsResult before takePicture can run again.
 */
package com.priviza.beauty.dashboard;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.priviza.R;
import com.priviza.core.Codes;
import com.priviza.core.MainActivity;
import com.priviza.core.dataClasses.Data;
import com.priviza.core.utilities.AccountManager;
import com.priviza.core.utilities.Crypt;
import com.priviza.core.utilities.Events;
import com.priviza.core.utilities.ImageTools;
import com.priviza.core.utilities.LanguageUtils;
import com.priviza.core.utilities.RoundImageView;
import com.priviza.core.utilities.Toaster;
import com.priviza.core.utilities.TransportDriver;
import com.priviza.core.utilities.crop.Crop;
import com.priviza.core.utilities.crop.CropUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

public class PatientDashboard extends Fragment
{
    /**
     * Set by the constructor, so getInstance returns the most recently constructed dashboard, or
     * null if none has been built yet.
     */
    private static Fragment instance;

    View mainView;
    public static Fragment getInstance()
    {
        return instance;
    }
    SharedPreferences preferences;
    PatientDashboardHolderFragment profileInfoHolder;
    TextView accountBalance;
    ProgressBar accountBalanceProgress;
    AccountManager accountManager;
    LinearLayout basicProfileHolder;
    TextView currency;
    ImageView profilePicture;
    ImageView profileStatus;
    FrameLayout profilePictureHolder;
    /**
     * After prepareProfilePictureDirectory runs, this holds the file Picture.jpg inside the
     * ProfilePicture folder of the app's internal files directory, not the folder itself. It is
     * assigned on a background thread and stays null until then.
     */
    File profilePictureDirectory;
    /**
     * Request codes passed to startActivityForResult and Crop, then matched against requestCode in
     * onActivityResult.
     */
    int TAKE_PICTURE = 720;
    int PICK_PICTURE = 970;
    int CROP_PICTURE = 360;
    public PatientDashboard()
    {
        instance = this;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The account type is read three times below. The floating save button appears only for
        // patients, while both doctors and patients get a layout.
        accountManager = new AccountManager(getContext());
        // account type 1 is a patient, 2 is a doctor
        if (accountManager.getAccountType() == Codes.ACCOUNT_TYPE_PATIENT)
        {
            MainActivity.fab.setImageResource(R.drawable.ic_save);
            MainActivity.fab.show();
        }
        setHasOptionsMenu(true);
        if(accountManager.getAccountType() == Codes.ACCOUNT_TYPE_DOCTOR)
            mainView = inflater.inflate(R.layout.fragment_doctors_dashboard, container, false);
        if (accountManager.getAccountType() == Codes.ACCOUNT_TYPE_PATIENT)
            mainView = inflater.inflate(R.layout.fragment_patients_dashboard, container, false);
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The child fragment comes from the inflated layout, and saveProfile delegates to it.
        profileInfoHolder = (PatientDashboardHolderFragment) getChildFragmentManager().findFragmentById(R.id.ProfileInfoHolderFragment);
        profileStatus = mainView.findViewById(R.id.profile_picture_strip);
        profilePicture = mainView.findViewById(R.id.profile_picture);
        profilePictureHolder = mainView.findViewById(R.id.profile_picture_holder);
        basicProfileHolder = mainView.findViewById(R.id.basic_profile_holder);
        currency = mainView.findViewById(R.id.currency);
        accountBalance = mainView.findViewById(R.id.account_balance);
        accountBalanceProgress = mainView.findViewById(R.id.account_balance_progress);
        profilePictureHolder.setOnClickListener(v -> openChangeProfilePicture());
        basicProfileHolder.setOnClickListener(v -> openEditBasicProfileDialog());
        // The picture file is prepared asynchronously while loadUI runs at once. If the field is
        // still null when the posted image read runs, that read throws and the default avatar is
        // shown.
        prepareProfilePictureDirectory();
        loadUI();
        return mainView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The balance is reloaded from the server each time the fragment resumes.
        refreshAccountBalance();
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);
        // While hidden, this fragment drops its menu and re-expands the shared app bar so the next
        // screen starts with it open.
        if(hidden)
        {
            setHasOptionsMenu(false);
            if(getActivity() != null && getActivity().findViewById(R.id.appbar) != null)
                ((AppBarLayout) getActivity().findViewById(R.id.appbar)).setExpanded(true, true);
        }
        // When shown again, the patient save button, the menu and a fresh balance are restored,
        // mirroring onCreateView.
        if(!hidden)
        {
            if (accountManager.getAccountType() == Codes.ACCOUNT_TYPE_PATIENT)
            {
                MainActivity.fab.setImageResource(R.drawable.ic_save);
                MainActivity.fab.show();
            }
            setHasOptionsMenu(true);
            refreshAccountBalance();
        }
    }
    /**
     * Shows the spinner, then calls refreshAccountInfo off the main thread up to three times,
     * stopping after the first call that returns true. For example, a failure followed by a
     * success makes two calls. The spinner is hidden and loadUI runs whether or not any attempt
     * succeeded, so a failed refresh redraws the cached balance.
     */
    void refreshAccountBalance()
    {
        accountBalanceProgress.setVisibility(View.VISIBLE);
        new Thread(() ->
        {
            for (int retryCounter = 0; retryCounter < 3; retryCounter++)
            {
                // Setting the counter to 3 ends the loop after this pass, which is how a success
                // stops the retries.
                if(accountManager.refreshAccountInfo())
                    retryCounter = 3;
            }
            // Views may only be touched on the main thread, so the UI update is posted to the main
            // looper.
            new Handler(Looper.getMainLooper()).post(() -> {
                accountBalanceProgress.setVisibility(View.GONE);
                loadUI();
            });
        }).start();
    }
    void prepareProfilePictureDirectory()
    {
        new Thread( () -> {
            try
            {
                // mkdirs creates the folder if it is missing. The field is then repointed at the
                // file inside it, and an empty file is created so later reads and writes find it.
                profilePictureDirectory = new File(getActivity().getFilesDir(), "/ProfilePicture");
                profilePictureDirectory.mkdirs();
                profilePictureDirectory = new File(profilePictureDirectory, "/Picture.jpg");
                if(!profilePictureDirectory.exists())
                    profilePictureDirectory.createNewFile();
            }
            catch (IOException e)
            {}
            new Handler(Looper.getMainLooper()).post( () -> Toaster.complain(getContext(), "finished") );
        }).start();
    }
    public void saveProfile()
    {
        // Delegates to the child holder fragment.
        profileInfoHolder.saveProfile();
    }
    void loadUI()
    {
        ((TextView)mainView.findViewById(R.id.ProfileName)).setText(preferences.getString("FirstName", "") + " " + preferences.getString("LastName", ""));
        // The balance is formatted through LanguageUtils and the currency is shown beside it, both
        // from AccountManager's cached values.
        accountBalance.setText(LanguageUtils.getNumber(accountManager.getAccountBalance()));
        currency.setText(accountManager.getAccountBalanceCurrency());
        // Posting to the image view defers the work until after layout, when getWidth and
        // getHeight are non-zero and can size the decoded bitmap.
        profilePicture.post( () ->
        {
            try
            {
                // The buffer is sized to the whole file length so the image is read into memory in
                // one piece.
                int availableBytes = (int) profilePictureDirectory.length(); // yes yes, it's int!
                FileInputStream inputStream = new FileInputStream(profilePictureDirectory);
                byte[] data = new byte[availableBytes];
                int previouslyReadBytes = 0 , currentlyReadBytes = 0;
                Log.wtf("profile", "beginning reading");
                // A single read may return fewer bytes than asked, so reads continue at the
                // current offset until the buffer is full or the stream ends. For example, a
                // 10000-byte file might arrive as 8192 and then 1808 bytes.
                while(currentlyReadBytes != -1 && previouslyReadBytes < availableBytes)
                {
                    currentlyReadBytes = inputStream.read(data, previouslyReadBytes, availableBytes - previouslyReadBytes);
                    previouslyReadBytes += currentlyReadBytes;
                    Log.wtf("profile", "" + currentlyReadBytes);
                }
                inputStream.close();

                // The bytes are decoded to the view's size, turned by the EXIF rotation stored in
                // the file, and clipped round to the view width.
                Bitmap bitmap = ImageTools.createBitmap(data, profilePicture.getWidth(), profilePicture.getHeight());
                bitmap = ImageTools.rotateImage(bitmap, CropUtil.getExifRotation(profilePictureDirectory));
                bitmap = RoundImageView.getRoundedBitmap(bitmap, profilePicture.getWidth());
                profilePicture.setImageBitmap(bitmap);
            }
            catch (Exception e)
            {
                // Any exception while reading or decoding falls back to the bundled avatar.
                profilePicture.setImageResource(R.drawable.ic_avatar_10);
            }
            // Both progress bars are hidden after either outcome.
            mainView.findViewById(R.id.progressBar3).setVisibility(View.GONE);
            mainView.findViewById(R.id.progressBar4).setVisibility(View.GONE);
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        getActivity().getMenuInflater().inflate(R.menu.menu_dashboard, menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only logout is handled here, and every other item goes to the superclass.
        boolean consumed = true;
        if(item.getItemId() == R.id.action_logout)
        {
            Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_logout);
            // Confirming logout dismisses the dialog, shows a toast, then hands off to
            // Crypt.clearAllDataAndRestartApp.
            dialog.findViewById(R.id.PositiveButton).setOnClickListener( view -> {
                dialog.dismiss();
                Toaster.makeToast(getActivity(), getString(R.string.YouLoggedOut), Toaster.LENGTH_LONG);
                Crypt.clearAllDataAndRestartApp(getContext());
            });
            dialog.findViewById(R.id.NegativeButton).setOnClickListener( view -> dialog.dismiss());
            dialog.show();
        }
        else consumed = super.onOptionsItemSelected(item);
        return consumed;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // This is the same temporary path that takePicture hands to the camera, rebuilt here
        // because no reference to it is kept between calls.
        File photo = new File(Environment.getExternalStorageDirectory(),  "/PriviZa/Temp/Picture.jpg");
        // A camera result crops the temporary shot into the profile file as a square of at most
        // 512 by 512, with asPng(false).
        if(requestCode == TAKE_PICTURE && resultCode == Activity.RESULT_OK)
        {
            Crop.of(Uri.fromFile(photo), Uri.fromFile(profilePictureDirectory)).withMaxSize(512, 512).asSquare().asPng(false).start(getActivity(), this, CROP_PICTURE);
        }
        if (requestCode == PICK_PICTURE && resultCode == Activity.RESULT_OK)
        {
            // A gallery result crops the content Uri the picker returned into the same profile
            // file.
            Crop.of(data.getData(), Uri.fromFile(profilePictureDirectory)).withMaxSize(512, 512).asSquare().asPng(false).start(getActivity(), this, CROP_PICTURE);
        }
        // Once cropping finishes, the temporary shot is deleted and the screen redrawn. After a
        // gallery pick the temp file may not exist, and delete then just returns false.
        if (requestCode == CROP_PICTURE && resultCode == Activity.RESULT_OK)
        {
            photo.delete();
            loadUI();
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean permissionsGranted = true;
        boolean canGiveUserATry = false;
        // Only the two storage permissions are checked, and either one denied clears the flag. For
        // example, READ granted with WRITE denied gives false.
        for(int pointer = 0 ; pointer < permissions.length ; pointer ++)
        {
            String permission = permissions[pointer];
            if(permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE) || permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) )
                if(grantResults[pointer] == PERMISSION_DENIED)
                    permissionsGranted = false;
        }
        // shouldShowRequestPermissionRationale is true when the app may still ask again, and false
        // after the user chose not to be asked. That decides which button the explanation dialog
        // offers.
        if(ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE))
            canGiveUserATry = true;
        if(ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE))
            canGiveUserATry = true;
        // On success takePicture is called again, and this time its permission check passes.
        if(permissionsGranted)
            takePicture();
        else openTellWhyPermissionIsNeededDialog(canGiveUserATry, true);
    }
    void openEditBasicProfileDialog()
    {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_edit_basic_profile);
        EditText firstName = dialog.findViewById(R.id.first_name);
        EditText lastName = dialog.findViewById(R.id.last_name);
        // Both fields are prefilled from the same preference keys loadUI reads.
        firstName.setText(preferences.getString("FirstName", ""));
        lastName.setText(preferences.getString("LastName", ""));
        dialog.findViewById(R.id.save_button).setOnClickListener( v -> {
            // Each name must be longer than two characters, so "Ann" passes and "Al" is rejected
            // with an orange toast.
            if(firstName.getText().length() > 2 && lastName.getText().length() > 2)
            {
                dialog.dismiss();
                // Names are stored locally and the screen redrawn before the server update starts,
                // so the screen shows the new names without waiting for the server.
                preferences.edit().
                        putString("FirstName", firstName.getText().toString()).
                        putString("LastName", lastName.getText().toString()).apply();
                loadUI();

                // saving changes to the server
                Data data = Crypt.loadCredentials(getContext());
                // The saved credentials are reused as the request body, with the new names and the
                // codes that pick the update-basic-profile request.
                data.firstName = firstName.getText().toString();
                data.lastName = lastName.getText().toString();
                data.requestCode = Codes.REQUEST_AUTHENTICATE_SESSION;
                data.subRequestCode = Codes.REQUEST_UPDATE_BASIC_PROFILE;
                data.uuid = preferences.getString("UUID", null);
                // The network call runs on its own thread and its result is not read here.
                new Thread( () -> TransportDriver.getData(data)).start();
            }
            else Toaster.makeToast(getActivity(), R.string.please_write_your_name_completely, Toaster.ORANGE_STATE, Toaster.LENGTH_LONG);
        });
        dialog.findViewById(R.id.cancel_button).setOnClickListener( v -> dialog.dismiss() );
        dialog.show();
    }
    void openChangeProfilePicture()
    {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_change_profile_picture);
        // check if phone has a camera
        if(!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
        {
            dialog.findViewById(R.id.camera_photo).setVisibility(View.GONE);
            dialog.findViewById(R.id.space2).setVisibility(View.GONE);
        }
        dialog.findViewById(R.id.camera_photo).setOnClickListener(v -> {
            dialog.dismiss();
            takePicture();
        });
        dialog.findViewById(R.id.priviza_avatars).setOnClickListener(v -> {
            dialog.dismiss();
            openAvatarsDialog();
        });
        dialog.findViewById(R.id.gallery_photos).setOnClickListener(v -> {
            dialog.dismiss();
            // The system picker is limited to images, and its result returns under PICK_PICTURE.
            startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).setType("image/*"), PICK_PICTURE);
        });
        dialog.show();
    }
    void openAvatarsDialog()
    {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_avatars);
        // One listener serves all fifteen avatars. It reads the drawable from whichever view was
        // tapped, so each of those ids must be an ImageView.
        View.OnClickListener onClickListener = v -> {
            dialog.dismiss();
            saveAvatar( ( (ImageView)v ).getDrawable() );
        };
        dialog.findViewById(R.id.a1).setOnClickListener(onClickListener);
        dialog.findViewById(R.id.a2).setOnClickListener(onClickListener);
        dialog.findViewById(R.id.a3).setOnClickListener(onClickListener);
        dialog.findViewById(R.id.a4).setOnClickListener(onClickListener);
        dialog.findViewById(R.id.a5).setOnClickListener(onClickListener);
        dialog.findViewById(R.id.a6).setOnClickListener(onClickListener);
        dialog.findViewById(R.id.a7).setOnClickListener(onClickListener);
        dialog.findViewById(R.id.a8).setOnClickListener(onClickListener);
        dialog.findViewById(R.id.a9).setOnClickListener(onClickListener);
        dialog.findViewById(R.id.a10).setOnClickListener(onClickListener);
        dialog.findViewById(R.id.a11).setOnClickListener(onClickListener);
        dialog.findViewById(R.id.a12).setOnClickListener(onClickListener);
        dialog.findViewById(R.id.a13).setOnClickListener(onClickListener);
        dialog.findViewById(R.id.a14).setOnClickListener(onClickListener);
        dialog.findViewById(R.id.a15).setOnClickListener(onClickListener);
        dialog.show();
    }
    /**
     * Turns the chosen drawable into a bitmap, overwrites the profile file with it and redraws. A
     * BitmapDrawable's own bitmap is reused. Any other drawable is painted onto a new ARGB_8888
     * bitmap at its intrinsic size, or onto a 1 by 1 bitmap when either intrinsic dimension is not
     * positive, as with a plain color drawable whose size is -1.
     */
    void saveAvatar(Drawable drawable)
    {
        Bitmap bitmap = null;
        if (drawable instanceof BitmapDrawable)
        {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if(bitmapDrawable.getBitmap() != null)
                bitmap = bitmapDrawable.getBitmap();
        }
        else
        {
            if(drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0)
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            else
                bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The bounds must match the canvas, or draw would paint at the drawable's old bounds.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        try
        {
            FileOutputStream fos = new FileOutputStream (profilePictureDirectory);
            // PNG is lossless, so the quality of 100 is ignored by compress. The file keeps the
            // .jpg name, and loadUI decodes it from its bytes regardless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        }
        catch (IOException e)
        {
            // A write failure is reported through Events, and loadUI still runs, showing whatever
            // the file now holds or the default avatar.
            Events.error(e);
        }
        loadUI();
    }
    /**
     * Exactly one action button stays visible: grant when the app can ask again, system settings
     * when it cannot. The required notice appears only when the permission is necessary and cannot
     * be requested.
     */
    void openTellWhyPermissionIsNeededDialog(boolean canGrantPermission, boolean permissionIsNecessary)
    {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_storage_permission);
        if(canGrantPermission)
            dialog.findViewById(R.id.open_system_settings).setVisibility(View.GONE);
        else dialog.findViewById(R.id.grant_permission).setVisibility(View.GONE);
        if(permissionIsNecessary && !canGrantPermission)
            dialog.findViewById(R.id.permission_is_required).setVisibility(View.VISIBLE);
        dialog.findViewById(R.id.grant_permission).setOnClickListener( view -> {
            dialog.dismiss();
            // Granting retries takePicture, which requests the permissions again.
            takePicture();
        });
        dialog.findViewById(R.id.open_system_settings).setOnClickListener( view -> {
            dialog.dismiss();
            // Opens this app's details page in system settings, where the user can turn on a
            // permission that can no longer be requested.
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package",getActivity().getPackageName(), null));
            getActivity().startActivity(intent);
        });
        dialog.findViewById(R.id.ok).setOnClickListener( view -> dialog.dismiss() );
        dialog.show();
    }
    /**
     * With both storage permissions, the temp folder is created and any old shot deleted and
     * replaced by an empty file before the camera is told to write there. The camera starts only
     * if some activity handles the capture intent, otherwise nothing happens. Without the
     * permissions, both are requested together and the answer arrives in
     * onRequestPermissionsResult.
     */
    void takePicture()
    {
        if(ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)  == PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)  == PERMISSION_GRANTED)
        {
            File photo = new File(Environment.getExternalStorageDirectory(), "/PriviZa/Temp/");
            photo.mkdirs();
            File pictureFile = new File(photo, "Picture.jpg");
            try { pictureFile.delete(); pictureFile.createNewFile(); } catch (IOException e) {}
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(pictureFile));
            // Ensure that there's a camera activity to handle the intent
            if (cameraIntent.resolveActivity(getActivity().getPackageManager()) != null)
                startActivityForResult(cameraIntent, TAKE_PICTURE);
        }
        else
        {
            String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            requestPermissions(permissions, 100);
        }
    }
}
