/*
 * Measures wall-clock time from a start mark, and offers static helpers to sleep and to convert
 * between epoch milliseconds, Date and formatted strings. Each constructor records the start
 * through startTimer. getTimeLeft, getTimeElapsed and stopTimer all subtract that mark from
 * getCurrentUnixTime. The display flag decides whether the elapsed-time getters also print to
 * standard output, and maxIter only feeds the estimate in getTimeLeft.
 */
package net.nortaria.botg.time;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtility {
    /**
     * startTime holds epoch milliseconds; maxIter is the total iteration count that getTimeLeft
     * extrapolates to, and it stays 0 unless set.
     */
    private long startTime = 0, maxIter = 0;
    private boolean display = true;

    public TimeUtility() {
        startTimer();
    }

    public TimeUtility(long maxIter) {
        setMaxIter(maxIter);
        startTimer();
    }

    public TimeUtility(boolean display) {
        this.display = display;
        startTimer();
    }

    /**
     * Interruption is printed and swallowed, so the method returns early without rethrowing.
     */
    public static void sleep(long delay) {
        try {
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static void sleepNanos(int delay) {
        sleepNanos(0, delay);
    }

    /**
     * Thread.sleep rejects ns outside 0 to 999999 with IllegalArgumentException, which is not
     * caught here.
     */
    public static void sleepNanos(long ms, int ns) {
        try {
            Thread.sleep(ms, ns);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Assumes every remaining iteration takes the average time so far: after 30 s at iteration 5
     * of 20 the factor is 3, giving 90 s.
     */
    public long getTimeLeft(long iteration) {
        // Seconds elapsed, with the milliseconds kept.
        double td = (getCurrentUnixTime() - getStartTime()) / 1000.0;
        // With maxIter 10 and iteration 3 the factor is 2.33.
        long tl = Math.round(td * ((double) getMaxIter() / iteration - 1));
        if (display) {
            System.out.println("Time Elapsed: " + Math.round(td) + " [s], Time Left: " + tl + " [s]");
        }
        return tl;
    }

    public long getTimeElapsed() {
        // Integer division truncates, so 1999 ms reports 1 s.
        long td = (getCurrentUnixTime() - getStartTime()) / 1000;
        if (display) {
            System.out.println("Time Elapsed: " + Math.round(td) + " [s]");
        }
        return td;
    }

    public long getTimeElapsed(boolean minutes) {
        if (minutes) {
            // Integer division truncates before the rounding, so 119 s yields 1 minute.
            long td = Math.round((getCurrentUnixTime() - getStartTime()) / 1000 / 60);
            if (display) {
                System.out.println("Time Elapsed: " + Math.round(td) + " [s]");
            }
            return td;
        } else {
            return getTimeElapsed();
        }
    }

    public static Date convertUnixToDate(long unixTime) {
        return new Date(unixTime);
    }

    public static long convertDateToUnix(Date date) {
        return date.getTime();
    }

    public static long getCurrentUnixTime() {
        return System.currentTimeMillis();
    }

    public static String convertDateToString(Date date, DateFormat format) {
        return format.format(date);
    }

    public static String convertDateToString(Date date) {
        return convertDateToString(date, new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSS"));
    }

    /**
     * Returns null instead of throwing when the text cannot be parsed, so callers must check the
     * result.
     */
    public static Date convertStringToDate(String datetime, DateFormat format) {
        try {
            return format.parse(datetime);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Date getCurrentDate() {
        return convertUnixToDate(getCurrentUnixTime());
    }

    public static String getCurrentDateTimeString() {
        return convertDateToString(convertUnixToDate(getCurrentUnixTime()), new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSS"));
    }

    public static String getCurrentDateTimeString(String format) {
        return convertDateToString(convertUnixToDate(getCurrentUnixTime()), new SimpleDateFormat(format));
    }

    public static Date getDateFromDatePicker() {
        return null;
    }

    public void startTimer() {
        setStartTime(getCurrentUnixTime());
    }

    public void stopTimer() {
        // Leaves startTime unchanged, so repeated calls keep measuring from the same mark.
        System.out.println("TIMER --> Elapsed Time [s]: " + (getCurrentUnixTime() - getStartTime()) / 1e3);
    }

    public static void main(String[] args) {

    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getMaxIter() {
        return maxIter;
    }

    public void setMaxIter(long maxIter) {
        this.maxIter = maxIter;
    }

    public boolean isDisplay() {
        return display;
    }

    public void setDisplay(boolean display) {
        this.display = display;
    }
}
