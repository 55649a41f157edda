/*
 * Turns a stored due date into the home screen's pregnancy progress: an animated countdown of days
 * left, a week number, a trimester label, a progress bar and a hand image scaled to the week. The
 * screen also shows one weekly content title and four daily article titles. onCreateView inflates
 * the layout, wires the click handlers and a month label that the arrows step through a month-name
 * array. It then posts refreshProgressBar, loadWeeklyContent and loadDailyContent to run after
 * layout. refreshProgressBar and loadWeeklyContent each work out the week themselves from the
 * "DueDate" preference, measured against today's midnight over a 294-day span. When fewer than
 * four articles are cached, a background thread fills the cache and reposts loadDailyContent on
 * the main thread.
 */
package com.priviza.pregnancy.myPlan;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.priviza.core.MainActivity;
import com.priviza.core.dataClasses.Data;
import com.priviza.core.utilities.AppConfiguration;
import com.priviza.core.utilities.ArticleCacheManager;
import com.priviza.core.utilities.CalendarTools;
import com.priviza.core.utilities.Utilities;
import com.priviza.pregnancy.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

public class HomeFragment extends Fragment {
    private View progress;
    private View progressBar;
    private TextView comingInDays;
    private TextView currentWeek;
    private TextView trimester;
    private TextView weeklyContentTitle;
    private ImageView currentHand;
    private ImageView baseHand;
    private View mainView;
    /**
     * Reassigned by every construction, so getInstance returns the most recently constructed
     * fragment, or null if none has been built yet.
     */
    private static Fragment instance;
    private boolean uiHidden = true;
    private ScrollView scrollView;
    private int gameHeight = 10;
    private String languageCode;

    public HomeFragment() {
        instance = this;
    }

    public static Fragment getInstance(){
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false; the view is kept in mainView because loadDailyContent
        // looks up its daily title views there later.
        mainView = inflater.inflate(R.layout.fragment_home, container, false);

        // Hides the activity's static floating button whenever the view is created;
        // onHiddenChanged does the same when the fragment is shown again.
        MainActivity.fab.hide();

        // An "FA" code switches three things below: the month label uses the Iranian month, the
        // arrow directions are reversed, and the trimester words are joined in the other order.
        languageCode = AppConfiguration.getLanguageCode(getContext());

        baseHand = mainView.findViewById(R.id.base_hand);
        currentHand = mainView.findViewById(R.id.current_hand);
        weeklyContentTitle = mainView.findViewById(R.id.content_weekly_title);
        progressBar = mainView.findViewById(R.id.progress_bar);
        progress = mainView.findViewById(R.id.progress);
        comingInDays = mainView.findViewById(R.id.coming_in_days);
        currentWeek = mainView.findViewById(R.id.current_week);
        trimester = mainView.findViewById(R.id.trimester);

        // Posted to the view, so these run once it is attached and laid out: the hand's width is
        // read from the base hand's.
        mainView.post(() -> {
            refreshProgressBar();
            // The three loaders are independent, and loadDailyContent may reschedule itself later
            // through a background fetch.
            loadWeeklyContent();
            loadDailyContent();
        });

        // Both the "show all" link and the weekly card open the same weekly contents screen.
        mainView.findViewById(R.id.show_all_weekly).setOnClickListener((View view) -> {
            startActivity(new Intent(getContext(), WeeklyContentsActivity.class));
        });

        mainView.findViewById(R.id.show_content_weekly).setOnClickListener((View view) -> {
            startActivity(new Intent(getContext(), WeeklyContentsActivity.class));
        });

        // Switches the main activity to its "healthy_life" page, the same target the four daily
        // cards use.
        mainView.findViewById(R.id.show_all_daily).setOnClickListener((View view) -> {
            ((MainActivity)getActivity()).onPageSelected("healthy_life");
        });

        mainView.findViewById(R.id.button_baby_hand).setOnClickListener((View view) -> {
            // A new dialog is built on each tap, and its OK button dismisses it.
            Dialog myDialog = new Dialog(getContext());
            myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            myDialog.setContentView(R.layout.dialog_message);
            TextView message = myDialog.findViewById(R.id.message);
            message.setText(getString(R.string.baby_hand_description));
            myDialog.findViewById(R.id.button_ok).setOnClickListener((View view1) -> {
                myDialog.dismiss();
            });
            myDialog.show();
        });

        // One array feeds the label in both languages, indexed by a 1-based month minus one. The
        // arrows later recover the position by matching the label's text against the items.
        final ArrayAdapter<CharSequence> monthAdapter = ArrayAdapter.createFromResource(getContext(),
                R.array.persian_months, android.R.layout.simple_spinner_item);
        Calendar calendar = Calendar. getInstance() ;
        calendar.setTimeInMillis(System.currentTimeMillis());
        int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is zero-based, so adding 1 gives 1 to 12, and currentMonth - 1 below
        // indexes the adapter again.
        int currentMonth = calendar.get(Calendar.MONTH)+1;
        int currentYear = calendar.get(Calendar.YEAR);
        CalendarTools persianCalendar =new CalendarTools();
        // Converts today's Gregorian date; of the three results, only persianMonth is used for the
        // label.
        persianCalendar.setGregorianDate(currentYear, currentMonth, currentDay);
        int persianDay = persianCalendar.getIranianDay();
        int persianMonth =persianCalendar.getIranianMonth();
        int persianYear = persianCalendar.getIranianYear();

        TextView calendarMonth = mainView.findViewById(R.id.calendar_month);
        if( "FA".equals( languageCode ) )
            calendarMonth.setText( monthAdapter.getItem( persianMonth - 1 ));
        else
            calendarMonth.setText( monthAdapter.getItem( currentMonth - 1 ));

        // Finds the shown month's index by comparing text; with no match the index stays 0. For
        // "FA" the left arrow advances, otherwise it steps back. With 12 items, stepping back from
        // 0 gives -1, which wraps to 11.
        mainView.findViewById(R.id.calendar_left).setOnClickListener((View view) -> {
            CharSequence currentCalendarMonth = calendarMonth.getText();
            int currentCalendarMonthIndex = 0;
            for (int x = 0; x < monthAdapter.getCount(); x++) {
                if (currentCalendarMonth.equals(monthAdapter.getItem(x))) {
                    currentCalendarMonthIndex = x;
                    break;
                }
            }
            if( "FA".equals( languageCode ) )
                currentCalendarMonthIndex++;
            else
                currentCalendarMonthIndex--;

            if (currentCalendarMonthIndex < 0)
                currentCalendarMonthIndex = monthAdapter.getCount() - 1;
            // Stepping forward from the last index, for example 11 to 12 with 12 items, wraps to
            // 0.
            if (currentCalendarMonthIndex >= monthAdapter.getCount())
                currentCalendarMonthIndex = 0;
            calendarMonth.setText(monthAdapter.getItem(currentCalendarMonthIndex));
        });

        // Mirrors the left arrow: for "FA" it steps back, otherwise it advances, with the same
        // wrap at both ends.
        mainView.findViewById(R.id.calendar_right).setOnClickListener((View view) -> {
            CharSequence currentCalendarMonth = calendarMonth.getText();
            int currentCalendarMonthIndex = 0;
            for (int x = 0; x < monthAdapter.getCount(); x++) {
                if (currentCalendarMonth.equals(monthAdapter.getItem(x))) {
                    currentCalendarMonthIndex = x;
                    break;
                }
            }
            if( "FA".equals( languageCode ) )
                currentCalendarMonthIndex--;
            else
                currentCalendarMonthIndex++;

            if (currentCalendarMonthIndex < 0)
                currentCalendarMonthIndex = monthAdapter.getCount() - 1;
            if (currentCalendarMonthIndex >= monthAdapter.getCount())
                currentCalendarMonthIndex = 0;
            calendarMonth.setText(monthAdapter.getItem(currentCalendarMonthIndex));
        });

        mainView.findViewById(R.id.add_new_reminder).setOnClickListener((View view) -> {
            // The reminder button only shows a "coming soon" dialog and adds nothing.
            Dialog myDialog = new Dialog(getActivity());
            myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            myDialog.setContentView(R.layout.dialog_coming_soon);
            myDialog.findViewById(R.id.button_ok).setOnClickListener((View view1) -> {
                myDialog.dismiss();
            });
            myDialog.show();
        });

        return mainView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Showing a hidden fragment does not rerun onCreateView, so the floating button is hidden
        // here as well.
        if(!hidden){
            MainActivity.fab.hide();
        }
    }

    /**
     * Picks one title from the weekly JSON section for the current week and shows it in
     * weeklyContentTitle.
     */
    void loadWeeklyContent() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getContext() );
        // With no stored due date the default 0 makes millis negative, so daysPast becomes 0, then
        // 294, which means week 42.
        long mDueDate =  prefs.getLong("DueDate", 0L);

        Calendar cal = Calendar.getInstance();
        // Today's time is cleared to midnight so the difference counts whole days from the start
        // of today.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long millis = mDueDate - cal.getTimeInMillis();
        // Integer division truncates, so a due date 100.5 days away counts as 100 days.
        int daysPast = (int)(millis / (24 * 60 * 60 * 1000));
        if( daysPast < 0 )
            daysPast = 0;
        // Up to here daysPast holds the days remaining; this converts it to days elapsed out of
        // 294. For example, 200 remaining gives 94 elapsed.
        daysPast = 294 - daysPast;
        if( daysPast > 294 )
            daysPast = 294;

        int currentWeek;
        // A partly started week counts as the next week: 94 days gives 94 / 7 + 1 = 14, while 98
        // days gives exactly 14. Day 0 gives week 0, which is then raised to 1.
        if((daysPast % 7) > 0) {
            currentWeek = daysPast / 7 + 1;
        }
        else
            currentWeek = daysPast / 7;
        if(daysPast == 0)
            currentWeek++;
        if(currentWeek > 42)
            currentWeek = 42;

        // Reads the whole raw resource into memory in 1 KB chunks before parsing it.
        InputStream is = getResources().openRawResource(R.raw.document);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte [] buffer = new byte[1024];
        int len;

        try {
            while( (len = is.read( buffer )) != -1 )
                bos.write( buffer, 0, len );

            bos.close();
            is.close();
        } catch (IOException e) {
        }

        Random rand = new Random();
        // ByteArrayOutputStream.toString decodes the bytes with the platform's default charset.
        String jsonString = bos.toString();
        // The document is expected to hold one object per week under keys such as "week14".
        JSONObject week = JSON.parseObject( jsonString ).getJSONObject( "week"+currentWeek );
        // Walks the week's keys except "intro" in the key set's iteration order, showing each in
        // turn and stopping after each with a 50% chance. So the first entry stays with
        // probability 1/2, the second with 1/4, and the last entry keeps whatever chance remains.
        for( String str : week.keySet() ){
            if( "intro".equals( str) )
                continue;
            weeklyContentTitle.setText( week.getString( str ));
            if(rand.nextBoolean())
                break;
        }
    }

    void loadDailyContent(){
        Context context = getContext();
        // The context can be null when a reposted retry runs after the fragment has detached; in
        // that case nothing is done.
        if(context != null) {
            Data data = new Data(context);
            // Asks the cache for the range starting at 0 with a limit of 4, which is the first
            // four articles.
            data.startWith = 0;
            data.limitBy = 4;
            ArticleCacheManager articleCacheManager = new ArticleCacheManager(context);
            List<Data> items = articleCacheManager.getCachedArticlesWithinRange(data);
            // The titles are filled only when exactly four articles come back; any other count
            // triggers a fetch.
            if(items.size() == 4) {
                ((TextView)mainView.findViewById(R.id.content_daily_title_1)).setText(items.get(0).articleTitle);
                ((TextView)mainView.findViewById(R.id.content_daily_title_2)).setText(items.get(1).articleTitle);
                ((TextView)mainView.findViewById(R.id.content_daily_title_3)).setText(items.get(2).articleTitle);
                ((TextView)mainView.findViewById(R.id.content_daily_title_4)).setText(items.get(3).articleTitle);
                mainView.findViewById(R.id.content_daily_1).setOnClickListener((View view) -> {
                    ((MainActivity)getActivity()).onPageSelected("healthy_life");
                });
                mainView.findViewById(R.id.content_daily_2).setOnClickListener((View view) -> {
                    ((MainActivity)getActivity()).onPageSelected("healthy_life");
                });
                mainView.findViewById(R.id.content_daily_3).setOnClickListener((View view) -> {
                    ((MainActivity)getActivity()).onPageSelected("healthy_life");
                });
                mainView.findViewById(R.id.content_daily_4).setOnClickListener((View view) -> {
                    ((MainActivity)getActivity()).onPageSelected("healthy_life");
                });
            } else{
                Thread thread = new Thread(() -> {
                    // Runs the cache fill off the main thread. On success it reposts to the main
                    // looper and calls loadDailyContent again, so a retry that still finds fewer
                    // than four starts another fetch. On failure nothing is shown.
                    if(articleCacheManager.cacheArticlesWithinRange(data, true)){
                        new Handler(Looper.getMainLooper()).post(() -> {
                            loadDailyContent();
                        });
                    }
                });thread.start();
            }
        }
    }

    void refreshProgressBar(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( getContext() );
        long mDueDate =  prefs.getLong("DueDate", 0L);

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long millis = mDueDate - cal.getTimeInMillis();
        // Truncated whole days until the due date; a past or missing date is clamped to 0 below.
        int daysRemaining = (int)(millis / (24 * 60 * 60 * 1000));
        if( daysRemaining < 0 )
            daysRemaining = 0;
        // 294 days = 42 weeks
        int daysPast = 294 - daysRemaining;
        if( daysPast > 294 )
            daysPast = 294;
        // Same week rule as loadWeeklyContent: partial weeks round up, day 0 counts as week 1, and
        // the cap is 42.
        int currentWeek;
        if((daysPast % 7) > 0) {
            currentWeek = daysPast / 7 + 1;
        }
        else
            currentWeek = daysPast / 7;
        if(daysPast == 0)
            currentWeek++;
        if(currentWeek > 42)
            currentWeek = 42;

        // Share of the 294 days elapsed; for example, 94 days gives about 0.32.
        float elapsedFraction = ((float)daysPast / (float)294);
        int margin = Utilities.GetPx(getContext(), 4);
        ViewGroup.LayoutParams params = progress.getLayoutParams();
        // Grows the bar from 0 to the elapsed share after a 500 ms delay, over 1 s. Each frame
        // multiplies the value by the track width minus the margin. With a 500 px track and a 12
        // px margin, 0.32 gives about 156 px.
        ValueAnimator widthAnimator = ValueAnimator.ofFloat(0f, elapsedFraction);
        widthAnimator.setStartDelay(500);
        widthAnimator.setDuration(1000);
        widthAnimator.addUpdateListener(animation -> {
            float width = (float) animation.getAnimatedValue() * (progressBar.getWidth() - margin);
            params.width = (int) width;
            progress.setLayoutParams(params);
        });
        widthAnimator.start();
        // Counts down from 294 to the days remaining over 1.5 s.
        ValueAnimator comingInDaysAnimator = ValueAnimator.ofInt(294, daysRemaining);
        comingInDaysAnimator.setDuration(1500);
        comingInDaysAnimator.addUpdateListener(animation -> {
            String dayText = Utilities.getNumber((int) animation.getAnimatedValue());
            comingInDays.setText(dayText);
        });
        comingInDaysAnimator.start();
        ValueAnimator currentWeekAnimator = ValueAnimator.ofInt(0, currentWeek);
        currentWeekAnimator.setDuration(1500);
        currentWeekAnimator.addUpdateListener(animation -> {
            String weekText = Utilities.getNumber((int) animation.getAnimatedValue());
            // this.currentWeek is the TextView field, because the local int currentWeek hides it
            // inside this method.
            this.currentWeek.setText(weekText);
        });
        currentWeekAnimator.start();

        // Week 14 or less than 14 is first, weeks 14 to 27 are second, and week 28 onward is
        // third.
        int trimesterStr = R.string.third;
        // Week 28 or later stays third; otherwise it becomes second and then first if below 14.
        // For example, week 14 is not below 14, so it is second, and week 13 is first.
        boolean isThirdTrimester = currentWeek >= 28;
        if(!isThirdTrimester)
            trimesterStr = R.string.second;
        boolean isFirstTrimester = currentWeek < 14;
        if(isFirstTrimester)
            trimesterStr = R.string.first;

        if( "FA".equals( languageCode ) )
            trimester.setText( getString(R.string.trimester) + " " + getString(trimesterStr) );
        else
            trimester.setText( getString(trimesterStr) + " " + getString(R.string.trimester) );
        ViewGroup.LayoutParams handParams = currentHand.getLayoutParams();
        // The base hand's width is read when this runs; the result is scaled by the week's ratio
        // and becomes the current hand's width.
        int baseWidth = baseHand.getWidth();
        handParams.width = (int)(baseWidth * getHandRatio(currentWeek));
        currentHand.setLayoutParams(handParams);
    }

    /**
     * Weeks 0 to 7 give 0, and weeks 8 to 40 rise through the table up to 0.99. Any other week,
     * such as 41 or 42, keeps the starting value of 1, which is the full base width. With a 300 px
     * base, week 20 gives 135 px.
     */
    private float getHandRatio(int week){
       float ratio = 1f;
        switch (week){
            case 0:ratio = 0f;break;
            case 1:ratio = 0f;break;
            case 2:ratio = 0f;break;
            case 3:ratio = 0f;break;
            case 4:ratio = 0f;break;
            case 5:ratio = 0f;break;
            case 6:ratio = 0f;break;
            case 7:ratio = 0f;break;
            case 8:ratio = 0.03f;break;
            case 9:ratio = 0.04f;break;
            case 10:ratio = 0.06f;break;
            case 11:ratio = 0.07f;break;
            case 12:ratio = 0.1f;break;
            case 13:ratio = 0.14f;break;
            case 14:ratio = 0.16f;break;
            case 15:ratio = 0.19f;break;
            case 16:ratio = 0.22f;break;
            case 17:ratio = 0.25f;break;
            case 18:ratio = 0.27f;break;
            case 19:ratio = 0.29f;break;
            case 20:ratio = 0.45f;break;
            case 21:ratio = 0.52f;break;
            case 22:ratio = 0.54f;break;
            case 23:ratio = 0.56f;break;
            case 24:ratio = 0.58f;break;
            case 25:ratio = 0.67f;break;
            case 26:ratio = 0.69f;break;
            case 27:ratio = 0.71f;break;
            case 28:ratio = 0.73f;break;
            case 29:ratio = 0.75f;break;
            case 30:ratio = 0.77f;break;
            case 31:ratio = 0.8f;break;
            case 32:ratio = 0.82f;break;
            case 33:ratio = 0.85f;break;
            case 34:ratio = 0.87f;break;
            case 35:ratio = 0.9f;break;
            case 36:ratio = 0.92f;break;
            case 37:ratio = 0.94f;break;
            case 38:ratio = 0.97f;break;
            case 39:ratio = 0.98f;break;
            case 40:ratio = 0.99f;break;
        }
        return ratio;
    }
}
