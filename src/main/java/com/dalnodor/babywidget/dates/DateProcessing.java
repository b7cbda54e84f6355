/*
 * Measures the span from midnight of a given date, in the default time zone, up to now, either as
 * whole days or as years, months and days.
 */
package com.dalnodor.babywidget.dates;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Instant;
import org.joda.time.Period;
import org.joda.time.PeriodType;

public class DateProcessing {

    public static int calculateAgeInDays (int year, int month, int day) {
        DateTime birthDate = new DateTime(year, month, day, 0, 0, 0, 0);
        Days totalDays = Days.daysBetween(birthDate, new Instant());
        return totalDays.getDays();
    }
    public static Period calculateAgeInPeriod (int year, int month, int day) {
        DateTime birthDate = new DateTime(year, month, day, 0, 0, 0, 0);
        // Only years, months and days are kept, so any weeks are folded into the day count.
        PeriodType pType = PeriodType.yearMonthDay();
        return new Period(birthDate, new Instant(), pType);
    }
}
