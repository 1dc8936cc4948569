/*
 * Process-wide holder of the current Activity, kept through a WeakReference so that holding it
 * here does not keep a finished Activity in memory.
 */
package com.calnetro.flk.wj_api;

import android.app.Activity;

import java.lang.ref.WeakReference;

//当前显示的Activity, wjApp的对话框和网络进度框都显示在它上面
public class myActivityManager {
    private static myActivityManager sInstance = new myActivityManager();
    private WeakReference<Activity> sCurrentActivityWeakRef;

    public static myActivityManager getInstance() {
        return sInstance;
    }

    public Activity getCurrentActivity() {
        // Null both before any setCurrentActivity call and after the referenced Activity has been
        // garbage-collected.
        return sCurrentActivityWeakRef == null ? null : sCurrentActivityWeakRef.get();
    }

    public void setCurrentActivity(Activity activity) {
        sCurrentActivityWeakRef = new WeakReference<Activity>(activity);
    }
}
