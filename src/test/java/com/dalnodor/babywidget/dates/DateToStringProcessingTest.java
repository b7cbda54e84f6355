/*
 * Checks the age text built by DateToStringProcessing in English and Russian. The calendar helper
 * wraps years, months and days in a Joda Period, and totalAgeToString formats a plain day count.
 * The Russian cases pick values whose last digits select each plural form, including the teens
 * exceptions. The English cases show that only 1 is singular.
 */
package com.dalnodor.babywidget.dates;

import static org.junit.Assert.assertEquals;

import org.joda.time.Period;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DateToStringProcessingTest {

    private static String calendar(int years, int months, int days) {
        // The Period arguments are years, months, weeks, days and then the time fields; weeks and
        // the time fields are zero.
        return processing().calendarAgeToString(new Period(years, months, 0, days, 0, 0, 0, 0));
    }

    private static DateToStringProcessing processing() {
        // A new instance for each call uses the application's resources, so the locale from the
        // test's qualifiers applies.
        return new DateToStringProcessing(RuntimeEnvironment.getApplication());
    }

    @Test
    @Config(qualifiers = "ru")
    public void russianCalendarAgeTakesPluralFormByLastDigits() {
        assertEquals("1 год, 1 месяц, 1 день", calendar(1, 1, 1));
        // In Russian a last digit of 1 takes the singular form and 2 to 4 takes a second form. 11
        // to 14 take the many form instead, as 12 лет, 14 дней and 111 лет show.
        assertEquals("21 год, 3 месяца, 22 дня", calendar(21, 3, 22));
        assertEquals("12 лет, 11 месяцев, 14 дней", calendar(12, 11, 14));
        assertEquals("111 лет, 5 месяцев, 20 дней", calendar(111, 5, 20));
        assertEquals("24 года, 2 дня", calendar(24, 0, 2));
    }

    @Test
    @Config(qualifiers = "ru")
    public void russianTotalDaysTakesPluralFormByLastDigits() {
        assertEquals("Всего: 21 день", processing().totalAgeToString(21));
        assertEquals("Всего: 104 дня", processing().totalAgeToString(104));
        assertEquals("Всего: 112 дней", processing().totalAgeToString(112));
        // Zero takes the same many form as 5 to 20.
        assertEquals("Всего: 0 дней", processing().totalAgeToString(0));
    }

    @Test
    public void englishTakesSingularOnlyForOne() {
        assertEquals("1 year, 1 month, 1 day", calendar(1, 1, 1));
        // Unlike Russian, 21 takes the plural in English.
        assertEquals("21 years, 2 months, 21 days", calendar(21, 2, 21));
        assertEquals("Total: 1 day", processing().totalAgeToString(1));
        assertEquals("Total: 21 days", processing().totalAgeToString(21));
    }

    @Test
    public void zeroPartsAreLeftOutWithoutStrayCommas() {
        assertEquals("3 months", calendar(0, 3, 0));
        assertEquals("2 years, 5 days", calendar(2, 0, 5));
        // With all parts zero the result is an empty string rather than a lone separator.
        assertEquals("", calendar(0, 0, 0));
    }
}
