/*
 * Works out how long to wait until a target moment built from a time of day plus either a calendar
 * date or a weekday. The setters only store raw strings. getWaitUntilDuration parses them against
 * the current clock on every call, and getWaitUntilString runs it first so its text matches the
 * latest result.
 */
package com.bralatro.mcc.api.scriptprocessor.parser;

import com.bralatro.mcc.api.tools.BralatroTools;

import java.util.Calendar;

public class WaitUntil extends BaseTest {

    private String mTimeOfDayString;
    private String mDayOfWeekString;
    private String mDateString;
    private String mWaitUntilString;

    public WaitUntil() {
        super();
    }

    public String getTimeOfDay() {
        return mTimeOfDayString;
    }

    /**
     * Null or empty input is stored as the marker "Invalid", which getWaitUntilDuration treats the
     * same as an unset value.
     */
    public void setTimeOfDay(String timeOfDayString) {
        try {
            if (timeOfDayString != null && timeOfDayString.length() > 0) {
                mTimeOfDayString = timeOfDayString;
            } else {
                mTimeOfDayString = "Invalid";
            }
        } catch (Exception ex) {
            mTimeOfDayString = "Invalid";
        }
    }

    public String getDayOfWeek() {
        return mDayOfWeekString;
    }

    public void setDayOfWeek(String dayOfWeekString) {
        try {
            if (dayOfWeekString != null && dayOfWeekString.length() > 0) {
                mDayOfWeekString = dayOfWeekString;
            } else {
                mDayOfWeekString = "Invalid";
            }
        } catch (Exception ex) {
            mDayOfWeekString = "Invalid";
        }
    }

    public String getDate() {
        return mDateString;
    }

    public void setDate(String dateString) {
        try {
            if (dateString != null && dateString.length() > 0) {
                mDateString = dateString;
            } else {
                mDateString = "Invalid";
            }
        } catch (Exception ex) {
            mDateString = "Invalid";
        }
    }

    /**
     * The duration call refreshes mWaitUntilString as a side effect; when it returns -1 the field
     * keeps what an earlier successful call left, or null.
     */
    public String getWaitUntilString() {
        getWaitUntilDuration();
        return mWaitUntilString;
    }

    public long getWaitUntilDuration() {
        Calendar now = Calendar.getInstance();
        long nowMillis = now.getTimeInMillis();

        String[] split;
        int hours = 0, minutes = 0, seconds = 0;
        // A time of day is required in H:M:S form; fewer than three colon-separated parts gives
        // -1, and a non-numeric part throws NumberFormatException out of this method.
        if (mTimeOfDayString != null && !mTimeOfDayString.equalsIgnoreCase("Invalid")) {
            split = mTimeOfDayString.split(":");
            if (split != null && split.length >= 3) {
                hours = Integer.parseInt(split[0]);
                minutes = Integer.parseInt(split[1]);
                seconds = Integer.parseInt(split[2]);
            } else {
                return -1;
            }
        } else {
            return -1;
        }

        now.set(Calendar.HOUR_OF_DAY, hours);
        now.set(Calendar.MINUTE, minutes);
        now.set(Calendar.SECOND, seconds);

        int year = 0, month = 0, day = 0;
        int sDay = -1;
        if (mDateString != null && !mDateString.equalsIgnoreCase("Invalid")) {
            split = mDateString.split("-");
            if (split != null && split.length >= 3) {
                year = Integer.parseInt(split[0]);
                // Calendar months count from 0, so a month field of 3 becomes 2, which Calendar
                // reads as March.
                month = Integer.parseInt(split[1]) - 1;
                day = Integer.parseInt(split[2]);

                now.set(year, month, day);
                // A date takes precedence over a weekday; a target not later than now gives -1
                // rather than rolling forward.
                long millisUntilTarget = now.getTimeInMillis() - nowMillis;

                if (millisUntilTarget > 0) {
                    mWaitUntilString = BralatroTools.utcToPrettyTimestamp(now.getTimeInMillis());
                    return millisUntilTarget;
                } else {
                    return -1;
                }
            } else {
                // A date with fewer than three dash-separated parts falls through to the daily
                // case below, ignoring any weekday.
                sDay = -1;
            }
        } else if (mDayOfWeekString != null && !mDayOfWeekString.equalsIgnoreCase("Invalid")) {
            sDay = systemDay(mDayOfWeekString);
        }

        // Calendar weekdays run from SUNDAY = 1 to SATURDAY = 7, so sDay > 0 means a recognised
        // name. Adding 7 keeps the modulus non-negative: MONDAY (2) seen from FRIDAY (6) gives (2
        // + 7 - 6) % 7 = 3 days ahead.
        if (sDay > 0) {
            int nowDay = now.get(Calendar.DAY_OF_WEEK);

            day = sDay + 7;
            day = day - nowDay;
            day = day % 7;
            now.add(Calendar.DAY_OF_WEEK, day);

            // On the same weekday the offset is 0, so if today's target time has already passed
            // the wait moves a full week ahead.
            if (now.getTimeInMillis() - nowMillis < 0) {
                day = 7;
                now.add(Calendar.DAY_OF_WEEK, day);
            }

            long millisUntilTarget = now.getTimeInMillis() - nowMillis;
            mWaitUntilString = BralatroTools.utcToPrettyTimestamp(now.getTimeInMillis());
            return millisUntilTarget;
        } else {
            // With no usable date or weekday the target is the next occurrence of the time: at
            // 18:00 a target of 09:00:00 is past, so 24 hours are added, giving about 15 hours.
            long millisUntilTarget = now.getTimeInMillis() - nowMillis;
            if (millisUntilTarget <= 0) {
                now.add(Calendar.HOUR_OF_DAY, 24);
                millisUntilTarget = now.getTimeInMillis() - nowMillis;
            }
            mWaitUntilString = BralatroTools.utcToPrettyTimestamp(now.getTimeInMillis());
            return millisUntilTarget;
        }
    }

    private int systemDay(String dayOfWeekString) {
        if (dayOfWeekString != null) {
            if (dayOfWeekString.equalsIgnoreCase("sunday")) {
                return Calendar.SUNDAY;
            } else if (dayOfWeekString.equalsIgnoreCase("monday")) {
                return Calendar.MONDAY;
            } else if (dayOfWeekString.equalsIgnoreCase("tuesday")) {
                return Calendar.TUESDAY;
            } else if (dayOfWeekString.equalsIgnoreCase("wednesday")) {
                return Calendar.WEDNESDAY;
            } else if (dayOfWeekString.equalsIgnoreCase("thursday")) {
                return Calendar.THURSDAY;
            } else if (dayOfWeekString.equalsIgnoreCase("friday")) {
                return Calendar.FRIDAY;
            } else if (dayOfWeekString.equalsIgnoreCase("saturday")) {
                return Calendar.SATURDAY;
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }


}
