/*
 * Drives the healthy-life tab: a snow scene with drifting clouds and falling drops, a quiz tile
 * that either blinks or counts down to 10:00 local time, a notification switch, and a grid of
 * article categories whose banners are fetched on demand. onCreateView builds the views and
 * listeners, then onResume, onPause and onHiddenChanged keep isVisible current. isVisible gates
 * the background threads that blink the indicator or tick the countdown, and it decides whether
 * the snow animators run. Missing category banners are downloaded on worker threads into the cache
 * directory, and the adapter is refreshed on the main thread.
 */
package com.priviza.core.healthyLife;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.priviza.R;
import com.priviza.core.Codes;
import com.priviza.core.MainActivity;
import com.priviza.core.dataClasses.Article;
import com.priviza.core.dataClasses.Data;
import com.priviza.core.dataClasses.Mapping;
import com.priviza.core.utilities.AccountManager;
import com.priviza.core.utilities.AppConfiguration;
import com.priviza.core.utilities.Events;
import com.priviza.core.utilities.MappingManager;
import com.priviza.core.utilities.Toaster;
import com.priviza.core.utilities.TransportDriver;
import com.priviza.core.utilities.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class HealthyLifeFragment extends Fragment implements ArticleCategoriesAdapter.OnResourceNeedsListener {

    /**
     * Set in the constructor, so getInstance returns whichever instance of this fragment was
     * constructed most recently.
     */
    private static Fragment instance;
    Random random = new Random();
    /**
     * Twenty density-independent pixels converted to pixels in onCreateView; it is the unit for
     * every snow-drop step and offset below.
     */
    int twentyPx;
    TextView remaining;
    List<View> snowDrops = new ArrayList<>();
    /**
     * Holds both animators of every drop, x before y per drop, so syncSnowDrops can start or stop
     * them all together.
     */
    List<ValueAnimator> valueAnimators = new ArrayList<>();
    /**
     * Updated by checkState from AccountManager; the click handler, the blink loop and the
     * countdown loop all branch on it.
     */
    private boolean newQuizAvailable = false;
    private boolean winking = false;
    private boolean showingTimer = false;
    private Switch notificationSwitch;
    private View newQuizzesTimer;
    private View quizIndicator;
    private FrameLayout gameHolder;
    private ImageView cloud1, cloud2;
    private ArticleCategoriesAdapter articleCategoriesAdapter;
    /**
     * Synchronized so that the worker threads in onNeedResource can add and remove category ids
     * concurrently.
     */
    private Set<Integer> activeDownloads = Collections.synchronizedSet(new HashSet<>());
    /**
     * Read by the blink and countdown threads as their loop condition, so setting it to false ends
     * those loops within about a second.
     */
    private boolean isVisible = false;

    public HealthyLifeFragment() {
        instance = this;
    }

    public static Fragment getInstance() {
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_healthy_life, container, false);
        // The floating action button is shared through MainActivity and has no use on this tab, so
        // it is hidden on creation and again whenever the tab is shown.
        MainActivity.fab.hide();

        isVisible = true;
        twentyPx = Utilities.GetPx(getContext(), 20);

        final View notificationHolder1 = mainView.findViewById(R.id.notification_holder1);
        final View notificationHolder2 = mainView.findViewById(R.id.notification_holder2);
        notificationSwitch = mainView.findViewById(R.id.healthy_life_switch);
        // Persists the choice first, then recolors the two holders; checkState's setChecked runs
        // this listener only when the stored value differs from the switch's current state.
        notificationSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            final int colorGray = Color.parseColor("#cecece");
            final int colorGrayer = Color.parseColor("#8c8c8c");
            final int colorGreen = Color.parseColor("#7ed2c1");
            final int colorGreener = Color.parseColor("#5b978a");

            AppConfiguration.setHealthyLifeNotificationPermission(getContext(), isChecked);

            // ValueAnimator.ofArgb needs API 21, so older devices get the final colors at once
            // instead of a 700 ms fade.
            if (isChecked)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ValueAnimator colorAnimation = ValueAnimator.ofArgb(colorGrayer, colorGreener).setDuration(700);
                    colorAnimation.addUpdateListener(animator -> notificationHolder1.setBackgroundColor((int) animator.getAnimatedValue()));
                    colorAnimation.start();
                    colorAnimation = ValueAnimator.ofArgb(colorGray, colorGreen).setDuration(700);
                    colorAnimation.addUpdateListener(animator -> notificationHolder2.setBackgroundColor((int) animator.getAnimatedValue()));
                    colorAnimation.start();
                } else {
                    notificationHolder1.setBackgroundColor(colorGreener);
                    notificationHolder2.setBackgroundColor(colorGreen);
                }
            else
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ValueAnimator colorAnimation = ValueAnimator.ofArgb(colorGreener, colorGrayer).setDuration(700);
                    colorAnimation.addUpdateListener(animator -> notificationHolder1.setBackgroundColor((int) animator.getAnimatedValue()));
                    colorAnimation.start();
                    colorAnimation = ValueAnimator.ofArgb(colorGreen, colorGray).setDuration(700);
                    colorAnimation.addUpdateListener(animator -> notificationHolder2.setBackgroundColor((int) animator.getAnimatedValue()));
                    colorAnimation.start();
                } else {
                    notificationHolder1.setBackgroundColor(colorGrayer);
                    notificationHolder2.setBackgroundColor(colorGray);
                }
        });

        newQuizzesTimer = mainView.findViewById(R.id.new_quizzes_indicator);
        quizIndicator = mainView.findViewById(R.id.quiz_indicator);
        gameHolder = mainView.findViewById(R.id.game_holder);

        // The drops are built one second after the view is created, on the main thread through the
        // main-looper Handler, because setSnowDrops touches views.
        new Thread(() -> {
            try {
                Thread.sleep(1000);
            } catch (Exception ignored) {
            }
            new Handler(Looper.getMainLooper()).post(HealthyLifeFragment.this::setSnowDrops);
        }).start();

        remaining = mainView.findViewById(R.id.remaining);

        cloud1 = mainView.findViewById(R.id.cloud1);
        cloud2 = mainView.findViewById(R.id.cloud2);
        // Called after cloud1 and cloud2 are bound, since initSnowClouds reads their widths once
        // gameHolder has been laid out.
        initSnowClouds();

        View quizHolder = mainView.findViewById(R.id.quiz_holder);
        View giftHouse = mainView.findViewById(R.id.gift_house);

        giftHouse.setOnClickListener(v -> {
            startActivity(new Intent(getContext(), GiftHouseActivity.class));
        });

        // With a quiz ready it opens QuizActivity; otherwise it shows a toast counting down to the
        // next 10:00 local time.
        quizHolder.setOnClickListener(v -> {
            if (newQuizAvailable) {
                startActivity(new Intent(getContext(), QuizActivity.class));
            } else {
                // Builds today's 10:00:00.000 local time by clearing the fields and adding ten
                // hours to midnight.
                Calendar openTime = Calendar.getInstance();
                openTime.set(Calendar.HOUR_OF_DAY, 0);
                openTime.set(Calendar.MINUTE, 0);
                openTime.set(Calendar.SECOND, 0);
                openTime.set(Calendar.MILLISECOND, 0);
                openTime.add(Calendar.HOUR_OF_DAY, 10);
                // Once 10:00 has passed today, the target becomes tomorrow's 10:00, so the
                // difference is never negative.
                if ((openTime.getTimeInMillis() - System.currentTimeMillis()) < 0)
                    openTime.add(Calendar.DAY_OF_MONTH, 1);
                // At 22:30:15 the target is tomorrow 10:00, so diff covers 11 h 29 m 45 s; seconds
                // = 45, minutes = 29, hours = 11. The % 24 keeps hours within a single day.
                long diff = openTime.getTimeInMillis() - System.currentTimeMillis();
                int seconds = (int) (diff / 1000 % 60);
                int minutes = (int) (diff / (60 * 1000) % 60);
                int hours = (int) (diff / (60 * 60 * 1000) % 24);

                // Each part is padded to two characters by prefixing the zero as rendered by the
                // same Utilities.getNumber, so 5 minutes shows as the padded form of 05.
                String hourString = Utilities.getNumber(hours) + "";
                if (hourString.length() != 2)
                    hourString = Utilities.getNumber(0) + hourString;

                String minuteString = Utilities.getNumber(minutes) + "";
                if (minuteString.length() != 2)
                    minuteString = Utilities.getNumber(0) + minuteString;

                String secondString = Utilities.getNumber(seconds) + "";
                if (secondString.length() != 2)
                    secondString = Utilities.getNumber(0) + secondString;

                String countdownString = hourString + " : " + minuteString + " : " + secondString;
                // On API 17 and later, a right-to-left app gets the parts reversed (seconds :
                // minutes : hours); older versions always use hours first.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    if (AppConfiguration.isAppLTR())
                        countdownString = hourString + " : " + minuteString + " : " + secondString;
                    else
                        countdownString = secondString + " : " + minuteString + " : " + hourString;

                Toaster.makeToast(getContext(), getString(R.string.new_quizzes_arrive_in) + "\n" + countdownString, Toaster.ORANGE_STATE, Toaster.LENGTH_LONG);
            }
        });

        String languageCode = AppConfiguration.getLanguageCode(getContext());

        MappingManager mappingManager = new MappingManager(getContext());
        List<Mapping> articleCategories = mappingManager.getCachedArticleCategoriesList(languageCode);

        // Tapping a category opens HealthyLifeCategoriesActivity with the category id under the
        // extra key "ArticleCategory".
        articleCategoriesAdapter = new ArticleCategoriesAdapter(articleCategories, languageCode, id -> {
            Intent intent = new Intent(getContext(), HealthyLifeCategoriesActivity.class);
            intent.putExtra("ArticleCategory", id);
            startActivity(intent);
        });
        // The adapter calls onNeedResource through this listener when a row needs a banner it does
        // not have.
        articleCategoriesAdapter.setOnResourceNeedsListener(this);

        // The column count comes from orientation and screen size; see calculateColumns.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), calculateColumns());
        RecyclerView articleCategoriesRecycler = mainView.findViewById(R.id.article_categories);
        articleCategoriesRecycler.setHasFixedSize(true);
        articleCategoriesRecycler.setLayoutManager(gridLayoutManager);
        articleCategoriesRecycler.setAdapter(articleCategoriesAdapter);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The flag is written before the dialog is shown, so the Teddy introduction appears only
        // the first time this preference is missing, even if the dialog never reaches its OK
        // button.
        if (!preferences.getBoolean("IntroducedTeddy", false)) {
            preferences.edit().putBoolean("IntroducedTeddy", true).apply();
            openIntroduceTeddyDialog();
        }

        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A fragment hidden by a transaction still resumes, so visibility follows isHidden rather
        // than being forced to true.
        isVisible = !isHidden();
        checkState();
        syncSnowDrops();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Clearing isVisible stops the blink and countdown threads at their next check and halts
        // the snow animators.
        isVisible = false;
        syncSnowDrops();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // When the tab is hidden, the activity's app bar is expanded with animation, so the next
        // screen starts with it fully shown.
        if (hidden && getActivity() != null) {
            AppBarLayout appBarLayout = getActivity().findViewById(R.id.appbar);
            appBarLayout.setExpanded(true, true);
        }

        if (!hidden)
            MainActivity.fab.hide();

        // Showing the tab refreshes the switch and quiz state, which may restart the blink or
        // countdown thread.
        if (!hidden)
            checkState();

        // isVisible is set after checkState, so a tab that is being shown still has the old value
        // while checkState runs, and the blink or countdown loop it would start can be skipped
        // until the next refresh.
        isVisible = !hidden;
        syncSnowDrops();
    }

    private void initSnowClouds() {
        // Posting runs the measurement after layout; a width of 0 means gameHolder is not measured
        // yet.
        gameHolder.post(() -> {
            int width1 = gameHolder.getWidth();
            // Still unmeasured: a helper thread waits 500 ms and tries again, repeating until a
            // non-zero width is seen.
            if (width1 == 0) {
                new Thread(() -> {
                    try {
                        Thread.sleep(500);
                    } catch (Exception ignored) {
                    }
                    initSnowClouds();
                }).start();
            } else {
                // cloud1 crosses left to right from fully off the left edge to fully off the right
                // edge in 23 s, repeating forever at constant speed.
                TranslateAnimation translate1 = new TranslateAnimation(0 - cloud1.getWidth(), width1 + cloud1.getWidth(), 0, 0);
                translate1.setDuration(23000);
                translate1.setInterpolator(new LinearInterpolator());
                translate1.setRepeatCount(Animation.INFINITE);
                cloud1.startAnimation(translate1);

                // cloud2 makes the opposite crossing, right to left, over the same 23 s but begins
                // 4 s later, so the two clouds are out of step.
                TranslateAnimation translate2 = new TranslateAnimation(width1 + cloud2.getWidth(), 0 - cloud2.getWidth(), 0, 0);
                translate2.setDuration(23000);
                translate2.setStartOffset(4000);
                translate2.setInterpolator(new LinearInterpolator());
                translate2.setRepeatCount(Animation.INFINITE);
                cloud2.startAnimation(translate2);
            }
        });
    }

    private void syncSnowDrops() {
        // Visible: every drop animator is started, which restarts it from the values set at its
        // last repeat. Hidden: each is ended and then cancelled so none keeps running.
        if (isVisible)
            for (ValueAnimator valueAnimator : valueAnimators)
                valueAnimator.start();
        else
            for (ValueAnimator valueAnimator : valueAnimators) {
                valueAnimator.end();
                valueAnimator.cancel();
            }
    }

    /**
     * Returns early when the fragment is detached and getContext is null, so none of the views
     * below are touched.
     */
    private void checkState() {
        Context context = getContext();
        if (context == null)
            return;

        boolean notificationsOn = AppConfiguration.getHealthyLifeNotificationPermission(context);
        notificationSwitch.setChecked(notificationsOn);

        final AccountManager accountManager = AccountManager.getInstance(context);
        newQuizAvailable = accountManager.isQuizAvailable();

        // Exactly one of the two indicators is visible. A ready quiz starts the blink thread,
        // otherwise the countdown thread starts; each of them runs only once at a time.
        if (newQuizAvailable) {
            newQuizzesTimer.setVisibility(View.INVISIBLE);
            quizIndicator.setVisibility(View.VISIBLE);
            winkQuizIndicator();
        } else {
            quizIndicator.setVisibility(View.INVISIBLE);
            newQuizzesTimer.setVisibility(View.VISIBLE);
            showNewQuizzesTimer();
        }
    }

    private void setSnowDrops() {
        // Drops are built only on API 17 and later; below that the scene has clouds but no snow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            gameHolder.post(() -> {
                int width = gameHolder.getWidth();
                // As in initSnowClouds, an unmeasured holder is retried every 500 ms from a helper
                // thread until its width is non-zero.
                if (width == 0) {
                    new Thread(() -> {
                        try {
                            Thread.sleep(500);
                        } catch (Exception ignored) {
                        }
                        setSnowDrops();
                    }).start();
                } else {
                    int columnIndex = 0;
                    int columns = 10;

                    // Integer division of width by 8 spaces the ten columns; with width 800 the
                    // quantum is 100, so columns 0 to 9 start at x = 0, 100, and so on up to 900.
                    float quantum = (width / (columns - 2));
                    int dropSize = Utilities.GetPx(getContext(), 10);
                    // Twenty drops, two per column, each a 10 dp oval tinted with a single color,
                    // added to gameHolder and tracked in snowDrops.
                    for (int j = 0; j < 20; j++, columnIndex++) {
                        // columnIndex wraps after column 9, so drops j and j + 10 share a starting
                        // column.
                        if (columnIndex > (columns - 1))
                            columnIndex = 0;

                        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
                        circle.setIntrinsicHeight(dropSize);
                        circle.setIntrinsicWidth(dropSize);
                        circle.setColorFilter(Color.parseColor("#e7fffe"), PorterDuff.Mode.SRC_IN);

                        ImageView snowDrop = new ImageView(getContext());
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT);
                        snowDrop.setLayoutParams(params);
                        snowDrop.setImageDrawable(circle);
                        gameHolder.addView(snowDrop);

                        snowDrops.add(snowDrop);
                        snowDrop.setX(columnIndex * quantum);
                        // Each drop starts twentyPx above the top, matching the starting y of
                        // -twentyPx used in animateSnowDrops.
                        snowDrop.setTranslationY(-twentyPx);
                        animateSnowDrops(snowDrop);
                    }
                }
            });
    }

    private void winkQuizIndicator() {
        // The winking flag keeps a second blink thread from starting while one is still looping.
        if (isVisible && !winking) {
            winking = true;
            final Handler handler = new Handler(Looper.getMainLooper());
            new Thread(() -> {
                // One full blink takes about a second: hide after 500 ms, show after another 500
                // ms, with both view changes posted to the main thread.
                while (isVisible && newQuizAvailable) {
                    try {
                        Thread.sleep(500);
                    } catch (Exception ignored) {
                    }
                    handler.post(() -> {
                        quizIndicator.setVisibility(View.INVISIBLE);
                    });
                    try {
                        Thread.sleep(500);
                    } catch (Exception ignored) {
                    }
                    handler.post(() -> {
                        quizIndicator.setVisibility(View.VISIBLE);
                    });
                }
                // When the loop ends because the quiz is no longer available, the indicator is
                // left hidden. When it ends because the tab was hidden, it keeps its last state.
                if (!newQuizAvailable)
                    handler.post(() -> quizIndicator.setVisibility(View.INVISIBLE));

                winking = false;
            }).start();
        }
    }

    private void showNewQuizzesTimer() {
        // showingTimer, like winking, limits the countdown to one thread at a time.
        if (isVisible && !showingTimer) {
            showingTimer = true;
            final Handler handler = new Handler(Looper.getMainLooper());
            // The target is today's 10:00. It is not moved to tomorrow here; the first tick does
            // that if the time has already passed.
            final Calendar openTime = Calendar.getInstance();
            openTime.set(Calendar.HOUR_OF_DAY, 0);
            openTime.set(Calendar.MINUTE, 0);
            openTime.set(Calendar.SECOND, 0);
            openTime.set(Calendar.MILLISECOND, 0);
            openTime.add(Calendar.HOUR_OF_DAY, 10);
            new Thread(() -> {
                while (isVisible && !newQuizAvailable) {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception ignored) {
                    }
                    handler.post(() -> {
                        // Past the target, it advances one day and rechecks the quiz state. If a
                        // quiz has become available, newQuizAvailable flips and this loop exits at
                        // its next check.
                        if ((openTime.getTimeInMillis() - System.currentTimeMillis()) < 0) {
                            openTime.add(Calendar.DAY_OF_MONTH, 1);
                            // showingTimer is still true here, so the showNewQuizzesTimer call
                            // inside checkState starts no second countdown thread.
                            checkState();
                        } else {
                            // Same breakdown as the toast: 3 h 5 m 9 s left gives hours 3, minutes
                            // 5, seconds 9, each padded to two characters.
                            long diff = openTime.getTimeInMillis() - System.currentTimeMillis();
                            int seconds = (int) (diff / 1000 % 60);
                            int minutes = (int) (diff / (60 * 1000) % 60);
                            int hours = (int) (diff / (60 * 60 * 1000) % 24);

                            String hourString = Utilities.getNumber(hours) + "";
                            if (hourString.length() != 2)
                                hourString = Utilities.getNumber(0) + hourString;

                            String minuteString = Utilities.getNumber(minutes) + "";
                            if (minuteString.length() != 2)
                                minuteString = Utilities.getNumber(0) + minuteString;

                            String secondString = Utilities.getNumber(seconds) + "";
                            if (secondString.length() != 2)
                                secondString = Utilities.getNumber(0) + secondString;

                            remaining.setText(hourString + " : " + minuteString + " : " + secondString);
                        }
                    });
                }
                // Cleared only after the loop ends, so a later checkState can start a fresh
                // countdown.
                showingTimer = false;
            }).start();
        }
    }

    private void animateSnowDrops(final View snowDrop) {
        // The container size is read once, when the drop is created; the repeat listeners use
        // these values even if gameHolder is resized later.
        final int X = gameHolder.getWidth();
        final int Y = gameHolder.getHeight();

        // pos holds the drop's current x and y. It is shared between the two animators and their
        // listeners because lambdas can change array elements but not local variables.
        final float[] pos = {0, -twentyPx};
        // Each vertical step falls at least twentyPx and less than 2 * twentyPx. With twentyPx = 40, a
        // drop at -40 lands between 0 and 39.
        float targetY = pos[1] + twentyPx + random.nextInt(twentyPx);
        final ValueAnimator yAnimator = ValueAnimator.ofFloat(pos[1], targetY);
        yAnimator.setInterpolator(new LinearInterpolator());
        // Each fall step lasts 1 to 2 s. The start delay of up to 20 s spreads the drops so they
        // do not fall together.
        yAnimator.setDuration(random.nextInt(1000) + 1000);
        yAnimator.setRepeatCount(ValueAnimator.INFINITE);
        yAnimator.setStartDelay(random.nextInt(20000));
        yAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // Once the last step ended below the container's height Y, the drop restarts from
                // twentyPx above the top.
                if (pos[1] + twentyPx > Y) {
                    pos[1] = -twentyPx;
                }
                float nextY = pos[1] + twentyPx + random.nextInt(twentyPx);
                yAnimator.setFloatValues(pos[1], nextY);
            }
        });
        // Only this listener moves the view, setting both coordinates each frame; the x animator
        // just updates pos[0], which is picked up here.
        yAnimator.addUpdateListener(animation -> {
            pos[1] = (float) animation.getAnimatedValue();
            snowDrop.setX(pos[0]);
            snowDrop.setY(pos[1]);
        });
        yAnimator.start();

        // pos[0] is taken from the column position set in setSnowDrops before the sideways drift
        // begins.
        pos[0] = snowDrop.getX();
        float targetX = pos[0] + twentyPx + random.nextInt(twentyPx);
        final ValueAnimator xAnimator = ValueAnimator.ofFloat(pos[0], targetX);
        xAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        // Sideways sways last 3 to 6 s each and ease in and out, so each sway slows at its ends.
        xAnimator.setDuration(random.nextInt(3000) + 3000);
        xAnimator.setRepeatCount(ValueAnimator.INFINITE);
        xAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                int addOrSubtract = random.nextBoolean() ? 1 : -1;
                float nextX = pos[0];
                // Inside the band from -twentyPx to X + 100, the drop drifts left or right by up to
                // 3 * twentyPx - 1. Left of the band it only moves right, and beyond it only left. A
                // drop exactly at -twentyPx or at X + 100 stays put for that cycle.
                if (pos[0] > -twentyPx && pos[0] < X + 100) {
                    nextX = pos[0] + random.nextInt(twentyPx * 3) * addOrSubtract;
                } else if (pos[0] < -twentyPx) {
                    nextX = pos[0] + random.nextInt(twentyPx * 3);
                }
                if (pos[0] > X + 100) {
                    nextX = pos[0] - random.nextInt(twentyPx * 3);
                }
                xAnimator.setFloatValues(pos[0], nextX);
            }
        });
        // Only records x. The view is moved on the next y frame, so a drop whose y animator is
        // still in its start delay does not move yet.
        xAnimator.addUpdateListener(animation -> pos[0] = (float) animation.getAnimatedValue());
        xAnimator.start();

        // Both animators are registered so that syncSnowDrops can stop and restart them with the
        // tab's visibility.
        valueAnimators.add(xAnimator);
        valueAnimators.add(yAnimator);
    }

    @Override
    public void onNeedResource(final int position, final int categoryID) {
        // Runs the network request and the file write on a new thread. The adapter is notified
        // back on the main thread.
        new Thread(() -> {
            // activeDownloads keeps one download per category at a time: add checks and adds the id
            // in one locked step. A null context means the fragment is detached, and nothing is
            // fetched.
            if (getContext() != null && activeDownloads.add(categoryID)) {
                Data data = new Data(getContext());
                data.requestCode = Codes.REQUEST_GET_ARTICLE_CATEGORY_BANNER;

                data.article = new Article();
                data.article.category = categoryID;

                // The request carries only the category id and the request code; the reply is
                // expected to hold the image bytes in article.blob.
                Data receivedData = TransportDriver.getData(data);

                // The context is checked again after the request returns, since the fragment may
                // have been detached during the request.
                if (getContext() != null && receivedData != null && receivedData.article != null) {
                    try {
                        String languageCode = AppConfiguration.getLanguageCode(getContext());
                        String articleDirectory = "Article/Categories/";

                        // Banners go under the app cache directory, in Article/Categories/, which
                        // is created on first use.
                        File directory = new File(getContext().getCacheDir(), articleDirectory);
                        if (!directory.exists())
                            directory.mkdirs();

                        // The file name combines category id and language code, so category 7 with
                        // a language code of en is stored as 7_en.jpg and each language keeps its
                        // own banner.
                        File file = new File(directory.getPath(), categoryID + "" + "_" + languageCode + ".jpg");
                        if (!file.exists())
                            file.createNewFile();

                        // Opening the stream overwrites any earlier content of the file with the
                        // new bytes.
                        FileOutputStream outputStream = new FileOutputStream(file);
                        outputStream.write(receivedData.article.blob);
                        outputStream.close();

                        // notifyItemChanged must run on the main thread; it makes the adapter
                        // rebind the row at position, which can now use the cached file.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            articleCategoriesAdapter.notifyItemChanged(position);
                        });
                    } catch (Exception exception) {
                        Events.error(exception);
                    }
                }
                // The id is removed whether or not the request succeeded, so the retry below and
                // later requests from the adapter can claim it again.
                activeDownloads.remove((Integer) categoryID);

                // Try again if failed
                if (receivedData == null || receivedData.article == null) {
                    // A failed request is retried after one second on a fresh thread. This repeats
                    // for as long as the fragment stays attached and the reply lacks an article.
                    try {
                        Thread.sleep(1000);
                    } catch (Exception ignored) {
                    }
                    onNeedResource(position, categoryID);
                }
            }
        }).start();
    }

    public void openIntroduceTeddyDialog() {
        // Shows a title-less dialog with the dialog_introduce_teddy layout.
        Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_introduce_teddy);
        // Back and outside taps cannot close it, so only the OK button dismisses the dialog.
        dialog.setCancelable(false);

        View okButton = dialog.findViewById(R.id.ok_button);
        okButton.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    private int calculateColumns() {
        int columns;

        // Portrait starts from 2 columns, any other orientation from 3.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT)
            columns = 2;
        else
            columns = 3;

        int screenLayout = getResources().getConfiguration().screenLayout;
        // The screen size class then adjusts it: xlarge adds 2, large adds 1, normal keeps it and
        // small removes 1. Landscape on xlarge gives 5, portrait on small gives 1, and an
        // undefined size keeps the base count.
        if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
            columns += 2;
        else if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)
            columns += 1;
        else if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL)
            columns += 0;
        else if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL)
            columns -= 1;

        return columns;
    }
}
