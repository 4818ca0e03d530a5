/*
 * Stand-in for the cwac-wakeful library's WakefulIntentService, which no registry here serves.
 * It has only the members the app calls: sendWakefulWork takes a partial wake lock and starts
 * the service; the work runs in doWakefulWork on the IntentService's thread, then the lock is
 * released.
 */
package com.commonsware.cwac.wakeful;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * Unlike the library, which also has a sendWakefulWork overload taking the service class, this
 * stub offers only the form taking an Intent.
 */
public abstract class WakefulIntentService extends IntentService {
	private static PowerManager.WakeLock wakeLock;

	public WakefulIntentService(String name) {
		super(name);
	}

	protected abstract void doWakefulWork(Intent intent);

	private static synchronized PowerManager.WakeLock getLock(Context context) {
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WakefulIntentService");
		}
		return wakeLock;
	}

	public static void sendWakefulWork(Context context, Intent intent) {
		getLock(context).acquire();
		context.startService(intent);
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		try {
			doWakefulWork(intent);
		} finally {
			// a service started without sendWakefulWork holds no lock
			PowerManager.WakeLock lock = getLock(this);
			if (lock.isHeld()) {
				lock.release();
			}
		}
	}
}
