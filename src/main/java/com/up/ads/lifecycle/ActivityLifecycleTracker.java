/*
 * Forwards activity resumes from the Android Application to every ResumeListener added through
 * addListener, and passes the resumed activity's local class name. Names that equal an entry on a
 * fixed name list, or start with an entry on a fixed prefix list, are skipped; both lists are
 * filled once from AdsConstants when the class loads. All state is static and shared across the
 * process. register installs the callback at most once. Listeners may be added before or after it,
 * because the callback reads the list on each resume.
 */
package com.up.ads.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;

import static com.up.ads.strings.AdsConstants.*;

public class ActivityLifecycleTracker
{
    /**
     * Set by the first register call that gets a non-null Application, so one callback serves the
     * whole process; a null Application leaves it false and a later call can still register.
     */
    private static boolean registered;
    /**
     * Exact local class names to skip, matched with equals through ArrayList.contains.
     */
    private static ArrayList<String> ignoredNames = new ArrayList<String>();
    /**
     * Name starts to skip: any name that begins with one of these entries is skipped as well.
     */
    private static ArrayList<String> ignoredPrefixes = new ArrayList<String>();
    /**
     * Kept in insertion order. Nothing removes entries and duplicates are kept, so a listener
     * added twice is called twice per resume.
     */
    private static ArrayList<ResumeListener> listeners;

    static
    {
        ignoredNames.add(ADS_KEY_1);
        ignoredNames.add(ADS_KEY_2);
        ignoredNames.add(ADS_KEY_3);
        ignoredNames.add(ADS_KEY_4);
        ignoredNames.add(ADS_KEY_5);
        ignoredNames.add(ADS_KEY_6);
        ignoredNames.add(ADS_KEY_7);
        ignoredNames.add(ADS_KEY_8);
        ignoredNames.add(ADS_KEY_9);
        ignoredNames.add(ADS_KEY_10);
        ignoredNames.add(ADS_KEY_11);
        ignoredNames.add(ADS_KEY_12);
        ignoredNames.add(ADS_KEY_13);
        ignoredNames.add(ADS_KEY_14);
        ignoredNames.add(ADS_KEY_15);
        ignoredNames.add(ADS_KEY_16);
        ignoredNames.add(ADS_KEY_17);
        ignoredNames.add(ADS_KEY_18);
        ignoredNames.add(ADS_KEY_19);
        ignoredNames.add(ADS_KEY_20);
        ignoredNames.add(ADS_KEY_21);
        ignoredNames.add(ADS_KEY_22);
        ignoredNames.add(ADS_KEY_23);
        ignoredPrefixes.add(ADS_KEY_24);
        ignoredPrefixes.add(ADS_KEY_25);
        ignoredPrefixes.add(ADS_KEY_26);
        ignoredPrefixes.add(ADS_KEY_27);
        ignoredPrefixes.add(ADS_KEY_28);
        ignoredPrefixes.add(ADS_KEY_29);
        ignoredPrefixes.add(ADS_KEY_30);
        ignoredPrefixes.add(ADS_KEY_31);
        ignoredPrefixes.add(ADS_KEY_32);
        ignoredPrefixes.add(ADS_KEY_33);
        ignoredPrefixes.add(ADS_KEY_34);
        ignoredPrefixes.add(ADS_KEY_35);
        ignoredPrefixes.add(ADS_KEY_36);
        ignoredPrefixes.add(ADS_KEY_37);
        ignoredPrefixes.add(ADS_KEY_38);
        ignoredPrefixes.add(ADS_KEY_39);
        ignoredPrefixes.add(ADS_KEY_40);
        ignoredPrefixes.add(ADS_KEY_41);
        ignoredPrefixes.add(ADS_KEY_42);
        ignoredPrefixes.add(ADS_KEY_43);
        ignoredPrefixes.add(ADS_KEY_44);

        listeners = new ArrayList<ResumeListener>();
    }

    public static void addListener(ResumeListener listener)
    {
        listeners.add(listener);
    }

    public static void register(Application application)
    {

        if ((!registered) && (application != null))
        {
            registered = true;
            // Registered on the Application rather than on one activity, so resumes of every
            // activity in the process arrive here on the main thread; only the resume callback
            // does any work.
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks()
            {
                public void onActivityCreated(Activity activity, Bundle savedInstanceState)
                {
                }

                public void onActivityStarted(Activity activity)
                {
                }

                public void onActivityResumed(Activity activity)
                {
                    // getLocalClassName drops the application's package prefix for activities
                    // inside that package and returns the full class name otherwise, so list
                    // entries match only when written in that same form.
                    String name = activity.getLocalClassName();
                    // Screens on the ignore lists, by name or by prefix, reach no listener.
                    boolean ignored = ignoredNames.contains(name);
                    for (String prefix : ignoredPrefixes)
                    {
                        // Once a prefix has matched, || skips the remaining startsWith calls,
                        // though the loop still walks every prefix.
                        ignored = ignored || name.startsWith(prefix);
                    }
                    if (ignored)
                    {
                        return;
                    }
                    // Listeners run one after another in the order they were added, synchronously
                    // inside the resume callback.
                    for (ResumeListener listener : listeners)
                    {
                        listener.onResumed(name);
                    }
                }

                public void onActivityPaused(Activity activity)
                {
                }

                public void onActivityStopped(Activity activity)
                {
                }

                public void onActivitySaveInstanceState(Activity activity, Bundle outState)
                {
                }

                public void onActivityDestroyed(Activity activity)
                {
                }
            });
        }
    }

    public interface ResumeListener
    {
        void onResumed(String activityName);
    }
}
