/*
 * Process-wide registry of live activities kept in the order they were added, so the last one
 * added counts as the top. The finish methods walk this registry to close one class of screen or
 * every screen, and AppExit then ends the process.
 */
package com.milatec.dink5.mylibrary.app;

import android.app.Activity;
import android.content.Context;
import android.os.Process;

import java.util.ArrayList;
import java.util.Stack;

/** Stack of the open activities. */
public class AppManager {
    private static final AppManager instance = new AppManager();
    private final Stack<Activity> activityStack = new Stack<>();

    public static AppManager getInstance() {
        return instance;
    }

    public void addActivity(Activity activity) {
        activityStack.add(activity);
    }

    public void removeActivity(Activity activity) {
        activityStack.remove(activity);
    }

    public Activity getTopActivity() {
        // Throws NoSuchElementException when nothing is registered.
        return activityStack.lastElement();
    }

    public void killActivity(Class<?> cls) {
        // Iterates a copy so the stack may change while activities are finishing.
        for (Activity activity : new ArrayList<>(activityStack)) {
            if (activity.getClass().equals(cls)) activity.finish();
        }
    }

    public void killAllActivity() {
        for (Activity activity : new ArrayList<>(activityStack)) activity.finish();
        activityStack.clear();
    }

    public void AppExit(Context context) {
        killAllActivity();
        Process.killProcess(Process.myPid());
    }
}
