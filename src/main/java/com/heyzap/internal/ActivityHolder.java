/*
 * Holds the context the library got and the activity currently on screen, and lets other code be
 * told when that activity is set. Lifecycle callbacks call setActivity on each resume. setActivity
 * stores the activity and then hands each listener to its own executor.
 */
package com.heyzap.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/** The context the library was started with, and the activity on screen. */
public final class ActivityHolder {
    public final Context context;
    /**
     * Volatile, so a read from another thread sees the latest activity without locking.
     */
    public volatile Activity activity;
    private final List<Runnable> activityListeners = new ArrayList<Runnable>();

    public ActivityHolder(Context context) {
        this.context = context;
        // Starts with the context itself when it is an activity; otherwise there is no activity
        // until one resumes.
        this.activity = context instanceof Activity ? (Activity) context : null;
        // Follows the activity on screen: each resumed activity becomes the current one.
        if (context.getApplicationContext() instanceof Application) {
            ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityResumed(Activity resumed) {
                    // Runs on every resume, also when the same activity resumes again, so
                    // listeners fire then too.
                    setActivity(resumed);
                }

                @Override
                public void onActivityCreated(Activity created, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityStarted(Activity started) {
                }

                @Override
                public void onActivityPaused(Activity paused) {
                }

                @Override
                public void onActivityStopped(Activity stopped) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity saved, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity destroyed) {
                }
            });
        }
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
        List<Runnable> listeners;
        synchronized (activityListeners) {
            // Copies the list under its lock and runs the copies outside it, so a listener added
            // meanwhile does not disturb the loop and no lock is held while executors are called.
            listeners = new ArrayList<Runnable>(activityListeners);
        }
        for (Runnable listener : listeners) {
            listener.run();
        }
    }

    /** The listener runs on the executor whenever the activity changes. */
    public void addActivityListener(final Runnable listener, final Executor executor) {
        synchronized (activityListeners) {
            // Listeners are only ever added. Each wrapper posts the listener to its executor
            // rather than running it on the thread that set the activity.
            activityListeners.add(new Runnable() {
                @Override
                public void run() {
                    executor.execute(listener);
                }
            });
        }
    }
}
