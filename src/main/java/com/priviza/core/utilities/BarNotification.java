/*
 * Drives a notification bar at the top of an activity by running a queue of scripted actions
 * (show, hide, sleep, change color, change message) on a background thread and posting each UI
 * change to the main looper. An instance builds its queue with the chained add methods, or from
 * JSON rows cached in the BarNotifications table, and notify then starts a worker for it. The
 * views, the activity and both busy flags are static, so every instance drives the same bar, and
 * the last constructor call decides which activity's views are used. Workers take turns on the bar
 * through notificationBarWorking, and workersQueue holds one entry per live worker so that a hide
 * can be skipped while other workers are pending.
 */
package com.priviza.core.utilities;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.alibaba.fastjson.JSON;
import com.priviza.R;
import com.priviza.core.dataClasses.NotificationBarClass;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class BarNotification {

    /**
     * Action names matched with equals by notify and setDefaultsForAction; the action field of
     * actions parsed from cached JSON must hold one of these exact strings, or notify does nothing
     * for that action.
     */
    public static String ACTION_SHOW_BAR = "SHOW_BAR";
    public static String ACTION_HIDE_BAR = "HIDE_BAR";
    public static String ACTION_SLEEP = "SLEEP";
    public static String ACTION_CHANGE_BAR_COLOR = "CHANGE_BAR_COLOR";
    public static String ACTION_CHANGE_BAR_MESSAGE = "CHANGE_BAR_MESSAGE";
    /**
     * Durations and offsets below are in milliseconds, as passed to the animation's setDuration
     * and setStartOffset.
     */
    private static final long DEFAULT_SHOW_BAR_DURATION = 1000;
    private static final long DEFAULT_SHOW_BAR_OFFSET = 200;
    private static final long DEFAULT_HIDE_BAR_DURATION = 1500;
    private static final long DEFAULT_HIDE_BAR_OFFSET = 200;
    private static final long DEFAULT_CHANGE_BAR_COLOR_DURATION = 500;
    private static final String DEFAULT_MESSAGE_COLOR = "#ffffffff";
    /**
     * Default for a hide's value3: with false, a hide runs only when this is the sole live worker.
     */
    private static final boolean DEFAULT_HIDE_BAR_BEHAVIOUR = false;
    /**
     * Random IDs of the notify workers that have started but not yet finished; a size of 1 means
     * only the current worker is left.
     */
    private static List<Long> workersQueue = Collections.synchronizedList(new ArrayList<Long>());
    /**
     * Database row IDs already handed to a worker, so that a later notifyCachedNotifications call
     * does not replay the same row.
     */
    private static List<Long> notificationIDs = Collections.synchronizedList(new ArrayList<Long>());
    /**
     * Actions of this instance, run by notify in insertion order.
     */
    private List<NotificationBarClass> actionsQueue = new ArrayList<NotificationBarClass>();
    /**
     * ID of the cached row that notify deletes when it ends; it stays 0 for instances not built
     * from the table.
     */
    private long notificationID;
    private static AppCompatActivity activity = null;
    private long workerID;
    private static LinearLayout notificationHolder;
    private static ViewFlipper viewFlipper;
    private static TextView stateOneText;
    private static TextView stateTwoText;
    private static ImageView stateOneImage;
    private static ImageView stateTwoImage;
    private static LinearLayout stateOne;
    private static LinearLayout stateTwo;
    /**
     * Volatile so that a flag written by one worker thread is seen by the others polling it.
     */
    private static volatile boolean notificationBarWorking = false;
    private static volatile boolean appWorking = false;

    /**
     * The activity's layout must contain all these IDs; findViewById returns null for any missing
     * one, and later calls on that view would throw.
     */
    public BarNotification(AppCompatActivity activity) {
        BarNotification.activity = activity;
        notificationHolder = activity.findViewById(R.id.NotificationHolder);
        viewFlipper = activity.findViewById(R.id.NotificationFlipper);
        stateOneText = activity.findViewById(R.id.StateOneMessage);
        stateTwoText = activity.findViewById(R.id.StateTwoMessage);
        stateOneImage = activity.findViewById(R.id.StateOneImage);
        stateTwoImage = activity.findViewById(R.id.StateTwoImage);
        stateOne = activity.findViewById(R.id.StateOne);
        stateTwo = activity.findViewById(R.id.StateTwo);
        // Every showNext on the flipper pushes the new page up in and the old page up out.
        viewFlipper.setInAnimation(AnimationUtils.loadAnimation(activity, R.anim.push_up_in));
        viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(activity, R.anim.push_up_out));
    }

    /**
     * While this is false, workers started with waitForActivity pause before each of their
     * actions.
     */
    public static void updateAppStatus(boolean status) {
        appWorking = status;
    }

    /**
     * On a new thread, reads every cached row, parses its Data column as a JSON array of actions
     * and starts one waiting worker per row not seen before. Parsed actions go through addAll and
     * so skip setDefaultsForAction, which means each row must carry its own durations, offsets and
     * colors.
     */
    public static void notifyCachedNotifications(final AppCompatActivity sActivity) {
        new Thread(new Runnable() {
            public void run() {
                SQLiteDatabase db = DatabaseManager.getInstance(sActivity).openDatabase();
                Cursor barNotifications = db.rawQuery("SELECT ID, Data FROM BarNotifications", null);
                while (barNotifications.moveToNext()) {
                    long id = barNotifications.getLong(0);
                    if (!notificationIDs.contains(id)) {
                        notificationIDs.add(id);
                        BarNotification barNotification = new BarNotification(sActivity);
                        barNotification.notificationID = id;
                        List<NotificationBarClass> actions = JSON.parseArray(barNotifications.getString(1), NotificationBarClass.class);
                        barNotification.addAll(actions);
                        // true makes the cached actions wait until appWorking is set.
                        barNotification.notify(true);
                    }
                }
                barNotifications.close();
                DatabaseManager.getInstance(sActivity).closeDatabase();
            }
        }).start();
    }

    /**
     * Slides the holder down from one bar-height above into place; for example, with a height of
     * 120 px it moves from y -120 to 0 over duration ms, starting after offset ms. Nothing happens
     * when the holder is already visible, so a repeated show does not replay.
     */
    public void showBarNotification(long duration, long offset) {
        if (notificationHolder.getVisibility() != View.VISIBLE) {
            // getHeight returns 0 before layout, and the slide then covers no distance.
            TranslateAnimation TranslateDownAnimation = new TranslateAnimation(0, 0, -notificationHolder.getHeight(), 0);
            TranslateDownAnimation.setDuration(duration);
            TranslateDownAnimation.setStartOffset(offset);
            notificationHolder.setVisibility(View.VISIBLE);
            notificationHolder.startAnimation(TranslateDownAnimation);
        }
    }

    /**
     * Reverse of the show: slides the bar up by its height and marks it GONE; nothing happens when
     * it is already gone.
     */
    public void hideBarNotification(long duration, long offset) {
        if (notificationHolder.getVisibility() != View.GONE) {
            TranslateAnimation TranslateUpAnimation = new TranslateAnimation(0, 0, 0, -notificationHolder.getHeight());
            TranslateUpAnimation.setDuration(duration);
            TranslateUpAnimation.setStartOffset(offset);
            notificationHolder.startAnimation(TranslateUpAnimation);
            notificationHolder.setVisibility(View.GONE);
        }

    }

    /**
     * ArgbEvaluator interpolates each color channel separately rather than the packed int. The
     * background must be a ColorDrawable, or the cast throws ClassCastException, and colorString
     * must be a form Color.parseColor accepts, such as "#RRGGBB" or "#AARRGGBB", or it throws
     * IllegalArgumentException.
     */
    public void changeBarColor(String colorString, long duration) {
        int newColor = Color.parseColor(colorString);
        ObjectAnimator colorAnim = ObjectAnimator.ofInt(notificationHolder, "backgroundColor", new int[]{((ColorDrawable) notificationHolder.getBackground()).getColor(), newColor});
        colorAnim.setEvaluator(new ArgbEvaluator());
        colorAnim.setDuration(duration);
        colorAnim.start();
    }

    /**
     * Fills the page that is not showing, then flips to it, so the new text slides in as the old
     * text slides out. A null message or color keeps that page's earlier value, while a null icon
     * hides its image.
     */
    private void changeBarMessage(String message, String color, byte[] icon) {
        TextView text;
        ImageView image;
        if (viewFlipper.getCurrentView() == stateTwo) {
            text = stateOneText;
            image = stateOneImage;
        } else {
            text = stateTwoText;
            image = stateTwoImage;
        }
        if (message != null) {
            text.setText(message);
        }
        if (color != null) {
            text.setTextColor(Color.parseColor(color));
        }
        if (icon != null) {
            // The icon is scaled to a square as tall as the image view.
            Bitmap bit = ImageTools.createBitmap(icon, image.getHeight(), image.getHeight());
            image.setImageBitmap(bit);
            image.setVisibility(View.VISIBLE);
        } else {
            image.setImageBitmap(null);
            image.setVisibility(View.GONE);
        }
        viewFlipper.showNext();
    }

    /**
     * Fills missing values in place and returns the same object. The slots mean: for show and
     * hide, value1 is the duration and value2 the offset, and a hide's value3 says whether to hide
     * while other workers are live; for a color change, value1 is the color and value2 the
     * duration; for a message, value1 is the text and value2 the text color. A sleep gets no
     * default, so its value1 must be given, and a null action throws NullPointerException at the
     * first equals.
     */
    private NotificationBarClass setDefaultsForAction(NotificationBarClass dataBundle) {

        // Show Bar
        if (dataBundle.action.equals(ACTION_SHOW_BAR)) {
            if (dataBundle.value1 == null)
                dataBundle.value1 = DEFAULT_SHOW_BAR_DURATION;
            if (dataBundle.value2 == null)
                dataBundle.value2 = DEFAULT_SHOW_BAR_OFFSET;
        }

        // Hide Bar
        if (dataBundle.action.equals(ACTION_HIDE_BAR)) {
            if (dataBundle.value1 == null)
                dataBundle.value1 = DEFAULT_HIDE_BAR_DURATION;
            if (dataBundle.value2 == null)
                dataBundle.value2 = DEFAULT_HIDE_BAR_OFFSET;
            if (dataBundle.value3 == null)
                dataBundle.value3 = DEFAULT_HIDE_BAR_BEHAVIOUR;
        }

        // Change Bar Color
        if (dataBundle.action.equals(ACTION_CHANGE_BAR_COLOR)) {
            if (dataBundle.value2 == null)
                dataBundle.value2 = DEFAULT_CHANGE_BAR_COLOR_DURATION;
        }

        // Change Message Color
        if (dataBundle.action.equals(ACTION_CHANGE_BAR_MESSAGE)) {
            if (dataBundle.value2 == null)
                dataBundle.value2 = DEFAULT_MESSAGE_COLOR;
        }

        return dataBundle;
    }

    /**
     * The field initializer already creates the list, so this only rebuilds it if it has been set
     * to null.
     */
    public BarNotification initializeQueue() {
        if (actionsQueue == null) {
            actionsQueue = new ArrayList<NotificationBarClass>();
        }
        return this;
    }

    /**
     * Each add overload stores its arguments in the value slots and fills defaults; for example,
     * add(ACTION_SHOW_BAR) queues value1 1000 and value2 200.
     */
    public BarNotification add(String Action) {
        NotificationBarClass dataBundle = new NotificationBarClass();
        dataBundle.action = Action;
        dataBundle = setDefaultsForAction(dataBundle);
        actionsQueue.add(dataBundle);
        return this;
    }

    public BarNotification add(String Action, Object Value) {
        NotificationBarClass DataBundle = new NotificationBarClass();
        DataBundle.action = Action;
        DataBundle.value1 = Value;
        DataBundle = setDefaultsForAction(DataBundle);
        actionsQueue.add(DataBundle);
        return this;
    }

    public BarNotification add(String Action, Object Value1, Object Value2) {
        NotificationBarClass DataBundle = new NotificationBarClass();
        DataBundle.action = Action;
        DataBundle.value1 = Value1;
        DataBundle.value2 = Value2;
        DataBundle = setDefaultsForAction(DataBundle);
        actionsQueue.add(DataBundle);
        return this;
    }

    public BarNotification add(String Action, Object Value1, Object Value2, Object Value3) {
        NotificationBarClass DataBundle = new NotificationBarClass();
        DataBundle.action = Action;
        DataBundle.value1 = Value1;
        DataBundle.value2 = Value2;
        DataBundle.value3 = Value3;
        DataBundle = setDefaultsForAction(DataBundle);
        actionsQueue.add(DataBundle);
        return this;
    }

    /**
     * Actions are appended as they are, without defaults.
     */
    public BarNotification addAll(List<NotificationBarClass> notificationBarClass) {
        actionsQueue.addAll(notificationBarClass);
        return this;
    }

    /**
     * Later actions shift down one index; an index out of range throws IndexOutOfBoundsException.
     */
    public BarNotification remove(int index) {
        actionsQueue.remove(index);
        return this;
    }

    public BarNotification removeAll() {
        actionsQueue.clear();
        return this;
    }

    /**
     * Starts a worker that waits for the bar, runs each queued action in order, deletes this
     * notification's cached row and then releases the bar. UI actions are only posted to the main
     * looper, and the worker moves on without waiting for them; only SLEEP delays the next action.
     * So show, sleep 3000, hide keeps the bar up about three seconds after the show is posted.
     */
    public void notify(final boolean waitForActivity) {
        // Runnables posted here run on the UI thread, the only place these views may be changed.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                // Registered before waiting, so this worker counts in workersQueue while it waits
                // for the bar.
                workerID = new Random().nextLong();
                workersQueue.add(workerID);
                String tag = "barNotification";
                // Polls every 500 ms until the previous worker clears the flag, then claims it. One
                // waiting worker at a time, so no two see the flag clear and both claim the bar.
                synchronized (BarNotification.class) {
                    while (notificationBarWorking) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException ignored) {
                        }
                    }
                    notificationBarWorking = true;
                }
                for (final NotificationBarClass dataBundle : actionsQueue) {
                    // Checked before every action, not once, so a script pauses midway whenever
                    // appWorking turns false.
                    if (waitForActivity) {
                        while (!appWorking) {
                            Log.wtf(tag, "WAITING_FOR_ACTIVITY");
                            try {
                                Thread.sleep(1000);
                            } catch (Exception ignored) {
                            }
                        }
                    }
                    if (dataBundle.action.equals(ACTION_SLEEP)) {
                        Log.wtf(tag, "ACTION_SLEEP : " + dataBundle.value1);
                        try {
                            // value1 goes through its string form, so a Long, an Integer or a
                            // numeric String all work; text that does not parse throws
                            // NumberFormatException, which is caught, and the sleep is skipped.
                            Thread.sleep(Long.parseLong("" + dataBundle.value1));
                        } catch (Exception ignored) {
                        }
                        continue;
                    }
                    if (dataBundle.action.equals(ACTION_CHANGE_BAR_COLOR)) {
                        Log.wtf(tag, "ACTION_CHANGE_BAR_COLOR");
                        handler.post(new Runnable() {
                            public void run() {
                                changeBarColor((String) dataBundle.value1, Long.parseLong("" + dataBundle.value2));
                            }
                        });
                    }
                    if (dataBundle.action.equals(ACTION_CHANGE_BAR_MESSAGE)) {
                        Log.wtf(tag, "ACTION_CHANGE_BAR_MESSAGE");
                        handler.post(new Runnable() {
                            public void run() {
                                changeBarMessage((String) dataBundle.value1, (String) dataBundle.value2, Base64.decodeDefaultNull("" + dataBundle.value3));
                            }
                        });
                    }
                    if (dataBundle.action.equals(ACTION_SHOW_BAR)) {
                        Log.wtf(tag, "ACTION_SHOW_BAR : " + dataBundle.value1 + ", " + dataBundle.value2);
                        handler.post(new Runnable() {
                            public void run() {
                                showBarNotification(Long.parseLong("" + dataBundle.value1), Long.parseLong("" + dataBundle.value2));
                            }
                        });
                    }
                    if (dataBundle.action.equals(ACTION_HIDE_BAR)) {
                        Log.wtf(tag, "ACTION_HIDE_BAR");
                        // Example: with two live workers, the hide is skipped unless value3 is
                        // true, leaving the bar up for the next worker. value3 must hold a Boolean
                        // whenever more than one worker is live, since unboxing null throws.
                        if (workersQueue.size() == 1 || (workersQueue.size() > 1 && (boolean) dataBundle.value3)) {
                            handler.post(new Runnable() {
                                public void run() {
                                    hideBarNotification(Long.parseLong("" + dataBundle.value1), Long.parseLong("" + dataBundle.value2));
                                }
                            });
                        }
                    }
                }
                SQLiteDatabase db = DatabaseManager.getInstance(activity).openDatabase();
                // Removes the replayed row so that later notifyCachedNotifications calls cannot
                // queue it again.
                db.execSQL("DELETE FROM BarNotifications WHERE ID = " + notificationID);
                DatabaseManager.getInstance(activity).closeDatabase();
                // Keeps the bar claimed for one more second after the last action is posted, so
                // the next worker starts no earlier than that.
                try {
                    Thread.sleep(1000);
                } catch (Exception ignored) {
                }
                // workerID is a long, so it is boxed and remove(Object) drops this ID instead of
                // treating it as an index.
                workersQueue.remove(workerID);
                // A waiting worker sees this within its next 500 ms poll and claims the bar.
                notificationBarWorking = false;
            }
        }).start();
    }
}
