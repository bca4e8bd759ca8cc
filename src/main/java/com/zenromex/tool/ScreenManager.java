/*
 * Singleton stack of weak references to pushed activities, so a finished activity can still be
 * garbage collected.
 */
package com.zenromex.tool;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.Stack;

/**
 * 记录打开的界面（弱引用，界面关闭后不会被这里留住）
 */
public class ScreenManager {

	private static ScreenManager instance;
	private Stack<WeakReference<Activity>> activityStack = new Stack<WeakReference<Activity>>();

	private ScreenManager() {
	}

	/**
	 * Synchronized lazy creation keeps one shared stack for all callers.
	 */
	public static synchronized ScreenManager getScreenManager() {
		if (instance == null) {
			instance = new ScreenManager();
		}
		return instance;
	}

	public void pushActivity(Activity activity) {
		activityStack.push(new WeakReference<Activity>(activity));
	}
}
