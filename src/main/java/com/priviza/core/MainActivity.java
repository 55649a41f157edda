/*
 * Hosts the app's main screen: a toolbar, a bottom navigation bar and a side drawer whose entries
 * all lead to onPageSelected. That method swaps fragments inside one holder, tags each by its page
 * name, and records the visible page in the static currentFragmentName. Each page switch also
 * restyles the chrome through setNavigationBarIconColors, animating status-bar color, top padding
 * and toolbar opacity from values kept in fields. Side work runs on plain threads, each posting
 * its UI changes back with runOnUiThread: marking cached articles read, refreshing the account,
 * checking for updates and redeeming gift codes. Point-balance changes arrive through
 * AccountManager listeners and animate the counter in the toolbar menu.
 */
package com.priviza.core;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.internal.NavigationMenuView;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priviza.R;
import com.priviza.beauty.AboutUsFragment;
import com.priviza.beauty.ContactUsFragment;
import com.priviza.beauty.dashboard.PatientDashboard;
import com.priviza.core.accounting.LoginActivity;
import com.priviza.core.beautyTalks.BeautyTalksHolderFragment;
import com.priviza.core.dataClasses.Data;
import com.priviza.core.healthyLife.HealthyLifeFragment;
import com.priviza.core.map.MapsFragment;
import com.priviza.core.premiumConsulting.ConsultingHolderFragment;
import com.priviza.core.services.AlarmManagerReceiver;
import com.priviza.core.services.firebase.CloudMessagingService;
import com.priviza.core.utilities.AccountManager;
import com.priviza.core.utilities.AppConfiguration;
import com.priviza.core.utilities.AppTools;
import com.priviza.core.utilities.ArticleCacheManager;
import com.priviza.core.utilities.BarNotification;
import com.priviza.core.utilities.ContextWrapper;
import com.priviza.core.utilities.Crypt;
import com.priviza.core.utilities.Events;
import com.priviza.core.utilities.LanguageUtils;
import com.priviza.core.utilities.RippleBackground;
import com.priviza.core.utilities.Toaster;
import com.priviza.core.utilities.TransportDriver;
import com.priviza.core.utilities.Utilities;
import com.priviza.pregnancy.myPlan.HomeFragment;

import java.util.Locale;

/**
 * Implements View.OnTouchListener for ripple feedback on drawer items, the cloud-messaging
 * callback for bar notifications, and AccountManager's points listener. The points listener is
 * added in onCreate and removed in onDestroy; the bar-notification listener is set in onResume.
 */
public class MainActivity extends AppCompatActivity implements View.OnTouchListener, CloudMessagingService.BarNotificationInterface, AccountManager.OnPointsChangeListener {

    /**
     * Static so other code can reach the shared button. It starts hidden in onCreate, and its
     * click is routed to whichever fragment getFragment returns.
     */
    public static FloatingActionButton fab;
    /**
     * Tag of the fragment now shown, equal to the page string passed to onPageSelected; empty
     * means none. Because it is static it is reset in onCreate and onDestroy, otherwise a new
     * activity would see the old page and onPageSelected would skip loading it.
     */
    private static String currentFragmentName = "";
    /**
     * True while the two eye views are scaled up. It lets setNavigationBarIconColors run the grow
     * animation only when entering consultation, and the shrink only when leaving it, instead of
     * on every switch.
     */
    private static boolean eyeBoomed;
    private DrawerLayout drawer;
    private ActionBarDrawerToggle toggle;
    private Toolbar toolbar;
    private SharedPreferences preferences;
    /**
     * Bottom bar icons and labels, set to gray and then tinted by setNavigationBarIconColors; any
     * may be null if the layout lacks it, so each pair is guarded by its icon's null check.
     */
    private ImageView healthyLifeIcon, mapIcon, beautyTalkIcon, profileIcon, pregnancyTimelineIcon;
    private TextView healthyLifeText, mapText, beautyTalkText, profileText, pregnancyTimelineText;
    /**
     * Current toolbar background alpha, 0 to 255 as Drawable.setAlpha takes it; the animators
     * start from it and write each frame back to it.
     */
    private int toolbarAlpha = 1;
    /**
     * Fully transparent color, used for the three pages whose content runs under the status bar.
     */
    private int statusBarColorTransparent = Color.parseColor("#00000000");
    private int statusBarColorPrimary;
    /**
     * Last color painted on statusBarView; status-bar animations start from it so a new switch
     * continues from the visible color.
     */
    private int statusBarColor = statusBarColorTransparent;
    /**
     * Top padding currently applied to mainUI, animated between 0 and actionBarPadding.
     */
    private int screenPadding = 0;
    /**
     * Padding that places content just below an opaque toolbar; computed in onCreate.
     */
    private int actionBarPadding = 0;
    /**
     * statusBarView and navigationBarView are spacers sized to the system bars, and mainUI is the
     * content holder whose top padding is animated. The two spacers are assigned only on KitKat or
     * later.
     */
    private View statusBarView, navigationBarView, mainUI;

    /**
     * Coin counter view from the options menu. It stays null until onCreateOptionsMenu runs, so
     * onPointsChange ignores changes that arrive before that.
     */
    private TextView points;
    private AccountManager accountManager;

    /**
     * Static so any screen can show the benefits dialog; the login button dismisses it before
     * starting LoginActivity with the given context.
     */
    public static void openLoginDialog(Context context) {

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_login_benefits);

        dialog.findViewById(R.id.login_button).setOnClickListener((View v) -> {
            dialog.dismiss();
            context.startActivity(new Intent(context, LoginActivity.class));
        });

        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Passes true here and in onResume and false in onPause, so BarNotification is told
        // whether this activity is in front.
        BarNotification.updateAppStatus(true);

        // Cleared before setupNavigationDrawer selects the home page. A leftover value equal to
        // the home page would make onPageSelected skip the fragment transaction and leave the
        // holder empty.
        currentFragmentName = "";

        mainUI = findViewById(R.id.content_holder);
        statusBarColorPrimary = ContextCompat.getColor(this, R.color.colorPrimaryDark);

        //Counting app launches; the rating dialog shows on the fourth one
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Runs in onCreate, so recreations such as a configuration change also increment the
        // count.
        preferences.edit().putLong("LaunchCount", preferences.getLong("LaunchCount", 0) + 1).apply();

        accountManager = new AccountManager(this);

        // Tests equality rather than at-least, so the dialog appears only when the count is
        // exactly 4 and not on later launches.
        if (preferences.getLong("LaunchCount", 0) == 4) {
            showVoteDecisionDialog();
        }

        //toolbar init
        toolbar = findViewById(R.id.toolbar);
        int statusBarHeight = AppConfiguration.getStatusBarHeight(this);
        int actionBarHeight = AppConfiguration.getActionBarSize(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // From KitKat up the layout extends under the status bar, so content must clear both
            // bars; for example, a status bar of 24 and an action bar of 56 give a padding of 80.
            actionBarPadding = statusBarHeight + actionBarHeight;
        } else
            actionBarPadding = actionBarHeight;
        // Exactly KitKat gets translucent status and navigation bars so the window draws behind
        // them; the spacer views sized below then fill those areas.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            Window w = getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
            w.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            w.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS); //for status bar
            w.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lollipop and later only need no-limits layout; the status area's color comes from
            // statusBarView, painted in setNavigationBarIconColors.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            statusBarView = findViewById(R.id.status_bar);
            navigationBarView = findViewById(R.id.ui_holder);
            // Deferred with post so it runs on a later UI-thread pass after the views are
            // attached. Both spacers are sized to their system bars; the navigation spacer gets
            // the primary dark color here, and the status spacer is painted per page.
            toolbar.post(() -> {
                //resizing statusBarView
                LinearLayout.LayoutParams statusBarParams = (LinearLayout.LayoutParams) statusBarView.getLayoutParams();
                statusBarParams.height = Utilities.getStatusBarHeight(MainActivity.this);
                statusBarView.setLayoutParams(statusBarParams);
                //resizing navigationBarView
                LinearLayout.LayoutParams navigationBarParams = (LinearLayout.LayoutParams) navigationBarView.getLayoutParams();
                navigationBarParams.height = Utilities.getNavigationBarHeight(MainActivity.this, 1);
                navigationBarView.setLayoutParams(navigationBarParams);
                //changing navigationBar color
                navigationBarView.setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.colorPrimaryDark));
            });
        }
        //setting alpha
        toolbar.getBackground().setAlpha(0);
        //setting elevation
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar.setElevation(0);
        }
        setSupportActionBar(toolbar);

        fab = findViewById(R.id.Fab);
        fab.hide();
        // A fragment matching none of the three types makes the click do nothing. getFragment
        // returns null before any page is shown, and instanceof is false for null.
        fab.setOnClickListener((View view) -> {
            Fragment fragment = getFragment();
            if (fragment instanceof BeautyTalksHolderFragment)
                ((BeautyTalksHolderFragment) fragment).openDialog();
            if (fragment instanceof PatientDashboard)
                ((PatientDashboard) fragment).saveProfile();
            if(fragment instanceof MapsFragment)
                ((MapsFragment) fragment).findLocation();
        });
        // drawer must be assigned before setupNavigationDrawer, because that method ends in
        // onPageSelected, which closes the drawer.
        drawer = findViewById(R.id.drawer_layout);
        toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        AppConfiguration.setToolbarFont(this, toolbar);
        // setupNavigationBar runs first so the icon fields exist when the initial onPageSelected
        // colors them.
        setupNavigationBar();
        setupNavigationDrawer();
        // The new-articles notification opens the healthy-life page (forwarded by SplashScreenActivity).
        if (getIntent().getBooleanExtra("ArticleNotificationIntent", false))
            onPageSelected("healthy_life");
        // Runs on its own thread; if an update is found, a notification and a dialog appear later.
        checkForSoftwareUpdates();

        // Paired with removeOnPointsChangeListener in onDestroy.
        AccountManager.addOnPointsChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BarNotification.updateAppStatus(true);

        // An interrupted sleep is swallowed, so the work then just starts sooner than two seconds.
        // The closing broadcast is explicit, addressed only to AlarmManagerReceiver.
        new Thread(() -> {
            //mark all cached articles as read and clear their notifications
            try {
                Thread.sleep(2000);
            } catch (Exception w) {
            }

            ArticleCacheManager cacheManager = new ArticleCacheManager(this);
            cacheManager.setAllArticlesRead();

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(Codes.NOTIFICATION_ID_NEW_ARTICLE);
            notificationManager.cancel(Codes.NOTIFICATION_ID_NEW_TELE_QUIZ);
            sendBroadcast(new Intent(this, AlarmManagerReceiver.class));
        }).start();


        // Refreshes only for a logged-in user, on a separate thread so the UI thread is not held.
        new Thread(() -> {
            if (accountManager.isUserLoggedIn())
                accountManager.refreshAccountInfo();
        }).start();

        // Shows the notifications BarNotification has cached, then registers this activity so
        // later ones arrive through onBarNotificationReceived.
        BarNotification.notifyCachedNotifications(this);

        CloudMessagingService.setBarNotificationListener(this);

        // Plays a grow-then-shrink pulse on the eye views on every resume. After one second the
        // outer eye scales to 3x, starting 800 ms later with overshoot, and the inner eye to 4x,
        // both held by fillAfter. Three seconds later both return to 1x. Animations are built on
        // this thread but started on the UI thread, and eyeBoomed is left unchanged.
        new Thread(() -> {
            try {
                Thread.sleep(1000);
            } catch (Exception w) {
            }

            Animation animation1 = new ScaleAnimation(1f, 3f, 1f, 3f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
            animation1.setDuration(1000);
            animation1.setStartOffset(800);
            animation1.setInterpolator(new OvershootInterpolator());
            animation1.setFillAfter(true);
            Animation animation2 = new ScaleAnimation(1f, 4f, 1f, 4f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
            animation2.setDuration(1000);
            animation2.setFillAfter(true);

            runOnUiThread(() -> {
                findViewById(R.id.outer_eye).startAnimation(animation1);
                findViewById(R.id.inner_eye).startAnimation(animation2);
            });

            try {
                Thread.sleep(3000);
            } catch (Exception w) {
            }

            // The reverse scales start from 3x and 4x to match the sizes that fillAfter left in
            // place above.
            Animation animation3 = new ScaleAnimation(3f, 1f, 3f, 1f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
            animation3.setDuration(1000);
            animation3.setInterpolator(new OvershootInterpolator());
            animation3.setStartOffset(300);
            animation3.setFillAfter(true);
            Animation animation4 = new ScaleAnimation(4f, 1f, 4f, 1f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
            animation4.setDuration(1000);
            animation4.setInterpolator(new OvershootInterpolator());
            animation4.setFillAfter(true);

            runOnUiThread(() -> {
                findViewById(R.id.outer_eye).startAnimation(animation3);
                findViewById(R.id.inner_eye).startAnimation(animation4);
            });
        }).start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        BarNotification.updateAppStatus(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared so a later MainActivity does not inherit this page name through the static
        // field.
        currentFragmentName = "";
        // Detaches the drawer toggle added in onCreate.
        drawer.removeDrawerListener(toggle);

        AccountManager.removeOnPointsChangeListener(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Falls back to the default code when none is stored; resources then resolve against the
        // locale-wrapped context, so strings follow the chosen language.
        String languageCode = AppConfiguration.getLanguageCode(newBase);
        if (languageCode == null)
            languageCode = AppConfiguration.getDefaultLanguageCode();

        Locale newLocale = new Locale(languageCode);
        Context context = ContextWrapper.wrap(newBase, newLocale);
        super.attachBaseContext(context);
    }

    @Override
    public void onBarNotificationReceived() {
        // Called by CloudMessagingService once this activity is registered in onResume; it flushes
        // the cached notifications again.
        BarNotification.notifyCachedNotifications(this);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. Otherwise the home page exits through default back
        // handling, each listed page returns to the home page, and any other or empty page name
        // also falls through to default back.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // Only requests garbage collection; it does not change the page.
            cleanUpMemoryResources();
            String homePage = getHomePage();
            if (homePage.equals(currentFragmentName))
                super.onBackPressed();
            else if ("healthy_life".equals(currentFragmentName))
                onPageSelected(homePage);
            else if ("talking_rooms".equals(currentFragmentName))
                onPageSelected(homePage);
            else if ("consultation".equals(currentFragmentName))
                onPageSelected(homePage);
            else if ("health_locator".equals(currentFragmentName))
                onPageSelected(homePage);
            else if ("my_profile".equals(currentFragmentName))
                onPageSelected(homePage);
            else if ("settings".equals(currentFragmentName))
                onPageSelected(homePage);
            else if ("contact_us".equals(currentFragmentName))
                onPageSelected(homePage);
            else if ("about_us".equals(currentFragmentName))
                onPageSelected(homePage);
            else
                super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The coin item's action view is replaced with a custom layout, and its count view is kept
        // in points for onPointsChange. The initial text is the stored balance formatted by
        // LanguageUtils.
        getMenuInflater().inflate(R.menu.main, menu);
        MenuItem menuItem = menu.findItem(R.id.action_add_coin);
        MenuItemCompat.setActionView(menuItem, R.layout.action_bar_add_coin_icon);
        points = MenuItemCompat.getActionView(menuItem).findViewById(R.id.coins_count);
        points.setText(LanguageUtils.getNumber(accountManager.getPoints()));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only settings is handled here, switching pages as the drawer entry does; all other items
        // go to the superclass.
        int id = item.getItemId();
        boolean result;
        if (id == R.id.action_settings) {
            onPageSelected("settings");
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Returns false so the event is not consumed, letting the item's click listener still fire
        // after the ripple.
        RippleBackground.onTouch(this, (FrameLayout) view, motionEvent);
        return false;
    }

    @Override
    public void onPointsChange(int from, int to) {
        // Counts from the old to the new balance over two seconds; for example, 10 to 30 shows
        // intermediate integers on each frame. Overlapping changes start separate animators that
        // write the same view.
        if (points != null) {
            ValueAnimator animator = ValueAnimator.ofInt(from, to);
            animator.setDuration(2000);
            animator.addUpdateListener((ValueAnimator valueAnimator) -> {
                points.setText(LanguageUtils.getNumber((int) valueAnimator.getAnimatedValue()));
            });
            animator.start();
        }
    }

    public Fragment getFragment() {
        // Works because onPageSelected adds every fragment with its page name as tag. It returns
        // null while currentFragmentName is empty or no such fragment is present.
        return getSupportFragmentManager().findFragmentByTag(currentFragmentName);
    }

    /**
     * Wires the bottom bar buttons to onPageSelected. Each view is null-checked, so a layout
     * missing a button simply lacks that entry. The consultation button has no icon or label
     * field, so it is never tinted.
     */
    private void setupNavigationBar() {
        healthyLifeIcon = findViewById(R.id.home_icon);
        healthyLifeText = findViewById(R.id.home_text);
        View HomeButton = findViewById(R.id.HomeHolder);
        if (HomeButton != null)
            HomeButton.setOnClickListener((View view) -> onPageSelected("healthy_life"));

        beautyTalkIcon = findViewById(R.id.consult_icon);
        beautyTalkText = findViewById(R.id.consult_text);
        View ConsultButton = findViewById(R.id.ConsultsHolder);
        if (ConsultButton != null)
            ConsultButton.setOnClickListener((View view) -> onPageSelected("talking_rooms"));

        View PremiumConsultationButton = findViewById(R.id.PremiumConsultation);
        if (PremiumConsultationButton != null)
            PremiumConsultationButton.setOnClickListener((View view) -> onPageSelected("consultation"));

        mapIcon = findViewById(R.id.map_icon);
        mapText = findViewById(R.id.map_text);
        View MapButton = findViewById(R.id.MapHolder);
        if (MapButton != null)
            MapButton.setOnClickListener((View view) -> onPageSelected("health_locator"));

        profileIcon = findViewById(R.id.profile_icon);
        profileText = findViewById(R.id.profile_text);
        View ProfileHolder = findViewById(R.id.ProfileHolder);
        if (ProfileHolder != null)
            ProfileHolder.setOnClickListener((View view) -> onPageSelected("my_profile"));

        pregnancyTimelineIcon = findViewById(R.id.pregnancy_timeline_icon);
        pregnancyTimelineText = findViewById(R.id.pregnancy_timeline_text);
        View PregnancyTimelineHolder = findViewById(R.id.pregnancy_timeline);
        if (PregnancyTimelineHolder != null)
            PregnancyTimelineHolder.setOnClickListener((View view) -> onPageSelected("pregnancy_timeline"));

    }

    /**
     * Restyles the chrome for the page being shown. Every icon and label is first set to gray,
     * then the bars are configured by page type, and finally the chosen page's icon is tinted and
     * the eye views adjusted. It relies on statusBarView being set, which happens only on KitKat
     * or later, matching the guards below.
     */
    private void setNavigationBarIconColors(String action) {

        //Reset all icon colors to gray then colorize the icon which is selected
        int color = Color.parseColor("#FF6A6A6A");

        if (healthyLifeIcon != null) {
            healthyLifeIcon.setColorFilter(color);
            healthyLifeText.setTextColor(color);
        }

        if (beautyTalkIcon != null) {
            beautyTalkIcon.setColorFilter(color);
            beautyTalkText.setTextColor(color);
        }
        if (mapIcon != null) {
            mapIcon.setColorFilter(color);
            mapText.setTextColor(color);
        }
        if (profileIcon != null) {
            profileIcon.setColorFilter(color);
            profileText.setTextColor(color);
        }

        if (pregnancyTimelineIcon != null) {
            pregnancyTimelineIcon.setColorFilter(color);
            pregnancyTimelineText.setTextColor(color);
        }

        // These three pages draw under a transparent status bar. Padding animates to 0 and toolbar
        // alpha to 0, status icons turn dark on M and later, and elevation is removed so no shadow
        // shows.
        if (action.equals("pregnancy_timeline") || action.equals("health_locator") || action.equals("healthy_life")) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // ofArgb interpolates each color channel. Starting from the stored statusBarColor
                // lets a switch made mid-animation continue from the visible color.
                ValueAnimator animatorStatusBarColor = ValueAnimator.ofArgb(statusBarColor, statusBarColorTransparent);
                animatorStatusBarColor.setInterpolator(new DecelerateInterpolator());
                animatorStatusBarColor.addUpdateListener(animation -> {
                    statusBarColor = (int) animation.getAnimatedValue();
                    statusBarView.setBackgroundColor(statusBarColor);
                });
                animatorStatusBarColor.setDuration(500);
                animatorStatusBarColor.start();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                statusBarColor = statusBarColorTransparent;
                statusBarView.setBackgroundColor(statusBarColor);
            }

            // Each animator writes its field on every frame, so the next transition starts from
            // the current value rather than the previous target.
            ValueAnimator animatorUiPadding = ValueAnimator.ofInt(screenPadding, 0);
            animatorUiPadding.setInterpolator(new DecelerateInterpolator());
            animatorUiPadding.addUpdateListener(animation -> {
                screenPadding = (int) animation.getAnimatedValue();
                mainUI.setPadding(0, screenPadding, 0, 0);
            });
            animatorUiPadding.setDuration(500);
            animatorUiPadding.start();

            ValueAnimator animatorToolbarAlpha = ValueAnimator.ofInt(toolbarAlpha, 0);
            animatorToolbarAlpha.setInterpolator(new DecelerateInterpolator());
            animatorToolbarAlpha.addUpdateListener(animation -> {
                toolbarAlpha = (int) animation.getAnimatedValue();
                toolbar.getBackground().setAlpha(toolbarAlpha);
            });
            animatorToolbarAlpha.setDuration(500);
            animatorToolbarAlpha.start();


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                toolbar.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                toolbar.setElevation(0);
        } else {

            // All other pages get an opaque primary-colored status bar, actionBarPadding as top
            // padding, a toolbar animated to alpha 255, light status icons cleared, and an
            // elevation of 4.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ValueAnimator animatorStatusBarColor = ValueAnimator.ofArgb(statusBarColor, statusBarColorPrimary);
                animatorStatusBarColor.setInterpolator(new DecelerateInterpolator());
                animatorStatusBarColor.addUpdateListener(animation -> {
                    statusBarColor = (int) animation.getAnimatedValue();
                    statusBarView.setBackgroundColor(statusBarColor);
                });
                animatorStatusBarColor.setDuration(500);
                animatorStatusBarColor.start();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                statusBarColor = statusBarColorPrimary;
                statusBarView.setBackgroundColor(statusBarColor);
            }

            ValueAnimator animatorUiPadding = ValueAnimator.ofInt(screenPadding, actionBarPadding);
            animatorUiPadding.setInterpolator(new DecelerateInterpolator());
            animatorUiPadding.addUpdateListener(animation -> {
                screenPadding = (int) animation.getAnimatedValue();
                mainUI.setPadding(0, screenPadding, 0, 0);
            });
            animatorUiPadding.setDuration(500);
            animatorUiPadding.start();

            ValueAnimator animatorToolbarAlpha = ValueAnimator.ofInt(toolbarAlpha, 255);
            animatorToolbarAlpha.setInterpolator(new DecelerateInterpolator());
            animatorToolbarAlpha.addUpdateListener(animation -> {
                toolbarAlpha = (int) animation.getAnimatedValue();
                toolbar.getBackground().setAlpha(toolbarAlpha);
            });
            animatorToolbarAlpha.setDuration(500);
            animatorToolbarAlpha.start();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int flags = toolbar.getSystemUiVisibility();
                // Clears only the light-status flag, keeping any other system UI flags already set
                // on the toolbar.
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                toolbar.setSystemUiVisibility(flags);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                toolbar.setElevation(4);
        }

        if (action.equals("healthy_life") && healthyLifeIcon != null) {
            healthyLifeIcon.setColorFilter(Color.parseColor("#FF4DA162"));
            healthyLifeText.setTextColor(Color.parseColor("#FF4DA162"));
        }
        if (action.equals("talking_rooms") && beautyTalkIcon != null) {
            beautyTalkIcon.setColorFilter(Color.parseColor("#FF4D8FA1"));
            beautyTalkText.setTextColor(Color.parseColor("#FF4D8FA1"));
        }
        // Entering consultation grows the eye views once, and the eyeBoomed guard stops a repeat
        // while they are already enlarged. Any other page shrinks them only if they were enlarged.
        if (action.equals("consultation")) {

            Animation animation1 = new ScaleAnimation(1f, 3f, 1f, 3f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
            animation1.setDuration(1000);
            animation1.setStartOffset(800);
            animation1.setInterpolator(new OvershootInterpolator());
            animation1.setFillAfter(true);
            Animation animation2 = new ScaleAnimation(1f, 4f, 1f, 4f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
            animation2.setDuration(1000);
            animation2.setFillAfter(true);

            if (!eyeBoomed) {
                findViewById(R.id.outer_eye).startAnimation(animation1);
                findViewById(R.id.inner_eye).startAnimation(animation2);
                eyeBoomed = true;
            }
        } else {
            // The shrink animations start from 3x and 4x, the scales the grow step leaves behind
            // through fillAfter.
            Animation animation1 = new ScaleAnimation(3f, 1f, 3f, 1f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
            animation1.setDuration(1000);
            animation1.setInterpolator(new OvershootInterpolator());
            animation1.setStartOffset(300);
            animation1.setFillAfter(true);
            Animation animation2 = new ScaleAnimation(4f, 1f, 4f, 1f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
            animation2.setDuration(1000);
            animation2.setInterpolator(new OvershootInterpolator());
            animation2.setFillAfter(true);

            if (eyeBoomed) {
                findViewById(R.id.outer_eye).startAnimation(animation1);
                findViewById(R.id.inner_eye).startAnimation(animation2);
                eyeBoomed = false;
            }
        }
        if (action.equals("health_locator") && mapIcon != null) {
            mapIcon.setColorFilter(Color.parseColor("#de9400"));
            mapText.setTextColor(Color.parseColor("#de9400"));
        }
        if (action.equals("my_profile") && profileIcon != null) {
            profileIcon.setColorFilter(Color.parseColor("#a14d76"));
            profileText.setTextColor(Color.parseColor("#a14d76"));
        }
        if (action.equals("pregnancy_timeline") && pregnancyTimelineIcon != null) {
            pregnancyTimelineIcon.setColorFilter(Color.parseColor("#FF4DA162"));
            pregnancyTimelineText.setTextColor(Color.parseColor("#FF4DA162"));
        }
    }

    /**
     * Builds the drawer header and entries. The header shows the stored first and last name when a
     * first name exists, and the logo opens about_us. Each entry routes to onPageSelected and uses
     * this activity as its touch listener for the ripple. The method ends by selecting the home
     * page, which is the step that shows the first fragment.
     */
    private void setupNavigationDrawer() {
        NavigationView navigationView = findViewById(R.id.nav_view);
        // The NavigationView's first child is cast to NavigationMenuView so its scrollbar can be
        // hidden; the cast requires that child to be of that type.
        NavigationMenuView navigationMenuView = (NavigationMenuView) navigationView.getChildAt(0);
        navigationMenuView.setVerticalScrollBarEnabled(false);
        View drawer = navigationView.inflateHeaderView(R.layout.navigation_drawer);
        drawer.setOverScrollMode(View.OVER_SCROLL_ALWAYS);

        String firstName = preferences.getString("FirstName", "");
        String lastName = preferences.getString("LastName", "");
        // With an empty first name the header keeps its layout text, so a stored last name alone
        // is not shown.
        if (!firstName.equals("")) {
            TextView profileName = drawer.findViewById(R.id.HeaderTitle);
            profileName.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
            profileName.setText(firstName + " " + lastName);
        }

        drawer.findViewById(R.id.Logo).setOnClickListener((View v) -> onPageSelected("about_us"));

        FrameLayout Home = drawer.findViewById(R.id.Home);
        FrameLayout MyProfile = drawer.findViewById(R.id.MyProfile);
        FrameLayout PremiumConsultation = drawer.findViewById(R.id.PremiumConsultation);
        FrameLayout BeautyTalks = drawer.findViewById(R.id.BeautyTalks);
        FrameLayout Map = drawer.findViewById(R.id.Map);
        FrameLayout VoucherCard = drawer.findViewById(R.id.redeem_code);
        FrameLayout SettingsButton = drawer.findViewById(R.id.Settings);
        FrameLayout ContactUs = drawer.findViewById(R.id.ContactUs);
        FrameLayout AboutUs = drawer.findViewById(R.id.AboutUs);


        if (Home != null) {
            Home.setOnClickListener((View view) -> onPageSelected("healthy_life"));
            Home.setOnTouchListener(this);
        }

        if (BeautyTalks != null) {
            BeautyTalks.setOnClickListener((View view) -> onPageSelected("talking_rooms"));
            BeautyTalks.setOnTouchListener(this);
        }

        if (PremiumConsultation != null) {
            PremiumConsultation.setOnClickListener((View view) -> onPageSelected("consultation"));
            PremiumConsultation.setOnTouchListener(this);
        }

        if (Map != null) {
            Map.setOnClickListener((View view) -> onPageSelected("health_locator"));
            Map.setOnTouchListener(this);
        }

        if (MyProfile != null) {
            MyProfile.setOnClickListener((View view) -> onPageSelected("my_profile"));
            MyProfile.setOnTouchListener(this);
        }

        if (VoucherCard != null) {
            // gift_card is not a fragment page; onPageSelected turns it into the redeem dialog or
            // the login dialog.
            VoucherCard.setOnClickListener((View view) -> onPageSelected("gift_card"));
            VoucherCard.setOnTouchListener(this);
        }

        if (SettingsButton != null) {
            SettingsButton.setOnClickListener((View view) -> onPageSelected("settings"));
            SettingsButton.setOnTouchListener(this);
        }

        if (ContactUs != null) {
            ContactUs.setOnClickListener((View view) -> onPageSelected("contact_us"));
            ContactUs.setOnTouchListener(this);
        }

        if (AboutUs != null) {
            AboutUs.setOnClickListener((View view) -> onPageSelected("about_us"));
            AboutUs.setOnTouchListener(this);
        }

        onPageSelected(getHomePage());
    }


    /**
     * Each test compares two string constants, so the result is fixed: only the third test is
     * true, and the method returns pregnancy_timeline.
     */
    private String getHomePage() {
        return "consultation".equals("pregnancy") ? "consultation" :
                "magazine".equals("pregnancy") ? "healthy_life" :
                        "pregnancy".equals("pregnancy") ? "pregnancy_timeline" :
                                "healthy_life";
    }

    /**
     * Central page switch used by the bottom bar, drawer, menu and back handling. gift_card and a
     * logged-out my_profile only open a dialog and close the drawer, leaving the current page. Any
     * other page that differs from currentFragmentName hides the current fragment and takes the
     * target's existing or a new instance. That instance is shown if its tag is already in the
     * manager, otherwise added under the page name. Selecting the page already shown does nothing.
     */
    public void onPageSelected(final String fragmentPage) {

        // Every call is logged, including ignored repeats; for example, settings logs
        // menu_settings.
        Events.log(this, "menu_" + fragmentPage, null);
        if (fragmentPage.equals("gift_card")) {
            if (AccountManager.getInstance(this).isUserLoggedIn()) {
                showRedeemCodeDialog();
            } else
                openLoginDialog(this);
            drawer.closeDrawer(GravityCompat.START);
        } else if ("my_profile".equals(fragmentPage) && !AccountManager.getInstance(this).isUserLoggedIn()) {
            openLoginDialog(this);
            drawer.closeDrawer(GravityCompat.START);
        } else if (!currentFragmentName.equals(fragmentPage)) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            cleanUpMemoryResources();

            // Chrome restyling starts before the transaction is committed and animates
            // independently of it.
            setNavigationBarIconColors(fragmentPage);

            ActionBar actionBar = this.getSupportActionBar();
            // Default title; the cases below overwrite it, while about_us keeps the app name.
            if (actionBar != null)
                actionBar.setTitle(R.string.app_name);

            Fragment nextFragment = null;

            // Looked up before currentFragmentName changes, so this is the outgoing fragment.
            Fragment MyFragment = fragmentManager.findFragmentByTag(currentFragmentName);
            if (MyFragment != null)
                transaction.hide(MyFragment);

            // Updated before the switch, so getFragment and back handling see the new page from
            // here on.
            currentFragmentName = fragmentPage;
            switch (fragmentPage) {
                case "about_us":
                    // Each page reuses the instance its fragment class returns from getInstance,
                    // and constructs a new one only when that is null.
                    nextFragment = AboutUsFragment.getInstance();
                    if (nextFragment == null)
                        nextFragment = new AboutUsFragment();
                    break;
                case "healthy_life":
                    if (actionBar != null)
                        actionBar.setTitle(R.string.healthy_life);
                    nextFragment = HealthyLifeFragment.getInstance();
                    if (nextFragment == null)
                        nextFragment = new HealthyLifeFragment();
                    break;
                case "pregnancy_timeline":
                    if (actionBar != null)
                        actionBar.setTitle(R.string.home);
                    nextFragment = HomeFragment.getInstance();
                    if (nextFragment == null)
                        nextFragment = new HomeFragment();
                    break;
                case "talking_rooms":
                    if (actionBar != null)
                        actionBar.setTitle(R.string.talking_rooms);
                    nextFragment = BeautyTalksHolderFragment.getInstance();
                    if (nextFragment == null)
                        nextFragment = new BeautyTalksHolderFragment();
                    break;
                case "consultation":
                    if (actionBar != null)
                        actionBar.setTitle(R.string.premium_consulting);
                    nextFragment = ConsultingHolderFragment.getInstance();
                    if (nextFragment == null)
                        nextFragment = new ConsultingHolderFragment();
                    break;
                case "health_locator":
                    if (actionBar != null)
                        actionBar.setTitle(R.string.HealthLocator);
                    nextFragment = MapsFragment.getInstance();
                    if (nextFragment == null)
                        nextFragment = new MapsFragment();
                    break;
                case "my_profile":
                    if (actionBar != null)
                        actionBar.setTitle(R.string.my_profile);
                    nextFragment = PatientDashboard.getInstance();
                    if (nextFragment == null)
                        nextFragment = new PatientDashboard();
                    break;
                case "settings":
                    if (actionBar != null)
                        actionBar.setTitle(R.string.settings);
                    nextFragment = SettingsFragment.getInstance();
                    if (nextFragment == null)
                        nextFragment = new SettingsFragment();
                    break;
                case "contact_us":
                    if (actionBar != null)
                        actionBar.setTitle(R.string.contact_us);
                    nextFragment = ContactUsFragment.getInstance();
                    if (nextFragment == null)
                        nextFragment = new ContactUsFragment();
                    break;

            }

            drawer.closeDrawer(GravityCompat.START);
            // A page name matching no case leaves nextFragment null, and then nothing is shown,
            // added or committed.
            if (nextFragment != null) {
                // Checked by tag so a fragment added earlier is shown again rather than added
                // twice under the same tag.
                if (fragmentManager.findFragmentByTag(fragmentPage) != null)
                    transaction.show(nextFragment);
                else {
                    transaction.add(R.id.fragment_holder, nextFragment, fragmentPage);
                }
                // Uses commit(), which throws if the activity has already saved its state, so this
                // must run while the activity is active.
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
                transaction.commit();
                System.gc();
            }
        }
    }

    /**
     * Only requests a garbage collection, which the runtime may ignore.
     */
    public void cleanUpMemoryResources() {
        System.gc();
    }

    /**
     * Called from onCreate on the fourth launch. The heart button dismisses the dialog and goes to
     * voteOnMarket; the other button only dismisses.
     */
    void showVoteDecisionDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_rate_us);

        dialog.findViewById(R.id.HEART).setOnClickListener((View view) -> {
            dialog.dismiss();
            voteOnMarket();
        });

        dialog.findViewById(R.id.DISLIKE).setOnClickListener((View view) -> dialog.dismiss());
        dialog.show();
    }

    void voteOnMarket() {
        // Opens the store page only when that store app package is installed; both toasts are
        // requested either way.
        if (AppTools.checkAppInstallation(this, "com.farsitel.bazaar"))
            startActivity(new Intent(Intent.ACTION_EDIT,
                    Uri.parse("bazaar://details?id=com.priviza.pregnancy")));
        Toaster.makeToast(this, R.string.help_us_improve_our_app, Toaster.LENGTH_LONG);
        Toaster.makeToast(this, R.string.thank_you, Toaster.LENGTH_LONG);
    }

    /**
     * Waits a second on a background thread, asks the server for update info through
     * TransportDriver, then handles the reply on the UI thread. A null reply does nothing. When
     * the reported appVersion exceeds 26, it posts a high-priority notification and a dialog.
     */
    void checkForSoftwareUpdates() {
        new Thread(() -> {
            try {
                Thread.sleep(1000);
            } catch (Exception w) {
            }

            Data requestData = new Data(this);
            requestData.requestCode = Codes.REQUEST_GET_UPDATES_INFO;
            Data responseData = TransportDriver.getData(requestData);

            runOnUiThread(() -> {
                if (responseData != null) {
                    if (responseData.appVersion > 26) {
                        //push new notification for user to update his app
                        Intent intent = new Intent();
                        // The same intent serves the notification and the dialog's update button:
                        // the store app's details link when the store is installed, otherwise a
                        // web page.
                        if (AppTools.checkAppInstallation(MainActivity.this, "com.farsitel.bazaar")) {
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("bazaar://details?id=com.priviza.pregnancy"));
                        } else {
                            String url = "http://vendor.example/apps";
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                        }


                        PendingIntent pendingIntent = PendingIntent.getActivity(MainActivity.this, 0, intent,
                                PendingIntent.FLAG_UPDATE_CURRENT);
                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(MainActivity.this)
                                .setSmallIcon(R.drawable.priviza_beauty_notification_icon)
                                .setContentTitle(getString(R.string.priviza_update_released))
                                .setContentText(getString(R.string.touch_here_to_update_app))
                                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                                .setContentIntent(pendingIntent).setLights(Color.YELLOW, 100, 1000)
                                .setVibrate(new long[]{0, 200, 200, 200, 200}).setPriority(Notification.PRIORITY_HIGH)
                                .setAutoCancel(true);

                        NotificationManager notificationManager =
                                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                        // Posted under a fixed id, so a repeated check replaces the earlier update
                        // notification instead of adding another.
                        notificationManager.notify(Codes.NOTIFICATION_ID_NEW_UPDATE, mBuilder.build());

                        //pop up a dialog showing the recent changes
                        final Dialog dialog = new Dialog(MainActivity.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.dialog_whats_new);
                        // Not cancelable, so back and outside touches are ignored and only the two
                        // buttons close it.
                        dialog.setCancelable(false);

                        // The recent-changes text goes into the view with id wallet_currency in
                        // the dialog_whats_new layout.
                        TextView recentChanges = dialog.findViewById(R.id.wallet_currency);
                        recentChanges.setText(responseData.recentChanges);

                        dialog.findViewById(R.id.cancel).setOnClickListener((View v) -> dialog.dismiss());
                        // Update removes the notification, finishes this activity and then opens
                        // the store or web page; Cancel leaves the notification in place.
                        dialog.findViewById(R.id.update).setOnClickListener((View v) -> {
                            dialog.dismiss();
                            notificationManager.cancel(Codes.NOTIFICATION_ID_NEW_UPDATE);
                            finish();
                            startActivity(intent);
                        });

                        dialog.show();
                    }
                }
            });
        }).start();
    }

    /**
     * Dialog for redeeming a gift code, reached only when the user is logged in. It turns the
     * terms phrase inside the disclaimer into a link. On submit it swaps the input layer for a
     * loading layer while the request runs on its own thread.
     */
    void showRedeemCodeDialog() {

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_redeem_code);
        final EditText redeemCodeInput = dialog.findViewById(R.id.code_input);
        String termsOfUse = getString(R.string.terms_of_use);
        String termsAndConditions = getString(R.string.terms_and_conditions);
        SpannableString ss = new SpannableString(termsOfUse);

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                String url = "http://vendor.example/terms-and-conditions";
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);

                Bundle b = new Bundle();
                b.putString("url", url);
                b.putString("from", "RedeemCodeDialog");
                Events.log(MainActivity.this, "open_website", b);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
            }
        };
        ss.setSpan(clickableSpan, termsOfUse.indexOf(termsAndConditions), termsOfUse.indexOf(termsAndConditions) + termsAndConditions.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView disclaimer = dialog.findViewById(R.id.disclaimer);
        disclaimer.setText(ss);
        // LinkMovementMethod makes the ClickableSpan respond to taps, and the black highlight
        // color is its pressed feedback.
        disclaimer.setMovementMethod(LinkMovementMethod.getInstance());
        disclaimer.setHighlightColor(Color.BLACK);

        dialog.findViewById(R.id.redeem_code_button).setOnClickListener((View v) -> {
            // A code needs at least four characters; shorter input only shows a toast and sends
            // nothing.
            if (redeemCodeInput.getText().length() > 3) {
                dialog.findViewById(R.id.input_layer).setVisibility(View.INVISIBLE);
                dialog.findViewById(R.id.loading_layer).setVisibility(View.VISIBLE);
                // The request is built from stored credentials, then marked as session
                // authentication with redeem as its sub-request, carrying the typed code.
                Data requestData = Crypt.loadCredentials(this);
                requestData.requestCode = Codes.REQUEST_AUTHENTICATE_SESSION;
                requestData.subRequestCode = Codes.REQUEST_REDEEM_CODE;
                requestData.giftCode = redeemCodeInput.getText().toString();

                new Thread(() -> {
                    Data responseData = TransportDriver.getData(requestData);
                    // Loading is hidden first. OK reveals the done layer, and used or invalid
                    // codes restore the input with a toast. An expired credential closes the
                    // dialog and clears all data through Crypt. A null reply is treated as no
                    // connection and also restores the input.
                    runOnUiThread(() -> {
                        dialog.findViewById(R.id.loading_layer).setVisibility(View.INVISIBLE);
                        if (responseData != null) {

                            if (responseData.responseCode == Codes.RESPONSE_OK) {
                                dialog.findViewById(R.id.done_layer).setVisibility(View.VISIBLE);
                            }

                            if (responseData.responseCode == Codes.RESPONSE_CODE_USED_BEFORE) {      //Code has been used before
                                dialog.findViewById(R.id.input_layer).setVisibility(View.VISIBLE);
                                Toaster.makeToast(MainActivity.this, getString(R.string.this_code_is_used_before),
                                        Toaster.ORANGE_STATE, Toaster.LENGTH_LONG);
                            }

                            if (responseData.responseCode == Codes.RESPONSE_NOK) {        //Invalid giftCode
                                dialog.findViewById(R.id.input_layer).setVisibility(View.VISIBLE);
                                Toaster.makeToast(MainActivity.this, getString(R.string.this_code_is_invalid),
                                        Toaster.ORANGE_STATE, Toaster.LENGTH_LONG);
                            }

                            if (responseData.responseCode == Codes.RESPONSE_CREDENTIAL_EXPIRED) {
                                dialog.dismiss();
                                Crypt.clearAllDataAndRestartApp(MainActivity.this);
                            }

                        } else {
                            dialog.findViewById(R.id.input_layer).setVisibility(View.VISIBLE);
                            Toaster.makeToast(MainActivity.this, getString(R.string.no_connection_please_try_again),
                                    Toaster.ORANGE_STATE, Toaster.LENGTH_LONG);
                        }
                    });

                }).start();
            } else
                Toaster.makeToast(MainActivity.this, getString(R.string.please_wite_your_code_completely),
                        Toaster.ORANGE_STATE, Toaster.LENGTH_LONG);
        });

        // ok_button only closes the dialog.
        dialog.findViewById(R.id.ok_button).setOnClickListener((View view) -> dialog.dismiss());

        dialog.show();
    }
}
