/*
 * Watches for the app moving to the background and tells one BackgroundListener. start stores the
 * listener, clears the shared static state, registers a close-system-dialogs receiver once and
 * begins a self-rescheduling 500 ms poll on MainThreadScheduler. stop cancels the poll, drops the
 * listener and unregisters the receiver. The poll and the receiver share homeKeyTime and
 * callbackTask, so a home or recent-apps key press near a detected transition keeps the listener
 * from being called. Each entry point swallows Throwable, so a failure shows only as a missing
 * notification.
 */
package com.up.ads.lifecycle;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.up.ads.UPAdsSdk;
import com.up.ads.core.thread.MainThreadScheduler;
import com.up.ads.core.task.TaskHandle;

import java.util.List;

public class BackgroundMonitor
{
    // Polls every 500 ms; on a foreground-to-background transition, notifies the listener after 1 s
    // unless the move was caused by the home or recent-apps key.
    private static TaskHandle backgroundTask = new TaskHandle(new Runnable()
    {
        public void run()
        {
            try
            {
                boolean isCurrentBackground = isInBackground();
                // Edge-triggered: a poll reports only when it sees background right after a poll
                // that did not, so an app staying in the background is not reported again. Because
                // reset clears wasInBackground, an app already in the background when start runs
                // is reported on the first poll.
                if (!wasInBackground && isCurrentBackground)
                {
                    lastCheckTime = System.currentTimeMillis();
                    // Zero means no home or recent-apps press since the last reset.
                    if (homeKeyTime == 0)
                    {
                        MainThreadScheduler.postDelayed(callbackTask, 1000L);
                    }
                    else
                    {
                        // Example: a key press at 10 000 ms and detection at 10 600 ms give a diff
                        // of 600, so nothing is posted; detection at 11 200 ms gives 1 200 and the
                        // callback is posted.
                        long diff = Math.abs(lastCheckTime - homeKeyTime);
                        if (diff > 1000L)
                        {
                            MainThreadScheduler.postDelayed(callbackTask, 1000L);
                        }
                    }
                }
                wasInBackground = isCurrentBackground;
                // Rescheduling after the work puts 500 ms between the end of one poll and the
                // start of the next.
                scheduleBackgroundCheck();

            }
            catch (Throwable t)
            {
            }
        }
    });
    private static TaskHandle callbackTask = new TaskHandle(new Runnable()
    {
        public void run()
        {
            // callback is read when the delayed task runs, so stop during the 1 s delay turns a
            // pending notification into a no-op even though stop never cancels this task.
            if (callback != null)
            {
                // Passes the time of the poll that saw the transition, about 1 s before this call.
                callback.onBackground(lastCheckTime);
            }
        }
    });
    private static BackgroundListener callback;
    private static long lastCheckTime;
    private static long homeKeyTime;
    private static boolean wasInBackground;
    private static BroadcastReceiver homeKeyReceiver;

    public static void start(BackgroundListener callback)
    {
        try
        {
            BackgroundMonitor.callback = callback;
            reset();
            registerHomeKeyReceiver();
            scheduleBackgroundCheck();

        }
        catch (Throwable t)
        {
        }
    }

    private static void reset()
    {
        wasInBackground = false;
        lastCheckTime = 0;
        homeKeyTime = 0;
    }

    private static void registerHomeKeyReceiver()
    {
        // This guard keeps repeated start calls from registering a second receiver; stop sets the
        // field to null so the next start registers again.
        if (homeKeyReceiver == null)
        {
            homeKeyReceiver = new BroadcastReceiver()
            {
                public void onReceive(Context context, Intent intent)
                {
                    if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
                    {
                        String reason = intent.getStringExtra("reason");
                        if ((reason != null) && ((reason.equals("homekey")) || (reason.equals("recentapps"))))
                        {
                            homeKeyTime = System.currentTimeMillis();
                            // The key press cancels a callback still waiting out its 1 s delay, so
                            // a key press just after detection also suppresses it.
                            MainThreadScheduler.cancel(callbackTask);
                        }
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            // Registered on the application context, the same context stop unregisters it from.
            UPAdsSdk.getContext().getApplicationContext().registerReceiver(homeKeyReceiver, filter);
        }
    }

    private static void scheduleBackgroundCheck()
    {
        MainThreadScheduler.postDelayed(backgroundTask, 500L);
    }

    public static void stop()
    {
        try
        {
            MainThreadScheduler.cancel(backgroundTask);
            callback = null;

            if (homeKeyReceiver != null)
            {
                UPAdsSdk.getContext().getApplicationContext().unregisterReceiver(homeKeyReceiver);
                homeKeyReceiver = null;
            }

        }
        catch (Throwable t)
        {
        }
    }

    private static boolean isInBackground()
    {
        boolean result = false;
        try
        {
            // Up to API 21 the running-process list is scanned for this package. From API 22
            // getRunningAppProcesses returns only the calling app's processes, so the other branch
            // checks the first entry directly.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP)
            {
                if (!isAppForeground(UPAdsSdk.getContext().getApplicationContext()))
                {
                    result = true;
                }
            }
            else
            {
                ActivityManager manager = (ActivityManager) UPAdsSdk.getContext().getApplicationContext()
                        .getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.RunningAppProcessInfo topAppProcess = manager.getRunningAppProcesses().get(0);
                // Only IMPORTANCE_BACKGROUND counts as background here. A null or empty process
                // list throws inside the try and leaves the result false, which means foreground
                // and no notification.
                if ((topAppProcess != null) && (topAppProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND))
                {
                    return true;
                }
            }
        }
        catch (Throwable t)
        {
        }
        return result;
    }

    private static boolean isAppForeground(Context context)
    {
        boolean result = false;
        try
        {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfoList = activityManager.getRunningAppProcesses();
            if (runningAppProcessInfoList != null)
            {
                for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcessInfoList)
                {
                    // Only a process whose name equals the package name counts, so a process with
                    // a colon-suffixed name does not make the app foreground.
                    if ((processInfo.processName.equals(context.getPackageName())) && (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND))
                    {
                        result = true;
                        break;
                    }
                }
            }
        }
        catch (Throwable t)
        {

        }
        return result;
    }

    public interface BackgroundListener
    {
        /**
         * backgroundTime is the System.currentTimeMillis value taken by the poll that detected the
         * transition.
         */
        void onBackground(long backgroundTime);
    }
}
