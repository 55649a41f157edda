/*
 * Runs a daily quiz screen. It fetches the quiz set on a background thread, shows one quiz at a
 * time against a countdown, scores the chosen answer and shows the correct one in a dialog. While
 * anything loads, an animated teddy plays on a loop, and each pause in that loop is the point
 * where the screen checks whether loading has ended. Control runs in this order: onCreate, then
 * loadQuizSet, then setLoading(true), which starts the teddy; the reply fills quizzesList and
 * calls loadGame; the next winkEyesFor then calls startGame or showComeHereAgainLater. After an
 * answer, finishGame and its dialog start the next load, through sendData when logged in and
 * through loadGame otherwise. The flags isLoading and isFinished, along with quizIndex and the
 * point counters, are the state these steps share.
 */
package com.priviza.core.healthyLife;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.priviza.R;
import com.priviza.core.Codes;
import com.priviza.core.accounting.LoginActivity;
import com.priviza.core.dataClasses.Data;
import com.priviza.core.dataClasses.Quiz;
import com.priviza.core.utilities.AccountManager;
import com.priviza.core.utilities.AppConfiguration;
import com.priviza.core.utilities.ContextWrapper;
import com.priviza.core.utilities.Crypt;
import com.priviza.core.utilities.Events;
import com.priviza.core.utilities.Toaster;
import com.priviza.core.utilities.TransportDriver;
import com.priviza.core.utilities.Utilities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Work is split between the UI thread and plain background threads. Each view change made from
 * those threads is routed through runOnUiThread or a main-looper Handler.
 */
public class QuizActivity extends AppCompatActivity {
    /**
     * Duration in milliseconds of the scale part of the "+points" pop-up in finishGame; the fade
     * beside it runs 2000 ms.
     */
    private static final int QUIZ_EXPLANATION_DURATION = 1500;
    /**
     * Move codes for animateTeddy; random.nextInt(4) + 1 yields exactly 1 to 4, so each value maps
     * to one of these.
     */
    private static final int SCALE_TEDDY = 2, FLIP = 1, JUMP = 3, ROLL = 4;
    Random random = new Random();
    /**
     * Streak bonus, seeded from the account; finishGame adds it to a correct answer's points,
     * raises it by 2 and resets it to 0 on a wrong answer.
     */
    int bonusPoint = 0;
    /**
     * Points earned in this screen only; shown in the login dialog when a logged-out user closes
     * the screen.
     */
    int totalPoints = 0;
    private MediaPlayer mediaPlayer;
    /**
     * isLoading gates both the teddy loop and the countdown thread; isFinished stops the countdown
     * once an answer is scored.
     */
    private boolean isLoading = false, isFinished = false;
    private View finishQuizButton, gameHolder, progress, progressBar, eyeLeft, eyeRight, teddy, scoringView;
    private TextView currentQuizNumber, totalQuizCount, remaining, question, loadingStatus, scoring, totalPointsText;
    private RadioGroup radioGroup;
    private List<Quiz> quizzesList = new ArrayList<>();
    private Quiz currentQuiz = null;
    /**
     * After loadGame runs, this is one past the index of the quiz on screen, so quizIndex - 1 is
     * the quiz being answered.
     */
    private int quizIndex = 0;
    /**
     * Pixel value from Utilities.GetPx for 6, subtracted from the progress bar width so the fill
     * stays inside the bar.
     */
    int padding;
    ObjectAnimator rotateAnimation;
    ValueAnimator decreaseWidthAnimation, increaseWidthAnimation;
    /**
     * Set inside teddy.post in onCreate; used as the full mouth width and, times 3, as the jump
     * height.
     */
    private int fortyEightPx;
    private AccountManager account;

    /**
     * Sets up views, music and listeners, then defers building the mouth animators and fetching
     * quizzes until the teddy view has been laid out.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz);

        account = AccountManager.getInstance(this);
        bonusPoint = account.getBonusPoints();

        // Background music loops for the whole screen; onPause and onResume pause and restart it,
        // and onDestroy releases it.
        mediaPlayer = MediaPlayer.create(this, R.raw.back);
        mediaPlayer.setLooping(true);
        mediaPlayer.start();

        question = findViewById(R.id.question);
        loadingStatus = findViewById(R.id.loading_status);
        scoring = findViewById(R.id.scoring);
        totalPointsText = findViewById(R.id.total_points);
        totalPointsText.setText(Utilities.getNumber(0));
        scoringView = findViewById(R.id.scoring_view);

        // The close button on the finished-set screen. A logged-out user first sees a
        // non-cancelable dialog with the points earned, offering either login or plain close; both
        // choices finish this screen.
        findViewById(R.id.close_tele_quiz).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!account.isUserLoggedIn()) {
                    final Dialog dialog = new Dialog(QuizActivity.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_tele_quiz_login);
                    // setCancelable(false) forces a choice of one of the two buttons, since each
                    // finishes the activity.
                    dialog.setCancelable(false);
                    ((TextView) dialog.findViewById(R.id.points)).setText(Utilities.getNumber(totalPoints));
                    dialog.findViewById(R.id.ok_login).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            finish();
                            // finish() is called before startActivity, so the login screen
                            // replaces this one rather than stacking above it.
                            startActivity(new Intent(QuizActivity.this, LoginActivity.class));
                        }
                    });
                    dialog.findViewById(R.id.no_close).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                    dialog.show();
                } else {
                    finish();
                }
            }
        });
        finishQuizButton = findViewById(R.id.button_finish_quiz);
        gameHolder = findViewById(R.id.quiz_holder);

        currentQuizNumber = findViewById(R.id.current_quiz_number);
        totalQuizCount = findViewById(R.id.total_quizzes_count);

        radioGroup = findViewById(R.id.radio_group);
        // Status bar colouring exists only from Lollipop on, so older devices keep the default.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.parseColor("#3e9da1"));
        }
        progressBar = findViewById(R.id.progress_bar);
        progress = findViewById(R.id.progress);
        remaining = findViewById(R.id.remaining);
        padding = Utilities.GetPx(this, 6);

        teddy = findViewById(R.id.teddy);
        eyeLeft = findViewById(R.id.eye_left);
        eyeRight = findViewById(R.id.eye_right);

        // Called on every opening, before the quiz set is requested.
        AccountManager.getInstance(this).consumeTodayQuizzes();

        // Runs after the teddy has been attached and laid out. The mouth animators must exist
        // before loadQuizSet, because setLoading(true) starts animateTeddy, and its SCALE_TEDDY
        // and ROLL moves call increaseWidthAnimation.start().
        teddy.post(new Runnable() {
            @Override
            public void run() {
                fortyEightPx = Utilities.GetPx(QuizActivity.this, 48);

                final View pokerMouth = findViewById(R.id.poker_mouth);
                // Both width animators write into this one LayoutParams object and reapply it on
                // each frame, so the mouth width follows whichever animator ran last.
                final ViewGroup.LayoutParams params = pokerMouth.getLayoutParams();

                decreaseWidthAnimation = ValueAnimator.ofInt(fortyEightPx, 0);
                decreaseWidthAnimation.setDuration(1000);
                decreaseWidthAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        params.width = (int) valueAnimator.getAnimatedValue();
                        pokerMouth.setLayoutParams(params);
                    }
                });

                increaseWidthAnimation = ValueAnimator.ofInt(0, fortyEightPx);
                increaseWidthAnimation.setDuration(1000);
                increaseWidthAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        params.width = (int) valueAnimator.getAnimatedValue();
                        pokerMouth.setLayoutParams(params);
                    }
                });

                loadQuizSet();
            }
        });

        // Clears the pending new-quiz notification, since the user is now on the quiz screen.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(Codes.NOTIFICATION_ID_NEW_TELE_QUIZ);

        Events.log(this, "open_tele_quiz");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) mediaPlayer.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mediaPlayer != null && mediaPlayer.isPlaying()) mediaPlayer.pause();
    }

    /**
     * Releases the player and drops the list reference; code that runs later and reads quizzesList
     * returns early first through isFinishing checks.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) mediaPlayer.release();
        quizzesList.clear();
        quizzesList = null;
    }

    /**
     * Wraps the base context with the language code from AppConfiguration, so strings and layouts
     * resolve in the configured language.
     */
    @Override
    protected void attachBaseContext(Context baseContext) {
        Locale locale = new Locale(AppConfiguration.getLanguageCode(baseContext));
        Context context = ContextWrapper.wrap(baseContext, locale);
        super.attachBaseContext(context);
    }

    /**
     * Back does not leave directly; a dialog asks to close, which logs the forced close, or to
     * continue, which only dismisses.
     */
    @Override
    public void onBackPressed() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_close_tele_quiz);
        dialog.findViewById(R.id.close_tele_quiz).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Events.log(QuizActivity.this, "force_close_tele_quiz");
                dialog.dismiss();
                finish();
            }
        });
        dialog.findViewById(R.id.continue_tele_quiz).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Plays steps - 1 winks while loading, then calls listener, which restarts animateTeddy; steps
     * = 2 gives one wink, and the callers' nextInt(4) + 2 gives 1 to 4. Once loading is over it
     * stops the loop instead and picks the next screen from quizIndex. With 3 quizzes, after the
     * third answer loadGame leaves quizIndex at 4, and 4 - 1 < 3 fails, so the set-finished screen
     * shows. An empty list gives quizIndex 1, and 0 < 0 fails the same way.
     */
    void winkEyesFor(final int steps, final AnimationListener listener) {
        // The chain runs through delayed callbacks, so it can land after finish(); this return
        // stops it there.
        if (isFinishing()) return;

        if (isLoading()) {
            final int nextSteps = steps - 1;
            if (nextSteps == 0) {
                if (listener != null) listener.onAnimationFinished();
                return;
            }
            final int delay = random.nextInt(1000);
            // Each wink keeps the eyes hidden for 2000 to 2999 ms, then shows them again 100 ms
            // later before the next step.
            setEyesVisibility(View.INVISIBLE, 2000 + delay, new AnimationListener() {
                @Override
                public void onAnimationFinished() {
                    setEyesVisibility(View.VISIBLE, 100, new AnimationListener() {
                        @Override
                        public void onAnimationFinished() {
                            winkEyesFor(nextSteps, listener);
                        }
                    });
                }
            });
        } else if (quizIndex - 1 < quizzesList.size()) {
            findViewById(R.id.loading_holder).setVisibility(View.INVISIBLE);
            startGame();
        } else {
            findViewById(R.id.loading_holder).setVisibility(View.INVISIBLE);
            showComeHereAgainLater();
        }
    }

    /**
     * Sleeps offset milliseconds on a new thread, then on the UI thread sets both eyes to
     * visibility and calls listener. An interrupted sleep just applies the change early.
     */
    void setEyesVisibility(final int visibility, final int offset, final AnimationListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(offset);
                } catch (InterruptedException ignore) {
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        eyeLeft.setVisibility(visibility);
                        eyeRight.setVisibility(visibility);
                        if (listener != null) listener.onAnimationFinished();
                    }
                });
            }
        }).start();
    }

    /**
     * Snaps both eyes to scale from, then animates them to scale to with the same delay, duration
     * and interpolator. Only the right eye carries the listener; both run the same timing, so its
     * end stands for both. Cancellation does not call listener.
     */
    void scaleEyes(float from, float to, int duration, int offset, TimeInterpolator interpolator, final AnimationListener listener) {

        eyeLeft.setScaleX(from);
        eyeLeft.setScaleY(from);

        eyeRight.setScaleX(from);
        eyeRight.setScaleY(from);

        ViewPropertyAnimator left = eyeLeft.animate().scaleX(to).scaleY(to).setDuration(duration)
                .setStartDelay(offset).setInterpolator(interpolator);
        ViewPropertyAnimator right = eyeRight.animate().scaleX(to).scaleY(to).setDuration(duration).
                setStartDelay(offset).setInterpolator(interpolator).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (listener != null) listener.onAnimationFinished();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        left.start();
        right.start();
    }

    /**
     * Snaps the teddy to scale from, then animates to scale to; listener runs on normal end only,
     * not on cancel.
     */
    void scaleTeddy(float from, float to, int duration, int offset, TimeInterpolator interpolator, final AnimationListener listener) {
        teddy.setScaleX(from);
        teddy.setScaleY(from);

        teddy.animate().scaleX(to).scaleY(to).setDuration(duration).setStartDelay(offset).setInterpolator(interpolator).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (listener != null) listener.onAnimationFinished();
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
     * Rotates the teddy between two absolute angles in degrees, keeping the animator in
     * rotateAnimation; listener runs on normal end only.
     */
    void rotateTeddy(float from, float to, int duration, int offset, TimeInterpolator timeInterpolator, final AnimationListener listener) {
        rotateAnimation = ObjectAnimator.ofFloat(teddy, "rotation", new float[]{from, to});
        rotateAnimation.setDuration(duration);
        rotateAnimation.setStartDelay(offset);
        rotateAnimation.setInterpolator(timeInterpolator);
        rotateAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (listener != null) listener.onAnimationFinished();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        rotateAnimation.start();
    }

    /**
     * Plays a jump as two view animations: up by height over duration / 3 after offset, then down
     * over duration / 3 * 2 with a bounce. With integer division, 3000 gives 1000 ms up and 2000
     * ms down. These transform only the drawing, so the layout position never moves, and listener
     * fires when the fall ends.
     */
    void jumpTeddy(final float height, final int duration, final int offset, final AnimationListener listener) {
        final TranslateAnimation translateDownAnimation = new TranslateAnimation(0, 0, -height, 0);
        translateDownAnimation.setDuration(duration / 3 * 2);
        translateDownAnimation.setInterpolator(new BounceInterpolator());
        translateDownAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (listener != null) listener.onAnimationFinished();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        TranslateAnimation translateUpAnimation = new TranslateAnimation(0, 0, 0, -height);
        translateUpAnimation.setDuration(duration / 3);
        translateUpAnimation.setStartOffset(offset);
        translateUpAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        translateUpAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                teddy.startAnimation(translateDownAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        teddy.startAnimation(translateUpAnimation);
    }


    /**
     * Picks one random move, chains its steps through listener callbacks, and ends every move with
     * winkEyesFor, whose listener calls animateTeddy again. The loop lasts while isLoading is
     * true, and stops at the first wink check after it turns false.
     */
    void animateTeddy() {
        int nextMove = random.nextInt(4) + 1;
        switch (nextMove) {
            case SCALE_TEDDY: {

                // Eyes grow after 1500 ms, then the mouth widens while the body grows. After that
                // the mouth shrinks, body and eyes return to scale 1, and the eye shrink's end
                // leads on to the winks.
                scaleEyes(1, 1.3f, 1500, 1500, new AnticipateInterpolator(), new AnimationListener() {
                    @Override
                    public void onAnimationFinished() {
                        increaseWidthAnimation.start();
                        scaleTeddy(1, 1.3f, 1000, 0, new AccelerateInterpolator(), new AnimationListener() {
                            @Override
                            public void onAnimationFinished() {
                                decreaseWidthAnimation.start();
                                scaleTeddy(1.3f, 1, 1500, 1700, new DecelerateInterpolator(), null);
                                scaleEyes(1.3f, 1f, 1500, 1000, new DecelerateInterpolator(), new AnimationListener() {
                                    @Override
                                    public void onAnimationFinished() {
                                        winkEyesFor(random.nextInt(4) + 2, new AnimationListener() {
                                            @Override
                                            public void onAnimationFinished() {
                                                animateTeddy();
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }
                });
            }
            break;

            case FLIP: {
                final int sign = random.nextBoolean() ? 1 : -1;
                // The end angle is k * sign * 360 + 180 with k from 2 to 4; k = 3 and sign = -1
                // give -900, three turns back plus a half, which leaves the teddy upside down.
                rotateTeddy(0, (random.nextInt(3) + 2) * sign * 360 + 180, 3000, 2000, new AnticipateInterpolator(), new AnimationListener() {
                    @Override
                    public void onAnimationFinished() {
                        increaseWidthAnimation.start();
                        scaleEyes(1, 2, 1000, 1500, new DecelerateInterpolator(), new AnimationListener() {
                            @Override
                            public void onAnimationFinished() {
                                final int sign = random.nextBoolean() ? 1 : -1;
                                // The teddy is upside down after the first spin, so starting from
                                // either +180 or -180 looks the same, and rotating to 0 turns it
                                // upright from that side.
                                rotateTeddy(sign * 180, 0, 1000, 1000, new AccelerateDecelerateInterpolator(), new AnimationListener() {
                                    @Override
                                    public void onAnimationFinished() {
                                        decreaseWidthAnimation.start();
                                        scaleEyes(2, 1, 1000, 200, new DecelerateInterpolator(), new AnimationListener() {
                                            @Override
                                            public void onAnimationFinished() {
                                                winkEyesFor(random.nextInt(4) + 2, new AnimationListener() {
                                                    @Override
                                                    public void onAnimationFinished() {
                                                        animateTeddy();
                                                    }
                                                });
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }
                });

            }
            break;

            case JUMP: {
                // Jump height is three times the 48 size; 3000 ms total with a 1000 ms start
                // delay.
                jumpTeddy(fortyEightPx * 3, 3000, 1000, new AnimationListener() {
                    @Override
                    public void onAnimationFinished() {
                        winkEyesFor(random.nextInt(4) + 2, new AnimationListener() {
                            @Override
                            public void onAnimationFinished() {
                                animateTeddy();
                            }
                        });
                    }
                });
            }
            break;

            case ROLL: {
                increaseWidthAnimation.start();
                scaleEyes(1, 2, 1000, 1500, new DecelerateInterpolator(), new AnimationListener() {
                    @Override
                    public void onAnimationFinished() {
                        final int sign = random.nextBoolean() ? 1 : -1;
                        // One full turn, left or right at random, between the eye grow and the eye
                        // shrink.
                        rotateTeddy(0, sign * 360, 1000, 2000, new AccelerateDecelerateInterpolator(), new AnimationListener() {
                            @Override
                            public void onAnimationFinished() {
                                scaleEyes(2, 1, 1000, 500, new DecelerateInterpolator(), new AnimationListener() {
                                    @Override
                                    public void onAnimationFinished() {
                                        decreaseWidthAnimation.start();
                                        winkEyesFor(random.nextInt(4) + 2, new AnimationListener() {
                                            @Override
                                            public void onAnimationFinished() {
                                                animateTeddy();
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }
                });
            }
            break;
            default:
                break;
        }
    }

    /**
     * Starts the teddy at once, then fetches today's quizzes on a worker thread. A null reply or a
     * null list shows a no-connection toast and closes the screen; otherwise loadGame shows the
     * first quiz.
     */
    void loadQuizSet() {
        setLoading(true);

        new Thread(new Runnable() {
            @Override
            public void run() {
                Data data = new Data(QuizActivity.this);
                data.requestCode = Codes.REQUEST_GET_TODAY_QUIZZES;
                final Data receivedData = TransportDriver.getData(data);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (receivedData == null || receivedData.quizzesList == null) {
                            Toaster.makeToast(QuizActivity.this, R.string.no_connection_please_try_again, Toaster.ORANGE_STATE, Toaster.LENGTH_LONG);
                            finish();
                        } else {
                            // The list from the reply replaces the field as is; quizIndex is not
                            // reset here, and this runs once per opening.
                            quizzesList = receivedData.quizzesList;
                            loadGame();
                        }
                    }
                });
            }
        }).start();
    }

    private boolean isLoading() {
        return isLoading;
    }

    /**
     * Setting true hides the quiz, shows the loading holder and starts a teddy loop. Setting false
     * only clears the flag; the running loop notices at its next winkEyesFor and then shows the
     * game.
     */
    private void setLoading(boolean isLoading) {
        this.isLoading = isLoading;
        if (isLoading) {
            gameHolder.setVisibility(View.INVISIBLE);
            findViewById(R.id.loading_holder).setVisibility(View.VISIBLE);
            animateTeddy();
        }
    }

    /**
     * Shows the quiz at quizIndex if one is left, then always advances quizIndex and ends loading.
     * Advancing past the end is how winkEyesFor later tells that the set is done.
     */
    void loadGame() {
        if (isFinishing()) return;

        if (quizIndex < quizzesList.size()) {
            currentQuizNumber.setText(Utilities.getNumber(quizIndex + 1));
            totalQuizCount.setText(Utilities.getNumber(quizzesList.size()));

            currentQuiz = quizzesList.get(quizIndex);

            question.setText(currentQuiz.question);

            // clearCheck runs before the old buttons are removed so no checked id lingers from the
            // previous quiz; each answer gets a new button, and the group assigns ids to buttons
            // that have none.
            radioGroup.clearCheck();
            radioGroup.removeAllViews();

            LinearLayout.LayoutParams layoutParams =
                    new RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            for (String answer : currentQuiz.answersList) {
                RadioButton radioButton = new RadioButton(this);
                radioButton.setText(answer);
                radioGroup.addView(radioButton, layoutParams);
            }
        }

        quizIndex++;
        setLoading(false);
    }

    /**
     * Shows the quiz and arms two ways to finish: the button, which needs a checked answer, and a
     * countdown thread that calls finishGame at zero. With no answer chosen at zero, the quiz
     * scores as wrong.
     */
    void startGame() {
        isFinished = false;
        gameHolder.setVisibility(View.VISIBLE);

        final Handler handler = new Handler(Looper.getMainLooper());

        finishQuizButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (radioGroup.getCheckedRadioButtonId() != -1) {
                    finishGame();
                } else {
                    Toaster.makeToast(QuizActivity.this, R.string.choose_one_option_first, Toaster.LENGTH_LONG);
                }
            }
        });

        // Counts the answer time down to zero, then finishes the quiz
        new Thread(new Runnable() {
            @Override
            public void run() {

                // The limit is 30 s plus 0 to 9 whole seconds, so between 30000 and 39000 ms.
                int bonusTime = random.nextInt(10) * 1000;
                Calendar time = Calendar.getInstance();
                // The Calendar is only a millisecond counter: set to the limit, then reduced by
                // one second each pass, so it hits exactly 0 since all values are whole seconds.
                time.setTimeInMillis(30000 + bonusTime);

                while (!isFinished && !isLoading()) {

                    final long remainingMillis = time.getTimeInMillis();
                    // With bonusTime 4000 the first pass has 34000 ms: 34 seconds, 0 minutes,
                    // fraction 34000 / 34000 = 1.0. The next pass has 33000 ms, a fraction of
                    // about 0.97.
                    final int seconds = (int) (remainingMillis / 1000) % 60;
                    final int minutes = (int) ((remainingMillis / (1000 * 60)) % 60);
                    final float remainingFraction = (float) remainingMillis / (bonusTime + 30000);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            String minute = Utilities.getNumber(minutes);
                            // Pads single digits with the formatted zero, so 5 seconds shows as
                            // two digits next to the minutes.
                            if (minute.length() != 2) {
                                minute = Utilities.getNumber(0) + minute;
                            }
                            String second = Utilities.getNumber(seconds);
                            if (second.length() != 2) {
                                second = Utilities.getNumber(0) + second;
                            }

                            remaining.setText(minute + " : " + second);

                            ViewGroup.LayoutParams params = progress.getLayoutParams();
                            // The fill width is the bar's inner width times the remaining
                            // fraction, shrinking to 0 at the end.
                            params.width = (int) ((progressBar.getWidth() - padding) * remainingFraction);
                            progress.setLayoutParams(params);
                        }
                    });

                    if (remainingMillis != 0) {
                        time.add(Calendar.SECOND, -1);
                        try {
                            Thread.sleep(1000);
                        } catch (Exception ignore) {

                        }
                    } else {
                        // At zero, finishGame is posted to the main thread and the loop exits;
                        // earlier passes exit instead when isFinished or isLoading turns true.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                finishGame();
                            }
                        });
                        break;
                    }
                }
            }
        }).start();
    }

    /**
     * Scores the checked answer, stops the countdown through isFinished, and removes the button
     * listener so a second tap cannot score twice. It then plays a points pop-up and opens the
     * correct-answer dialog when the pop-up ends.
     */
    void finishGame() {
        if (isFinishing()) return;

        isFinished = true;
        finishQuizButton.setOnClickListener(null);

        boolean answeredCorrect = false;
        int selectedID = radioGroup.getCheckedRadioButtonId();
        if (selectedID != -1) {
            RadioButton selectedAnswer = findViewById(selectedID);
            // Matches by answer text, so when two answers share a text the first index wins; an
            // unchecked group keeps answer at its false default.
            int answer = currentQuiz.answersList.indexOf("" + selectedAnswer.getText());
            if (answer == currentQuiz.answer)
                answeredCorrect = true;
        }

        // Correct gives 5 plus the streak bonus: starting at 0, three correct answers give 5, 7
        // and 9, then a wrong one gives 1 and resets the bonus.
        int gainedPoints = answeredCorrect ? 5 : 1;
        int statusColor;
        if (answeredCorrect) {
            statusColor = Color.parseColor("#3A8C50");
            gainedPoints += bonusPoint;
            bonusPoint += 2;
        } else {
            statusColor = Color.parseColor("#8c3a3b");
            bonusPoint = 0;
        }

        scoring.setText("+" + Utilities.getNumber(gainedPoints));

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_tele_quiz_correct_answer);
        dialog.setCancelable(false);

        dialog.findViewById(R.id.answer_status).setBackgroundColor(statusColor);
        ((TextView) dialog.findViewById(R.id.correct_answer)).setText(currentQuiz.answersList.get(currentQuiz.answer));
        ((TextView) dialog.findViewById(R.id.quiz_hint)).setText(currentQuiz.hint);

        // Starts the next load: logged-in users first report the answer through sendData, and
        // others go straight to loadGame. The radio group still holds the choice here, because
        // loadGame rebuilds it only afterwards.
        dialog.findViewById(R.id.load_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                setLoading(true);
                if (account.isUserLoggedIn()) {
                    sendData(1);
                } else {
                    loadGame();
                }
            }
        });

        // Scale runs 1500 ms and the fade 2000 ms, so the set ends, and the dialog opens, after
        // about 2000 ms.
        AnimationSet set = new AnimationSet(true);
        Animation scaleAnimation = new ScaleAnimation(0, 12, 0, 12, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(QUIZ_EXPLANATION_DURATION);
        Animation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setDuration(2000);
        set.addAnimation(scaleAnimation);
        set.addAnimation(alphaAnimation);
        set.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                scoringView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                scoringView.setVisibility(View.INVISIBLE);
                dialog.show();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        scoringView.startAnimation(set);
        // Counts the on-screen total from the old value to the new one over 1000 ms; the field is
        // updated right after, since the animator already holds both end values.
        ValueAnimator animator = ValueAnimator.ofInt(totalPoints, totalPoints + gainedPoints);
        animator.setDuration(1000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                totalPointsText.setText("+" + Utilities.getNumber((int) valueAnimator.getAnimatedValue()));
            }
        });
        animator.start();

        totalPoints += gainedPoints;

    }

    /**
     * Shows the set-finished panel with a day-night dial. Between 05:00 and 17:59 the dial turns
     * 360 degrees over 6000 ms; otherwise it turns 180 degrees over 3000 ms. Both start after 2000
     * ms and reveal the close button when they end.
     */
    void showComeHereAgainLater() {
        Events.log(this, "finish_tele_quiz_set");

        final View comeHereAgainLater = findViewById(R.id.come_here_again_later);
        if (comeHereAgainLater.getVisibility() != View.VISIBLE) {
            comeHereAgainLater.setVisibility(View.VISIBLE);
        }

        View dayNightChanger = findViewById(R.id.day_night_changer);
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);

        final int colorDay = Color.parseColor("#8ECED5");
        final int colorNight = Color.parseColor("#272727");

        final int steps = (hour < 18 && hour >= 5) ? 2 : 1;

        // For daytime the dial starts rotated half a turn with the day colour, so its full turn
        // passes through night and back to day.
        if (steps == 2) {
            dayNightChanger.setRotation(180);
            comeHereAgainLater.setBackgroundColor(colorDay);
        }
        ObjectAnimator animation = ObjectAnimator.ofFloat(dayNightChanger, "rotation", new float[]{dayNightChanger.getRotation(), dayNightChanger.getRotation() + steps * 180});
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setDuration(steps * 3000);
        animation.setStartDelay(2000);
        animation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                findViewById(R.id.close_tele_quiz_holder).setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                float fraction = animator.getAnimatedFraction();
                if (steps > 1) {
                    // For the two-step turn the colour goes from day towards night in the first
                    // half, then from night towards day. At fraction 0.5 both formulas give the
                    // same midpoint, so the colour moves without a jump.
                    if (fraction < 0.5) {
                        int color = (int) new ArgbEvaluator().evaluate(fraction, colorDay, colorNight);
                        comeHereAgainLater.setBackgroundColor(color);
                    } else {
                        int color = (int) new ArgbEvaluator().evaluate(fraction, colorNight, colorDay);
                        comeHereAgainLater.setBackgroundColor(color);
                    }
                } else {
                    // For the one-step turn the background fades from the night colour to the day
                    // colour over the whole turn.
                    int color = (int) new ArgbEvaluator().evaluate(fraction, colorNight, colorDay);
                    comeHereAgainLater.setBackgroundColor(color);
                }
            }
        });
        animation.start();
    }

    /**
     * Reports the chosen answer for the current quiz, then loads the next one. retry counts
     * attempts from 1, and each attempt waits 700 ms before it sends. A null reply starts another
     * attempt, until the screen is finishing.
     */
    void sendData(final int retry) {
        // Earlier calls and the chain started through onClick can arrive after finish(); this
        // stops further attempts then.
        if (isFinishing()) return;

        // From the third attempt on, the loading text tells the user a connection is being set up.
        if (retry > 2) {
            loadingStatus.setText(R.string.establishing_connections);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(700);
                } catch (Exception ignore) {
                }

                // Read before loadGame rebuilds the group; the checked view id is then turned into
                // the answer's index by text, and a timed-out quiz sends -1.
                int selectedID = radioGroup.getCheckedRadioButtonId();
                if (selectedID != -1) {
                    RadioButton selectedAnswer = findViewById(selectedID);
                    selectedID = currentQuiz.answersList.indexOf("" + selectedAnswer.getText());
                }

                // The request carries the stored credentials with a session-auth code and an
                // answer-quiz sub-code; only the quiz id and chosen index are sent for the quiz.
                Data data = Crypt.loadCredentials(QuizActivity.this);
                data.requestCode = Codes.REQUEST_AUTHENTICATE_SESSION;
                data.subRequestCode = Codes.REQUEST_ANSWER_QUIZ;
                data.quiz = new Quiz();
                data.quiz.id = currentQuiz.id;
                data.quiz.answer = selectedID;

                final Data receivedData = TransportDriver.getData(data);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (receivedData == null) {
                            sendData(retry + 1);
                        } else {
                            // Any non-null reply counts as success: the status text is reset and
                            // the next quiz loads.
                            loadingStatus.setText(R.string.preparing_tele_quiz);
                            loadGame();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Callback used to chain the teddy's animation steps; each helper calls it once, when its step
     * ends normally.
     */
    interface AnimationListener {
        void onAnimationFinished();
    }
}
