/*
 * Small static helpers for main-thread checks, dp-to-pixel conversion and the distance between two
 * dates in calendar months.
 */
package com.up.ads.network;

import android.os.Looper;

import com.up.ads.UPAdsSdk;

import java.util.Calendar;
import java.util.Date;

public class AdUtils {
    public static boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    /**
     * Scales dp by the display density of the SDK context and rounds half up; for example, 10 at
     * density 2.75 gives 27.5, which rounds to 28.
     */
    public static int dpToPx(long v) {
        final float scale = UPAdsSdk.getContext().getResources().getDisplayMetrics().density;
        return Math.round(v * scale);
    }

    /**
     * Counts calendar months and ignores days, so Jan 31 to Feb 1 gives 1; a future date gives a
     * negative count and null gives 0.
     */
    public static int monthsSince(Date date) {
        int months = 0;
        if (date != null) {

            Calendar calendar = Calendar.getInstance();
            int currentYear = calendar.get(Calendar.YEAR);
            int currentMonth = calendar.get(Calendar.MONTH) + 1;

            calendar.setTime(date);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;

            months += (currentYear - year) * 12;
            months += currentMonth - month;
        }

        return months;
    }
}
