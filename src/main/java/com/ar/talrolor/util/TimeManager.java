/*
 * Joda-Time helpers for day gaps between dates, plus an age in years.
 */
package com.ar.talrolor.util;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class TimeManager {

    public static int daysBetween(Date pivot, Date comparedDay) {
        // comparedDay is moved forward one day before both dates are cut to midnight, so two times
        // on the same day give 1 and times on the next day give 2.
        return Days.daysBetween(new DateTime(pivot).toDateMidnight(),
                new DateTime(comparedDay).plusDays(1).toDateMidnight()
        ).getDays();
    }

    public static boolean oneDayLongerThan(Date pivot, Date comparedDay) {
        // There is no midnight cut here, so only whole 24-hour spans count and two times 23 hours
        // apart give false.
        return Days.daysBetween(new DateTime(pivot), new DateTime(comparedDay)).getDays() >= 1;
    }


    // age in calendar years from a birthday given as a millisecond timestamp
    public static int getAge(long birthday) {
        Date now = new Date();
        Date bday = new Date(birthday);
        // Only the year numbers are subtracted: a December 1990 birthday gives 30 on any date in
        // 2020.
        return (now.after(bday) ? (now.getYear() - bday.getYear()) : 0);
    }
}
