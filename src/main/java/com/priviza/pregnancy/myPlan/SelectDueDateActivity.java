/*
 * Lets the user pick a date from day, month and year spinners, in the Persian calendar when the
 * language code is FA and in the Gregorian calendar otherwise, and stores that date plus 294 days
 * as DueDate in the default shared preferences. onCreate fills the spinners and preselects today,
 * offering only the current and previous year. Every selection change goes through onItemSelected,
 * which resizes the day list for the chosen month and year via fillDaysAdapter. saveDate turns the
 * choice into a Gregorian midnight through CalendarTools and refuses future dates; after saving,
 * it finishes and opens SplashScreenActivity, and the skip button does the same with today's date.
 */
package com.priviza.pregnancy.myPlan;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.priviza.core.SplashScreenActivity;
import com.priviza.core.utilities.AppConfiguration;
import com.priviza.core.utilities.CalendarTools;
import com.priviza.core.utilities.ContextWrapper;
import com.priviza.core.utilities.Toaster;
import com.priviza.core.utilities.Utilities;
import com.priviza.pregnancy.R;

import java.util.Calendar;
import java.util.Locale;

public class SelectDueDateActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    /**
     * Read once in onCreate; every FA check uses it, so the calendar type stays fixed for the life
     * of the activity.
     */
    private String languageCode;
    private Spinner daySpinner, monthSpinner, yearSpinner;
    private ArrayAdapter<String> daysAdapter, monthsAdapter, yearsAdapter;
    /**
     * gregorianCalendar holds the current time; persianCalendar is one CalendarTools instance,
     * reused by saveDate for conversion and by onItemSelected for leap-year checks.
     */
    private Calendar gregorianCalendar;
    private CalendarTools persianCalendar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_due_date);

        languageCode = AppConfiguration.getLanguageCode(this);

        daySpinner = findViewById(R.id.daySpinner);
        monthSpinner = findViewById(R.id.monthSpinner);
        yearSpinner = findViewById(R.id.yearSpinner);
        // All three spinners share this listener, so changing the year also recomputes the day
        // count for leap years.
        daySpinner.setOnItemSelectedListener(this);
        monthSpinner.setOnItemSelectedListener(this);
        yearSpinner.setOnItemSelectedListener(this);

        daysAdapter = new ArrayAdapter<String>(this,  android.R.layout.simple_spinner_item);
        daysAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        monthsAdapter = new ArrayAdapter<String>(this,  android.R.layout.simple_spinner_item);
        monthsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        yearsAdapter = new ArrayAdapter<String>(this,  android.R.layout.simple_spinner_item);
        yearsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        gregorianCalendar = Calendar.getInstance();
        gregorianCalendar.setTimeInMillis(System.currentTimeMillis());
        int gregorianDay = gregorianCalendar.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is zero-based, so one is added to get the 1 to 12 range passed to
        // CalendarTools.
        int gregorianMonth = gregorianCalendar.get(Calendar.MONTH) + 1;
        int gregorianYear = gregorianCalendar.get(Calendar.YEAR);

        persianCalendar = new CalendarTools();
        persianCalendar.setGregorianDate(gregorianYear, gregorianMonth, gregorianDay);
        int persianDay = persianCalendar.getIranianDay();
        int persianMonth = persianCalendar.getIranianMonth();
        int persianYear = persianCalendar.getIranianYear();

        if ("FA".equals(languageCode)) {
            // Each year label is built from year/10 and year%10; for example, 1403 is passed to
            // Utilities.getNumber as 140 and 3. saveDate parses the joined text back with
            // Integer.parseInt.
            yearsAdapter.add(Utilities.getNumber(persianYear / 10) + Utilities.getNumber(persianYear % 10));
            yearsAdapter.add(Utilities.getNumber((persianYear - 1) / 10) + Utilities.getNumber((persianYear - 1) % 10));
        }
        else {
            yearsAdapter.add(Utilities.getNumber(gregorianYear / 10) + Utilities.getNumber(gregorianYear % 10));
            yearsAdapter.add(Utilities.getNumber((gregorianYear - 1) / 10) + Utilities.getNumber((gregorianYear - 1) % 10));
        }

        // Twelve entries whose positions 0 to 11 stand for months 1 to 12; saveDate and
        // onItemSelected depend on this order.
        monthsAdapter.add(getString(R.string.farvardin));
        monthsAdapter.add(getString(R.string.ordibehesht));
        monthsAdapter.add(getString(R.string.khordad));
        monthsAdapter.add(getString(R.string.tir));
        monthsAdapter.add(getString(R.string.mordad));
        monthsAdapter.add(getString(R.string.shahrivar));
        monthsAdapter.add(getString(R.string.mehr));
        monthsAdapter.add(getString(R.string.aban));
        monthsAdapter.add(getString(R.string.azar));
        monthsAdapter.add(getString(R.string.dey));
        monthsAdapter.add(getString(R.string.bahman));
        monthsAdapter.add(getString(R.string.esfand));
        if (!"FA".equals(languageCode)) {
            // A Gregorian date is picked here: the Gregorian month names.
            monthsAdapter.clear();
            monthsAdapter.addAll(getResources().getStringArray(R.array.persian_months));
        }

        // The list starts with 31 days, and onItemSelected trims it once a month is known; no
        // adapter is attached yet, so there is no selection to keep.
        fillDaysAdapter(31);

        daySpinner.setAdapter(daysAdapter);
        monthSpinner.setAdapter(monthsAdapter);
        yearSpinner.setAdapter(yearsAdapter);
        if ("FA".equals(languageCode)) {
            // Spinner positions are zero-based, so today's month and day minus one preselect
            // today.
            monthSpinner.setSelection(persianMonth - 1);
            daySpinner.setSelection(persianDay - 1);
        }
        else {
            monthSpinner.setSelection(gregorianMonth - 1);
            daySpinner.setSelection(gregorianDay - 1);
        }

        findViewById(R.id.button_continue).setOnClickListener((view) -> {
            saveDate();
            return;
        });

        findViewById(R.id.button_skip).setOnClickListener((view) -> {
            // Skip stores today's midnight plus 294 days without reading the spinners.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // The long literal keeps 294 * 24 * 3600000 = 25,401,600,000 ms in long arithmetic; in
            // int it would overflow past 2,147,483,647.
            prefs.edit().putLong("DueDate", calendar.getTimeInMillis() + 294L * 24 * 3600_000).apply();

            finish();
            startActivity(new Intent(this, SplashScreenActivity.class));
        });

        new Thread(() -> {
            try {
                Thread.sleep(10_000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    protected void attachBaseContext(Context base) {
        // This runs before onCreate, so the language is read from the base context, and a null
        // code falls back to the default.
        String languageCode = AppConfiguration.getLanguageCode(base);
        if (languageCode == null) {
            languageCode = AppConfiguration.getDefaultLanguageCode();
        }

        Locale locale = new Locale(languageCode);
        // The activity is given a context built for this locale instead of the base context.
        Context context = ContextWrapper.wrap(base, locale);
        super.attachBaseContext(context);
    }

    private void saveDate() {
        // Year and day come from the shown text, while the month comes from its position; for
        // example, position 1 means month 2.
        int selectedYear = Integer.parseInt("" + yearSpinner.getSelectedItem());
        int selectedMonth = monthSpinner.getSelectedItemPosition() + 1;
        int selectedDay = Integer.parseInt("" + daySpinner.getSelectedItem());

        // Either input sets CalendarTools, and the Gregorian fields read next give one Gregorian
        // date in both cases.
        if ("FA".equals(languageCode))
            persianCalendar.setIranianDate(selectedYear, selectedMonth, selectedDay);
        else
            persianCalendar.setGregorianDate(selectedYear, selectedMonth, selectedDay);

        int gregorianDay = persianCalendar.getGregorianDay();
        int gregorianMonth = persianCalendar.getGregorianMonth();
        int gregorianYear = persianCalendar.getGregorianYear();

        Calendar calendar = Calendar.getInstance();
        // Calendar months are zero-based; the time fields are then zeroed so the value is midnight
        // in the default time zone.
        calendar.set(gregorianYear, (gregorianMonth - 1), gregorianDay);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // A date after now is rejected; today itself passes because its midnight is not later than
        // the current time.
        if (calendar.getTimeInMillis() > System.currentTimeMillis()) {
            Toaster.complain(this, R.string.please_select_a_valid_date);
        }
        else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // For example, a chosen midnight T is stored as T + 25,401,600,000 ms, which is 294
            // days later.
            prefs.edit().putLong("DueDate", calendar.getTimeInMillis() + 294L * 24 * 3600_000).apply();

            finish();
            startActivity(new Intent(this, SplashScreenActivity.class));
        }
    }

    private void fillDaysAdapter(int lastDayNumber) {
        // Returns early when the length already matches, so repeated selection events leave the
        // list and its selection untouched.
        if (daysAdapter.getCount() == lastDayNumber) return;

        // The current day's text is kept so the same day can be selected again after rebuilding;
        // for example, day 15 stays selected when going from 31 to 30 days.
        Object selectedItem = daySpinner.getSelectedItem();

        daysAdapter.clear();
        for (int i = 1; i <= lastDayNumber; i++) {
            daysAdapter.add(Utilities.getNumber(i));
        }

        if (selectedItem != null) {
            // A day beyond the new length, such as 31 in a 30-day month, finds no match, so no
            // selection is set here.
            for (int i = 0; i < daySpinner.getCount(); i++) {
                if (selectedItem.equals(daysAdapter.getItem(i))) {
                    daySpinner.setSelection(i);
                }
            }
        }

        // Posted so it runs after the spinner has laid out its selected view, which is then drawn
        // in white.
        daySpinner.post(() -> {
            TextView selectedTextView = (TextView) daySpinner.getChildAt(0);
            selectedTextView.setTextColor(Color.parseColor("#FFFFFFFF"));
        });
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if ("FA".equals(languageCode)) {
            // Persian months at positions 0 to 5 have 31 days and those at 6 to 10 have 30.
            // Position 11 has 30 in a year IsLeap accepts and 29 otherwise.
            if (monthSpinner.getSelectedItemPosition() <= 5) {
                fillDaysAdapter(31);
            }
            if (monthSpinner.getSelectedItemPosition() >= 6 && monthSpinner.getSelectedItemPosition() <= 10) {
                fillDaysAdapter(30);
            }
            if (monthSpinner.getSelectedItemPosition() == 11) {
                if (persianCalendar.IsLeap(Integer.parseInt("" + yearSpinner.getSelectedItem()))) {
                    fillDaysAdapter(30);
                }
                else {
                    fillDaysAdapter(29);
                }

            }
        }
        else {
            Calendar month = Calendar.getInstance();
            month.clear();
            // The spinner position equals Calendar.MONTH here because both are zero-based; for
            // example, year 2024 at position 1 is February, where getActualMaximum returns 29.
            month.set(Integer.parseInt("" + yearSpinner.getSelectedItem()), monthSpinner.getSelectedItemPosition(), 1);
            fillDaysAdapter(month.getActualMaximum(Calendar.DAY_OF_MONTH));
        }

        // Whichever spinner fired has its selected view recoloured white.
        TextView selectedTextView = (TextView) parent.getChildAt(0);
        selectedTextView.setTextColor(Color.parseColor("#FFFFFFFF"));
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Keeps the selected view white even when the selection is cleared.
        TextView selectedTextView = (TextView) parent.getChildAt(0);
        selectedTextView.setTextColor(Color.parseColor("#FFFFFFFF"));
    }
}
