/*
 * Keeps one lazily created, process-wide stack of activities: screens register through
 * addActivity, and AppExit finishes each one not already finishing, then empties the stack.
 */
package com.bralalix.game;

import android.app.Activity;
import android.content.Context;

import java.util.Stack;

public class ApplicationManager {
    private static ApplicationManager instance;
    private final Stack<Activity> activityStack = new Stack<>();

    /**
     * Synchronized so concurrent first calls cannot create two instances.
     */
    public static synchronized ApplicationManager getAppManager() {
        if (instance == null) {
            instance = new ApplicationManager();
        }
        return instance;
    }

    public void addActivity(Activity activity) {
        activityStack.add(activity);
    }

    /**
     * 退出应用：结束所有Activity
     */
    public void AppExit(Context context) {
        for (Activity activity : activityStack) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activityStack.clear();
    }
}
