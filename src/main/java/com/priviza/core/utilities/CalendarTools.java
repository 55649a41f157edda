/*
 * Converts dates between the Gregorian and Iranian calendars through a single day count. Either
 * setter turns its date into a day number counted from 1 January of year 1, then setDayNumber
 * fills all six fields from that number. The Iranian side is measured from a fixed anchor day and
 * corrected by counting leap years in the 33-year cycle. The getters only return the fields from
 * the last set, so an instance always holds one consistent day.
 */
package com.priviza.core.utilities;

import java.util.Calendar;

/**
 * Converts between Gregorian and Iranian (Solar Hijri, Jalali) dates. Months are 1..12 in both
 * calendars. Iranian months 1-6 have 31 days, 7-11 have 30, and Esfand (12) has 29, or 30 in a
 * leap year. Leap years follow the 33-year arithmetic cycle, which matches the official calendar
 * for the years this app deals with.
 * Both dates are kept in step: setting one recomputes the other.
 */
public class CalendarTools {

    /**
     * Positions of the leap years inside each 33-year cycle (year mod 33): eight leap years, four
     * years apart except for one five-year gap (17 to 22).
     */
    private static final int[] LEAP_YEARS_IN_CYCLE = {1, 5, 9, 13, 17, 22, 26, 30};

    private static final int[] GREGORIAN_MONTH_DAYS = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    /**
     * Anchor: 1 Farvardin 1403 fell on 20 March 2024. Declared after GREGORIAN_MONTH_DAYS, which
     * its initializer reads.
     */
    private static final int ANCHOR_IRANIAN_YEAR = 1403;
    private static final long ANCHOR_DAY = gregorianToDayNumber(2024, 3, 20);

    private int gregorianYear, gregorianMonth, gregorianDay;
    private int iranianYear, iranianMonth, iranianDay;

    /**
     * Starts at today's date in the default time zone.
     */
    public CalendarTools() {
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH counts from 0, so 1 is added to keep months 1 to 12.
        setGregorianDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
    }

    public CalendarTools(int gregorianYear, int gregorianMonth, int gregorianDay) {
        setGregorianDate(gregorianYear, gregorianMonth, gregorianDay);
    }

    public void setGregorianDate(int year, int month, int day) {
        setDayNumber(gregorianToDayNumber(year, month, day));
    }

    public void setIranianDate(int year, int month, int day) {
        setDayNumber(iranianToDayNumber(year, month, day));
    }

    public int getIranianYear() {
        return iranianYear;
    }

    public int getIranianMonth() {
        return iranianMonth;
    }

    public int getIranianDay() {
        return iranianDay;
    }

    public int getGregorianYear() {
        return gregorianYear;
    }

    public int getGregorianMonth() {
        return gregorianMonth;
    }

    public int getGregorianDay() {
        return gregorianDay;
    }

    /**
     * True when the Iranian year is a leap year, that is when its Esfand has 30 days.
     */
    public boolean IsLeap(int iranianYear) {
        return isIranianLeap(iranianYear);
    }

    private static boolean isIranianLeap(int year) {
        // floorMod keeps the position in 0 to 32 even for years below 1.
        int position = floorMod(year, 33);
        for (int leapPosition : LEAP_YEARS_IN_CYCLE) {
            if (leapPosition == position)
                return true;
        }
        return false;
    }

    /**
     * Number of Iranian leap years among the years 1..year (negative for years below 1, so that
     * differences work across any range).
     */
    private static long leapYearsUpTo(int year) {
        // Each full 33-year cycle adds eight leap years, and the partial cycle adds those at or
        // before its position. Example: 1402 gives 42 cycles and position 16, so 8 × 42 + 4 = 340.
        // 1403 has position 17, which adds one more, for 341.
        long count = 8L * floorDiv(year, 33);
        int position = floorMod(year, 33);
        for (int leapPosition : LEAP_YEARS_IN_CYCLE) {
            if (leapPosition <= position)
                count++;
        }
        return count;
    }

    /**
     * Day number of 1 Farvardin of the given Iranian year.
     */
    private static long iranianYearStart(int year) {
        // The year's start is the anchor plus 365 days per year between them, plus the leap days
        // in between. Example: the start of 1404 is ANCHOR_DAY + 365 + 341 − 340, which is 366
        // days after the anchor, because 1403 is a leap year.
        return ANCHOR_DAY + 365L * (year - ANCHOR_IRANIAN_YEAR) + leapYearsUpTo(year - 1) - leapYearsUpTo(ANCHOR_IRANIAN_YEAR - 1);
    }

    private static long iranianToDayNumber(int year, int month, int day) {
        // The first six months have 31 days, so month 7 starts after 186 days. The day is not
        // checked against the month's length, so an overlarge day rolls into the next month.
        int daysBeforeMonth = month <= 6 ? 31 * (month - 1) : 186 + 30 * (month - 7);
        return iranianYearStart(year) + daysBeforeMonth + day - 1;
    }

    private static boolean isGregorianLeap(int year) {
        return (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
    }

    /**
     * Days since 1 January of year 1 in the proleptic Gregorian calendar (that day is 0).
     */
    private static long gregorianToDayNumber(int year, int month, int day) {
        long previousYears = year - 1;
        // Adds one day for every earlier leap year: each fourth year, minus each hundredth, plus
        // each four-hundredth.
        long days = 365 * previousYears + floorDiv(previousYears, 4) - floorDiv(previousYears, 100) + floorDiv(previousYears, 400);
        for (int m = 1; m < month; m++) {
            days += GREGORIAN_MONTH_DAYS[m - 1];
        }
        // 29 February is counted only for dates after February. For example, 1 March 2024 has 31 +
        // 29 days before it, and 1 March 2023 has 31 + 28.
        if (month > 2 && isGregorianLeap(year))
            days++;
        return days + day - 1;
    }

    /**
     * Fills both dates from a day number.
     */
    private void setDayNumber(long dayNumber) {

        // Gregorian: estimate the year from the mean year length, then correct it
        int year = (int) floorDiv(dayNumber * 400, 146097) + 1;
        while (gregorianToDayNumber(year, 1, 1) > dayNumber)
            year--;
        while (gregorianToDayNumber(year + 1, 1, 1) <= dayNumber)
            year++;
        int dayOfYear = (int) (dayNumber - gregorianToDayNumber(year, 1, 1));
        int month = 1;
        while (true) {
            int monthLength = GREGORIAN_MONTH_DAYS[month - 1] + (month == 2 && isGregorianLeap(year) ? 1 : 0);
            if (dayOfYear < monthLength)
                break;
            dayOfYear -= monthLength;
            month++;
        }
        gregorianYear = year;
        gregorianMonth = month;
        gregorianDay = dayOfYear + 1;

        // Iranian: estimate from the mean year of the 33-year cycle (12053 days), then correct it
        year = ANCHOR_IRANIAN_YEAR + (int) floorDiv((dayNumber - ANCHOR_DAY) * 33, 12053);
        // The same correction as above, against the Iranian year starts.
        while (iranianYearStart(year) > dayNumber)
            year--;
        while (iranianYearStart(year + 1) <= dayNumber)
            year++;
        dayOfYear = (int) (dayNumber - iranianYearStart(year));
        iranianYear = year;
        // Days 0 to 185 fall in the 31-day months, and the rest in the 30-day ones. For example,
        // day 185 is 31 Shahrivar (month 6), and day 186 is 1 Mehr (month 7).
        if (dayOfYear < 186) {
            iranianMonth = dayOfYear / 31 + 1;
            iranianDay = dayOfYear % 31 + 1;
        } else {
            iranianMonth = (dayOfYear - 186) / 30 + 7;
            iranianDay = (dayOfYear - 186) % 30 + 1;
        }
    }

    /**
     * Division rounded towards minus infinity. Math.floorDiv needs API 24, and the app runs from
     * API 16.
     */
    private static long floorDiv(long x, long y) {
        long quotient = x / y;
        // Java's division rounds towards zero, so the quotient is lowered by one when the signs
        // differ and there is a remainder. For example, −1 / 33 gives 0, which becomes −1.
        if ((x % y != 0) && ((x < 0) != (y < 0)))
            quotient--;
        return quotient;
    }

    private static int floorMod(int x, int y) {
        // The remainder takes the sign of y. For example, floorMod(−1, 33) gives −1 − (−1 × 33) =
        // 32.
        return (int) (x - floorDiv(x, y) * y);
    }

}
