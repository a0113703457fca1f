/*
 * Keeps lists of listeners for each activity and passes that activity's pause, resume and destroy
 * events on to them. The first call to register creates one shared helper instance. If the device
 * runs API 14 or later and an Application is given, that call also installs a single
 * ActivityLifecycleCallbacks on the Application. Later calls skip the install once it has
 * succeeded. The callbacks find the activity's listener set in a weak map and notify each listener
 * in it. A destroy event also drops the activity's entry, and unregister removes a listener from
 * every activity's set.
 */
package com.appbrain.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.appbrain.util.ActivityUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

public final class ActivityLifecycleHelper {
	private static ActivityLifecycleHelper instance;
	/**
	 * Becomes true only once callbacks are installed on an Application, so failed attempts are
	 * retried on later register calls.
	 */
	private static boolean callbacksRegistered;

	/**
	 * Implement this interface to receive lifecycle events such as onPause()
	 * onResume() and onDestroy(). Unregister this listener through
	 * {@link #unregister(LifecycleListener)}.
	 */
	public interface LifecycleListener {
		/**
		 * Called when the corresponding activity is paused.
		 */
		void onPause();

		/**
		 * Called when the corresponding activity is resumed.
		 */
		void onResume();

		/**
		 * Called when the corresponding activity is destroyed.
		 */
		void onDestroy();
	}

	/**
	 * Maps each Activity to a Set of LifecycleListener; weak keys let an activity's entry vanish
	 * once the activity itself is garbage collected.
	 */
	WeakHashMap listenersByActivity = new WeakHashMap();

	/**
	 * Gets Application instance from a Context.
	 * @param context Context can be Activity, Application or something else.
	 */
	public static Application getApplication(Context context) {
		Context appContext = context.getApplicationContext();
		// The application context is normally the Application; otherwise this falls back to the
		// Activity found from the context, returning null when there is none.
		if (appContext instanceof Application) {
			return (Application) appContext;
		}
		Activity activity = ActivityUtils.getActivity(context);
		return activity == null ? null : activity.getApplication();
	}

	/**
	 * Registers a listener for the lifecycle events of the given activity.
	 * Nothing is registered if the activity is null or already destroyed.
	 *
	 * @return The passed listener.
	 */
	public static LifecycleListener register(Application application,
											 final Activity activity,
											 final LifecycleListener listener) {
		if (instance == null || !callbacksRegistered) {
			// Reuses an existing instance so listeners stored by earlier calls are kept when only
			// the callback install is retried.
			final ActivityLifecycleHelper helper = instance = instance == null ? new ActivityLifecycleHelper() : instance;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				Log.println(
					Log.WARN, "AppBrain",
					"Can't register lifecycle listener on Android " + Build.VERSION.RELEASE +
						". Mediated ads may not work optimally.");
			}
			else if (application == null) {
				Log.println(
					Log.WARN, "AppBrain",
					"Application not found from Context, couldn't register lifecycle listener. " +
						"Mediated ads may not work optimally.");
			}
			else {
				// Set before installing, so installation happens at most once across all calls.
				callbacksRegistered = true;
				application.registerActivityLifecycleCallbacks(
					new Application.ActivityLifecycleCallbacks() {
						@Override
						public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
						}

						@Override
						public void onActivityStarted(Activity activity) {
						}

						@Override
						public void onActivityResumed(Activity activity) {
							Set set = (Set) helper.listenersByActivity.get(activity);
							// Iterates a copy so a listener may unregister itself during onResume
							// without disturbing the live set.
							Iterable listeners = set == null ? Collections.emptyList() : new ArrayList(set);
							for (Iterator i = listeners.iterator(); i.hasNext(); ) {
								LifecycleListener listener = (LifecycleListener) i.next();
								listener.onResume();
							}
						}

						@Override
						public void onActivityPaused(Activity activity) {
							Set set = (Set) helper.listenersByActivity.get(activity);
							// Same copy-then-iterate as for resume, so listeners can unregister
							// inside onPause.
							Iterable listeners = set == null ? Collections.emptyList() : new ArrayList(set);
							for (Iterator i = listeners.iterator(); i.hasNext(); ) {
								LifecycleListener listener = (LifecycleListener) i.next();
								listener.onPause();
							}
						}

						@Override
						public void onActivityStopped(Activity activity) {
						}

						@Override
						public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
						}

						@Override
						public void onActivityDestroyed(Activity activity) {
							// Removing the entry first means later events for this activity find
							// no listeners; the removed set is then iterated directly.
							Set set = (Set) helper.listenersByActivity.remove(activity);
							if (set != null) {
								for (Iterator i = set.iterator(); i.hasNext(); ) {
									LifecycleListener listener = (LifecycleListener) i.next();
									listener.onDestroy();
								}
							}
						}
					});
			}
		}

		ActivityLifecycleHelper helper = instance;
		// Below API 14 nothing is stored, because no callbacks exist to deliver events to it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (activity == null) {
				Log.println(
					Log.WARN, "AppBrain", "Activity not found from Context, couldn't register " +
						"lifecycle listener. Mediated ads may not work optimally.");
			}
			else if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) ||
				(!activity.isDestroyed())) {
				Set listeners = (Set) helper.listenersByActivity.get(activity);
				if (listeners == null) {
					// A HashSet keeps a listener that is registered twice for the same activity
					// only once.
					listeners = new HashSet();
					helper.listenersByActivity.put(activity, listeners);
				}
				listeners.add(listener);
			}
		}
		// Returning the argument lets callers register and keep the reference in one expression.
		return listener;
	}

	/**
	 * Unregisters the lifecycle listener that you previously registered.
	 */
	public static void unregister(LifecycleListener listener) {
		if (instance != null) {
			// Scans every activity's set, so a listener registered for several activities is
			// removed from all; sets left empty stay in the map.
			Iterator i = instance.listenersByActivity.values().iterator();
			while (i.hasNext()) {
				Set set = (Set) i.next();
				set.remove(listener);
			}
		}
	}
}
