/*
 * Turns ages into display text using string resources from an Android context that is held only
 * weakly, so each public method returns an empty string once that context is gone. The device's
 * default language picks the grammar. Russian uses three plural forms, chosen by the last one or
 * two digits, and any other language gets English singular or plural. totalAgeToString puts a
 * label in front of a single day count. calendarAgeToString formats a years-months-days period,
 * leaves out zero parts and joins the rest with commas through addWithComma.
 */
package com.dalnodor.babywidget.dates;

import android.content.Context;

import com.dalnodor.babywidget.R;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.joda.time.Period;

public class DateToStringProcessing {

    //-----------------Constants----------------------------------------------------
    private static final String LOCALE_RU = "RU";
    private static final String LOCALE_EN = "EN";

    //----------------Members-------------------------------------------------------
    private WeakReference<Context> mContextWR;

    //----------------Methods-------------------------------------------------------
    public DateToStringProcessing (Context context) {
        // The weak reference keeps this helper from holding the context alive, so text appears
        // only while something else still references that context.
        mContextWR = new WeakReference<Context>(context);
    }

    /**
     * Picks the Russian plural form for a day count. A last digit of 1 gives day_1, 2 to 4 gives
     * day_2_4, and 0, 5 to 9, or last two digits of 11 to 14 give day_5_0. For example, 21 takes
     * day_1 but 112 takes day_5_0.
     */
    public String dayWithPostfix (int day) {

        String dayString = "";

        if (mContextWR != null) {
            final Context context = mContextWR.get();
            if (context != null) {

                // Java keeps the sign of a remainder, so a negative day not ending in 0 matches no
                // branch and stays empty.
                int dayRemainder = day % 10;
                int dayRemainder100 = day % 100;
                // The 11 to 14 test sits in the first branch so that 11 is not caught by the
                // remainder-1 branch below.
                if ((dayRemainder == 0 || dayRemainder >= 5) ||
                        ((dayRemainder100 >= 11) && (dayRemainder100 <= 14))) {
                    dayString = day + " " + context.getString(R.string.day_5_0);
                } else if (dayRemainder == 1) {
                    dayString = day + " " + context.getString(R.string.day_1);
                } else if ((dayRemainder >= 2) && (dayRemainder <= 4)) {
                    dayString = day + " " + context.getString(R.string.day_2_4);
                }
            }
        }
        return dayString;
    }

    /**
     * English uses day_1 only for exactly 1, so 0 and 21 both take day_2_4, while Russian hands
     * the count to dayWithPostfix.
     */
    public String totalAgeToString (int age) {

        String resultString = "";
        if (mContextWR != null) {
            final Context context = mContextWR.get();
            if (context != null) {

                String currentLocale;

                if (Locale.getDefault().getLanguage().toUpperCase(Locale.US).equals(LOCALE_RU)) {
                    currentLocale = LOCALE_RU;
                } else {
                    currentLocale = LOCALE_EN;
                }

                // Reference comparison works because currentLocale is always assigned one of the
                // two constants.
                if (currentLocale == LOCALE_RU) {
                    resultString = dayWithPostfix(age);
                } else if (currentLocale == LOCALE_EN) {
                    if (age == 1) {
                        resultString = age + " " + context.getString(R.string.day_1);
                    } else {
                        resultString = age + " " + context.getString(R.string.day_2_4);
                    }
                }
                return context.getString(R.string.total_days) + " " + resultString;
            }
        }

        return "";
    }

    /**
     * Formats a period's years, months and days, largest first, leaving out each zero part, so an
     * all-zero period yields an empty string.
     */
    public String calendarAgeToString (Period age) {

        String resultString = "";
        if (mContextWR != null) {
            final Context context = mContextWR.get();
            if (context != null) {

                String currentLocale;

                if (Locale.getDefault().getLanguage().toUpperCase(Locale.US).equals(LOCALE_RU)) {
                    currentLocale = LOCALE_RU;
                } else {
                    currentLocale = LOCALE_EN;
                }

                int day = age.getDays();
                int month = age.getMonths();
                int year = age.getYears();

                String dayString = "";
                String monthString = "";
                String yearString = "";

                if (currentLocale == LOCALE_RU) {
                    int dayRemainder = day % 10;
                    if (day != 0) {
                        // Days and months test 11 to 14 on the whole value rather than the last
                        // two digits, because a year-month-day period keeps months below 12 and
                        // days below 31.
                        if ((dayRemainder == 0 || dayRemainder >= 5) ||
                                ((day >= 11) && (day <= 14))) {
                            dayString = day + " " + context.getString(R.string.day_5_0);
                        } else if (dayRemainder == 1) {
                            dayString = day + " " + context.getString(R.string.day_1);
                        } else if ((dayRemainder >= 2) && (dayRemainder <= 4)) {
                            dayString = day + " " + context.getString(R.string.day_2_4);
                        }
                    }

                    int monthRemainder = month % 10;
                    if (month != 0) {
                        if ((monthRemainder == 0 || monthRemainder >= 5) ||
                                ((month >= 11) && (month <= 14))) {
                            monthString = month + " " + context.getString(R.string.month_5_0);
                        } else if (monthRemainder == 1) {
                            monthString = month + " " + context.getString(R.string.month_1);
                        } else if ((monthRemainder >= 2) && (monthRemainder <= 4)) {
                            monthString = month + " " + context.getString(R.string.month_2_4);
                        }
                    }

                    int yearRemainder = year % 10;
                    // Years can pass 100, so the teen test uses the last two digits: 111 takes
                    // year_5_0 and 101 takes year_1.
                    int yearRemainder100 = year % 100;
                    if (year != 0) {
                        if ((yearRemainder == 0 || yearRemainder >= 5) ||
                                ((yearRemainder100 >= 11) && (yearRemainder100 <= 14))) {
                            yearString = year + " " + context.getString(R.string.year_5_0);
                        } else if (yearRemainder == 1) {
                            yearString = year + " " + context.getString(R.string.year_1);
                        } else if ((yearRemainder >= 2) && (yearRemainder <= 4)) {
                            yearString = year + " " + context.getString(R.string.year_2_4);
                        }
                    }
                } else if (currentLocale == LOCALE_EN) {
                    // English picks the singular resource only for exactly 1 of a unit and the
                    // _2_4 resource otherwise.
                    if (day != 0) {
                        if (day == 1) {
                            dayString = day + " " + context.getString(R.string.day_1);
                        } else {
                            dayString = day + " " + context.getString(R.string.day_2_4);
                        }
                    }

                    if (month != 0) {
                        if (month == 1) {
                            monthString = month + " " + context.getString(R.string.month_1);
                        } else {
                            monthString = month + " " + context.getString(R.string.month_2_4);
                        }
                    }

                    if (year != 0) {
                        if (year == 1) {
                            yearString = year + " " + context.getString(R.string.year_1);
                        } else {
                            yearString = year + " " + context.getString(R.string.year_2_4);
                        }
                    }
                }
                // Joins parts in year, month, day order. For 2 years, 0 months and 3 days, the
                // year part is followed by a comma and then the day part, with no gap for the
                // empty month.
                resultString = addWithComma(resultString, yearString);
                resultString = addWithComma(resultString, monthString);
                resultString = addWithComma(resultString, dayString);
            }
        }

        return resultString;
    }

    /**
     * Adds the comma only when both sides are non-empty, so an empty leading or missing part never
     * leaves a stray separator.
     */
    private String addWithComma (String toAddTo, String toAddFrom) {
        String result = toAddTo;
        if (!toAddTo.equals("") && !toAddFrom.equals("")) {
            result = result + ", ";
        }
        return result + toAddFrom;
    }
}
