/*
 * Runs a four-page intro in a ViewPager whose background, status bar and navigation bar colors
 * blend from one page color to the next as the user swipes. Indicator dots mark the selected page,
 * and the login button closes the intro and opens LoginActivity with a fade. The base context is
 * wrapped with the stored language before creation, so the pages load resources in that language.
 */
package com.priviza.core.intro;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.priviza.R;
import com.priviza.core.accounting.LoginActivity;
import com.priviza.core.utilities.AppConfiguration;
import com.priviza.core.utilities.ContextWrapper;

import java.util.Locale;

public class IntroActivity extends AppCompatActivity {

    AppConfiguration appConfiguration;
    IntroStatePagerAdapter introStatePagerAdapter;
    ViewPager vpPager;
    ImageView Indicator1, Indicator2, Indicator3,Indicator4;
    /**
     * Five entries for four pages: the extra copy of the last color is what the final page uses,
     * so blending and the last-page case both stay inside the array.
     */
    private int[] colors = new int[]{
            Color.parseColor("#34a77d"),
            Color.parseColor("#39c2bf"),
            Color.parseColor("#ebd617"),
            Color.parseColor("#cb1b67"),
            Color.parseColor("#cb1b67")};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        AppConfiguration.setAppLocalization(this);
        AppConfiguration.setAppFont(this);
        appConfiguration = new AppConfiguration(this);

        vpPager = findViewById(R.id.viewPager);

        Indicator1 = findViewById(R.id.Indicator1);
        Indicator2 = findViewById(R.id.Indicator2);
        Indicator3 = findViewById(R.id.Indicator3);
        Indicator4 = findViewById(R.id.Indicator4);

        // Bottom padding of twice the navigation bar height keeps page content clear of the
        // navigation bar area.
        vpPager.setPadding(0,0,0, AppConfiguration.getNavigationBarHeight(this)*2);

        appConfiguration.setTranslucentStatusBarForKitKatDevices();
        appConfiguration.setTranslucentNavigationBarForKitKatDevices();
        // Both bars start with the first page's color before any scroll callback arrives.
        appConfiguration.changeStatusBarColor(colors[0]);
        appConfiguration.changeNavigationBarColor(colors[0]);
        introStatePagerAdapter = new IntroStatePagerAdapter(getSupportFragmentManager());
        vpPager.setAdapter(introStatePagerAdapter);

        vpPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Blend between the colors of the neighbouring pages while swiping
                if (position < (introStatePagerAdapter.getCount() - 1) && position < (colors.length - 1)) {
                    updateBackgroundColor((Integer) new ArgbEvaluator().evaluate(positionOffset, colors[position], colors[position + 1]));
                } else {
                    updateBackgroundColor(colors[colors.length - 1]);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // All dots are reset before one is filled so the previously selected dot is
                // cleared; a position above 3 would leave every dot empty.
                Indicator1.setImageResource(R.drawable.circle_white);
                Indicator2.setImageResource(R.drawable.circle_white);
                Indicator3.setImageResource(R.drawable.circle_white);
                Indicator4.setImageResource(R.drawable.circle_white);

                if (position == 0) Indicator1.setImageResource(R.drawable.circle_filled);
                if (position == 1) Indicator2.setImageResource(R.drawable.circle_filled);
                if (position == 2) Indicator3.setImageResource(R.drawable.circle_filled);
                if (position == 3) Indicator4.setImageResource(R.drawable.circle_filled);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        findViewById(R.id.LoginToPriviZa)
                .setOnClickListener(v -> {
                    // Finishing first keeps the intro out of the back stack, so pressing back from
                    // login does not return here.
                    finish();
                    startActivity(new Intent(IntroActivity.this,LoginActivity.class));
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                });
    }

    @Override
    protected void onDestroy() {
        introStatePagerAdapter = null;

        // Detaching the adapter drops the pager's reference to the fragment adapter before the
        // activity is destroyed.
        vpPager.setAdapter(null);

        super.onDestroy();
        System.gc();
    }

    @Override
    protected void attachBaseContext(Context newBase) {

        // The wrap must happen before super.attachBaseContext so that every resource this activity
        // loads uses the stored language code.
        Locale newLocale = new Locale(AppConfiguration.getLanguageCode(newBase));
        newBase = ContextWrapper.wrap(newBase,newLocale);

        super.attachBaseContext(newBase);
    }

    /**
     * Creates its four fragments once, with the adapter, and getItem hands back those same
     * instances by position.
     */
    public class IntroStatePagerAdapter extends FragmentStatePagerAdapter {
        public Intro1Fragment intro1Fragment = new Intro1Fragment();
        public Intro2Fragment intro2Fragment = new Intro2Fragment();
        public Intro3Fragment intro3Fragment = new Intro3Fragment();
        public Intro4Fragment intro4Fragment = new Intro4Fragment();

        public IntroStatePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return intro1Fragment;
                case 1:
                    return intro2Fragment;
                case 2:
                    return intro3Fragment;
                case 3:
                    return intro4Fragment;
                // Not reached by the pager, since getCount limits positions to 0 through 3.
                default:
                    return null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }
    }

    /**
     * Applies one color to the pager background and both system bars so they always match while
     * swiping.
     */
    void updateBackgroundColor(int color) {
        vpPager.setBackgroundColor(color);
        appConfiguration.changeStatusBarColor(color);
        appConfiguration.changeNavigationBarColor(color);
    }
}
