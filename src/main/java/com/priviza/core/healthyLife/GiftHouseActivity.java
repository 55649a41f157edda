/*
 * Shows a grid of gifts loaded from a server, lets a logged-in user spend points on a chosen gift
 * or open a random gift box, and caches each gift image as the grid asks for it. onCreate builds
 * the adapter, grid and drag helper, shows a progress dialog, and starts the shake loop and
 * loadPrizes, whose reply closes that dialog and fills the adapter. Each network call runs on its
 * own thread through TransportDriver.getData and hands its result back with runOnUiThread. The
 * fields are shared across these steps: shouldStop ends the shake loop once the random prize reply
 * arrives, x and y hold the thrown object's start position, and activeDownloads is shared by all
 * image threads.
 */
package com.priviza.core.healthyLife;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import com.priviza.R;
import com.priviza.core.Codes;
import com.priviza.core.MainActivity;
import com.priviza.core.dataClasses.Data;
import com.priviza.core.dataClasses.Gift;
import com.priviza.core.utilities.AccountManager;
import com.priviza.core.utilities.AppConfiguration;
import com.priviza.core.utilities.ContextWrapper;
import com.priviza.core.utilities.Crypt;
import com.priviza.core.utilities.Events;
import com.priviza.core.utilities.Toaster;
import com.priviza.core.utilities.TransportDriver;
import com.priviza.core.utilities.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

public class GiftHouseActivity extends AppCompatActivity implements GiftsAdapter.OnResourceNeedsListener, ItemTouchHelperCallback.OnGiftListChangedListener, ItemTouchHelperCallback.OnStartDragListener
{
    /**
     * Holds the progress dialog that is showing now; requestPrize replaces it, and loadPrizes
     * dismisses whichever dialog is in the field when its reply arrives.
     */
    private ProgressDialog progressDialog;
    /**
     * Built and attached in onCreate, so onStartDrag must not be called before then.
     */
    private ItemTouchHelper mItemTouchHelper;
    private GiftsAdapter giftsAdapter;
    /**
     * The start translation of obj1, captured in openBox before the first throw and restored by
     * throwNewObject after each flight.
     */
    private float x, y;
    /**
     * Synchronized because each onNeedResource call runs on its own thread and touches this set.
     */
    private Set<Integer> activeDownloads = Collections.synchronizedSet(new HashSet<>());
    /**
     * Written in requestRandomPrize and read in the shake loop, both inside runOnUiThread, so both
     * happen on the UI thread.
     */
    private boolean shouldStop = false;

    @Override
    public void onGiftListChanged(List<Gift> gifts) {
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        Log.i("onStartDrag", "started Dragging");
        // Hands the held item to the touch helper, so a drag starts without that helper's own
        // gesture detection.
        mItemTouchHelper.startDrag(viewHolder);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift_house);

        getSupportActionBar().hide();

        // Reset so the shake loop started below keeps repeating until the random prize reply sets
        // it again.
        shouldStop = false;

        TextView title = findViewById(R.id.title);
        // A marquee scrolls only while its TextView is selected, so this call is needed for the
        // single-line title to move.
        title.setSelected(true);
        title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        title.setSingleLine(true);

        TextView luckyButton = findViewById(R.id.lucky_button);
        luckyButton.setText(Utilities.getNumber(70) + " " + getString(R.string.points) + "!");

        // Opening the box needs an account, so a guest gets the login dialog instead.
        findViewById(R.id.open_box).setOnClickListener(v -> {
            if (!AccountManager.getInstance(this).isUserLoggedIn()) MainActivity.openLoginDialog(GiftHouseActivity.this);
            else openBox();
        });

        TextView coinsCount = findViewById(R.id.coins_count);
        AccountManager accountManager = AccountManager.getInstance(this);
        coinsCount.setText(Utilities.getNumber(accountManager.getPoints()));

        String languageCode = AppConfiguration.getLanguageCode(GiftHouseActivity.this);

        // Tapping a gift opens a confirmation naming its point cost; only the OK button calls
        // requestPrize, and either button closes the dialog.
        giftsAdapter = new GiftsAdapter(languageCode, gift ->
        {
            if (!AccountManager.getInstance(this).isUserLoggedIn()) MainActivity.openLoginDialog(GiftHouseActivity.this);
            else
            {
                Dialog dialog = new Dialog(GiftHouseActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_gift_house_redeem);
                TextView text = (TextView) dialog.findViewById(R.id.message);
                text.setText(getString(R.string.by_choosing_this_gift) + " " + Utilities.getNumber(gift.value) + " " + getString(R.string.points_will_be_subtracted_from_your_points));
                (dialog.findViewById(R.id.ok)).setOnClickListener(v -> {
                    // requestPrize shows its progress dialog before this confirmation closes, so
                    // the screen is never left without a dialog.
                    requestPrize(gift.id);
                    dialog.dismiss();
                });
                (dialog.findViewById(R.id.no)).setOnClickListener(v -> {
                    dialog.dismiss();
                });
                dialog.show();
            }
        }, this, this);
        // The adapter calls onNeedResource through this listener whenever an item needs an image.
        giftsAdapter.setOnResourceNeedsListener(this);

        // The column count comes from the configuration at creation time; see calculateColumns.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(GiftHouseActivity.this, calculateColumns());

        RecyclerView mRecyclerView = findViewById(R.id.gifts_list);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(gridLayoutManager);

        // The touch helper is attached to the list before the adapter is set, and its callback
        // wraps the same adapter.
        ItemTouchHelper.Callback callback = new ItemTouchHelperCallback(giftsAdapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);

        mRecyclerView.setAdapter(giftsAdapter);

        // This dialog cannot be cancelled, so it stays until loadPrizes dismisses it or the user
        // taps Close, which also ends the activity.
        progressDialog = new ProgressDialog(GiftHouseActivity.this);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.close), (dialog, which) -> {
            progressDialog.dismiss();
            finish();
        });
        progressDialog.setCancelable(false);
        progressDialog.show();

        // The box wiggle and the gift list request start together; the list arrives on its own
        // thread.
        shakeRandomPrize();

        loadPrizes();

        Events.log(this, "open_gift_house");
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        // The context is wrapped before onCreate runs, so every getString call in this activity
        // uses the language from AppConfiguration.
        Locale newLocale = new Locale(AppConfiguration.getLanguageCode(base));
        Context context = ContextWrapper.wrap(base, newLocale);
        super.attachBaseContext(context);
    }

    /**
     * Runs a loop that starts a new thread for each round: it waits 1800 ms, wiggles the random
     * gift view, and then calls itself again unless shouldStop is set. isFinishing is checked only
     * when a round begins.
     */
    private void shakeRandomPrize()
    {
        if (!isFinishing())
        {
            new Thread(() -> {
                try
                {
                    Thread.sleep(1800);
                } catch (Exception e) {}
                runOnUiThread(() ->
                {
                    View giftBox = findViewById(R.id.random_gift);
                    // The 12 angle values, in degrees, are spread evenly over the 800 ms duration,
                    // so each of the 11 steps lasts about 73 ms.
                    ObjectAnimator spinnerAnimation1 = ObjectAnimator.ofFloat(giftBox, "rotation", 0, 10, 0, -10, 0, 10, -10, 0, 10, 0, -10, 0);
                    spinnerAnimation1.setDuration(800);
                    spinnerAnimation1.setInterpolator(new AccelerateDecelerateInterpolator());
                    spinnerAnimation1.start();
                    // The next round is scheduled from the UI thread right after the animation
                    // starts, so a new wiggle begins about every 1800 ms plus thread start time.
                    if (!shouldStop) shakeRandomPrize();
                });
            }).start();
        }
    }

    private void openBox()
    {
        // The box opens once: a second tap while it opens would ask for a second prize.
        findViewById(R.id.open_box).setOnClickListener(null);
        // The holder appears at once, while the box parts wait 700 ms on the background thread
        // below.
        findViewById(R.id.random_holder).setVisibility(View.VISIBLE);

        new Thread(() -> {
            try
            {
                Thread.sleep(700);
            } catch (Exception e) {}
            runOnUiThread(() ->
            {
                View view = findViewById(R.id.obj1);
                // Reads obj1's translation before any throw moves it, giving the fixed start point
                // that throwNewObject returns to after each flight.
                x = view.getTranslationX();
                y = view.getTranslationY();
                findViewById(R.id.box).setVisibility(View.VISIBLE);
                findViewById(R.id.door).setVisibility(View.VISIBLE);
                findViewById(R.id.ribbon).setVisibility(View.VISIBLE);
                // The door and ribbon each wait 1200 ms. The door turns 120 degrees and moves 200
                // right and 200 up over 2000 ms, and the ribbon falls 960 over 3000 ms. The ribbon
                // therefore ends about 700 + 1200 + 3000 = 4900 ms after the tap.
                findViewById(R.id.door).animate().rotation(120).translationXBy(200).translationYBy(-200).setStartDelay(1200).setDuration(2000).start();
                findViewById(R.id.ribbon).animate().translationYBy(960).setStartDelay(1200).setDuration(3000).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        findViewById(R.id.ribbon).setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                }).start();
            });
            try
            {
                // This pause is counted from just after the box runnable is posted, so throwing
                // starts about 700 + 4500 = 5200 ms after the tap, once the ribbon has fallen.
                Thread.sleep(4500);
            } catch (Exception e) {}
            runOnUiThread(() -> {
                throwNewObject();
            });
            // Called from this background thread right after the first throw is posted;
            // requestRandomPrize starts its own thread, so this one ends here.
            requestRandomPrize();
        }).start();
    }

    /**
     * Throws obj1 upward in an endless loop with random values. The sign picks a side: with a sign
     * of 1, nextX falls between 70 and 169, and with -1 it falls between -70 and 29. For example,
     * a sign of -1 and a draw of 20 give an X of -50. nextY is always between -599 and -500, and
     * the rotation lands near plus or minus 700 degrees.
     */
    private void throwNewObject()
    {
        final View view = findViewById(R.id.obj1);
        Random random = new Random();

        int sign = (random.nextBoolean())? 1 : -1;

        float nextX = (sign * 70) + random.nextInt(100);
        float nextY = -500 - random.nextInt(100);
        float nextDegree = (sign * 700) + random.nextInt(100);

        // translationYBy moves relative to the current position, while translationX and rotation
        // set absolute values. That is why the Y reset after each flight is needed to keep every
        // flight starting from the same height.
        view.animate().translationYBy(nextY).translationX(nextX).rotation(nextDegree).setDuration(1000).setListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                // The object is hidden as soon as it lands, so the jump back to the start position
                // is not seen.
                view.setVisibility(View.GONE);

                new Thread(() ->
                {
                    try
                    {
                        Thread.sleep(700);
                    } catch (Exception e) {}
                    runOnUiThread(() -> {
                        view.setTranslationX(x);
                        view.setTranslationY(y);
                        view.setRotation(0);
                        // Starts the next flight 700 ms after the last one ends, until the
                        // activity is finishing.
                        if (!isFinishing()) throwNewObject();
                    });
                }).start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        }).start();
    }

    /**
     * Asks the server for the chosen gift behind a new progress dialog. With no reply or a -100
     * code, it shows a toast and closes the activity. With code 100, it shows the gift name, and
     * OK closes the activity. With code -1, it shows the insufficient points message, and OK only
     * closes that dialog, so the user can choose another gift. Any other code just removes the
     * progress dialog.
     */
    private void requestPrize(int id)
    {
        progressDialog = new ProgressDialog(GiftHouseActivity.this);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.close), (dialog, which) -> {
            progressDialog.dismiss();
            finish();
        });
        progressDialog.setCancelable(false);
        progressDialog.show();

        new Thread(() ->
        {
            // The request is built on the stored credentials from Crypt, unlike loadPrizes, which
            // starts from a plain Data; only the gift id is added.
            Data data = Crypt.loadCredentials(GiftHouseActivity.this);
            data.requestCode = 50500;
            data.subRequestCode = 900003;
            data.gift = new Gift();
            data.gift.id = id;
            Data receivedData = TransportDriver.getData(data);

            runOnUiThread(() ->
            {
                progressDialog.dismiss();
                if (receivedData == null || receivedData.responseCode == -100)
                {
                    Toaster.makeToast(GiftHouseActivity.this, R.string.no_connection_please_try_again, Toaster.ORANGE_STATE, Toaster.LENGTH_LONG);
                    finish();
                }
                else
                {
                    if (receivedData.responseCode == 100)
                    {
                        Dialog dialog = new Dialog(GiftHouseActivity.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.dialog_message);
                        TextView text = (TextView) dialog.findViewById(R.id.message);
                        text.setText(getString(R.string.your_request_has_been_completed_for) + "\n" + receivedData.gift.name);
                        (dialog.findViewById(R.id.button_ok)).setOnClickListener(v -> {
                            dialog.dismiss();
                            finish();
                        });
                        dialog.show();
                    }

                    if (receivedData.responseCode == -1)
                    {
                        Dialog dialog = new Dialog(GiftHouseActivity.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.dialog_message);
                        TextView text = (TextView) dialog.findViewById(R.id.message);
                        text.setText(R.string.you_have_not_sufficient_points);
                        (dialog.findViewById(R.id.button_ok)).setOnClickListener(v -> {
                            dialog.dismiss();
                        });
                        dialog.show();
                    }
                }
            });
        }).start();
    }

    /**
     * Fetches the random prize and then waits an extra 2000 + nextInt(5) * 1000 ms, between 2 and
     * 6 seconds; a draw of 3 gives 5000 ms. The throwing animation therefore plays for at least
     * that long after the reply. Unlike requestPrize, OK on the -1 message also closes the
     * activity.
     */
    private void requestRandomPrize()
    {
        new Thread(() ->
        {
            Data data = Crypt.loadCredentials(GiftHouseActivity.this);
            data.requestCode = 50500;
            data.subRequestCode = 900004;
            Data receivedData = TransportDriver.getData(data);

            Random random = new Random();
            try
            {
                Thread.sleep(2000 + (random.nextInt(5) * 1000));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            runOnUiThread(() ->
            {
                // Set before the reply is checked, so every outcome stops the box wiggle.
                shouldStop = true;

                if (receivedData == null || receivedData.responseCode == -100)
                {
                    Toaster.makeToast(GiftHouseActivity.this, R.string.no_connection_please_try_again, Toaster.ORANGE_STATE, Toaster.LENGTH_LONG);
                    finish();
                }
                else
                {
                    if (receivedData.responseCode == 100)
                    {
                        Dialog dialog = new Dialog(GiftHouseActivity.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.dialog_message);
                        TextView text = (TextView) dialog.findViewById(R.id.message);
                        text.setText(getString(R.string.your_prize) + " " + receivedData.gift.name + "!");
                        (dialog.findViewById(R.id.button_ok)).setOnClickListener(v -> {
                            dialog.dismiss();
                            finish();
                        });
                        dialog.show();
                    }

                    if (receivedData.responseCode == -1)
                    {
                        Dialog dialog = new Dialog(GiftHouseActivity.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.dialog_message);
                        TextView text = (TextView) dialog.findViewById(R.id.message);
                        text.setText(R.string.you_have_not_sufficient_points);
                        (dialog.findViewById(R.id.button_ok)).setOnClickListener(v -> {
                            dialog.dismiss();
                            finish();
                        });
                        dialog.show();
                    }
                }
            });
        }).start();
    }

    /**
     * Fetches the gift list and closes the opening progress dialog. A missing reply or a missing
     * list counts as no connection, which shows a toast and closes the activity; otherwise the
     * gifts are added to the adapter.
     */
    private void loadPrizes()
    {
        new Thread(()->
        {
            // Built from a plain Data rather than the stored credentials, so the list can load for
            // a user who is not logged in.
            Data data = new Data(GiftHouseActivity.this);
            data.requestCode = Codes.REQUEST_GET_GIFTS_LIST;
            data.subRequestCode = 1;
            Data receivedData = TransportDriver.getData(data);

            runOnUiThread(() ->
            {
                progressDialog.dismiss();
                if (receivedData == null || receivedData.giftsList == null)
                {
                    Toaster.makeToast(GiftHouseActivity.this, R.string.no_connection_please_try_again, Toaster.ORANGE_STATE, Toaster.LENGTH_LONG);
                    finish();
                }
                else giftsAdapter.addCollection(receivedData.giftsList);
            });
        }).start();
    }

    @Override
    public void onNeedResource(int position, int resourceID)
    {
        new Thread(() ->
        {
            // Skips a resource that is already being fetched, so repeated binds of the same item
            // run only one download at a time; add checks and adds the id in one locked step, and
            // the id is removed again after each attempt, whether or not the write worked.
            if (activeDownloads.add(resourceID))
            {
                Data data = new Data(GiftHouseActivity.this);
                data.requestCode = Codes.REQUEST_GET_GIFTS_LIST;
                data.subRequestCode = 3;
                data.gift = new Gift();
                data.gift.id = resourceID;
                Data receivedData = TransportDriver.getData(data);

                if (receivedData != null && receivedData.file != null && receivedData.file.blob != null)
                {
                    try
                    {
                        String languageCode = AppConfiguration.getLanguageCode(GiftHouseActivity.this);
                        String folderName = "GiftHouse/";
                        File file = new File(getCacheDir(), folderName);
                        // Creates the folder and file when they are missing. FileOutputStream then
                        // replaces any older content of the file.
                        if (!file.exists()) file.mkdirs();
                        File fileImage = new File(file.getPath(), resourceID + "_" + languageCode + ".jpg");
                        if (!fileImage.exists()) fileImage.createNewFile();
                        FileOutputStream fos = new FileOutputStream(fileImage);
                        fos.write(receivedData.file.blob);
                        fos.close();
                        Handler handler = new Handler(Looper.getMainLooper());
                        // notifyItemChanged must run on the main thread, so it is posted to the
                        // main looper from this download thread.
                        handler.post(() -> giftsAdapter.notifyItemChanged(position));
                    } catch (Exception e) {
                        Events.error(e);
                    }
                }
                activeDownloads.remove((Integer) resourceID);
                // no image received: retry after a short pause
                if (receivedData == null || receivedData.file == null || receivedData.file.blob == null)
                {
                    try
                    {
                        Thread.sleep(1000);
                    } catch (Exception e) {}
                    // The retry runs on a new thread through a fresh call. It can pass the add
                    // check only because the id was removed from activeDownloads just above.
                    onNeedResource(position, resourceID);
                }
            }
        }).start();
    }

    /**
     * Starts from 2 columns in portrait and 3 otherwise, then adds 2 for xlarge screens, adds 1
     * for large, adds nothing for normal and subtracts 1 for small. Landscape xlarge gives 5
     * columns and portrait small gives 1. A size not listed keeps the base count.
     */
    private int calculateColumns()
    {
        int columns = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)? 2 : 3;
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) columns += 2;
        else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) columns += 1;
        else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {}
        else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) columns -= 1;
        return columns;
    }
}
