/*
 * Reads the battery charge as a percentage from the sticky battery broadcast, without keeping a
 * receiver registered.
 */
package au.edu.telritix.itls.diaryapp;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class BatteryUtil {

	/**
	 * Battery level in percent, read from the sticky ACTION_BATTERY_CHANGED broadcast.
	 */
	public static float batteryLevel(Context context) {
		// Registering a null receiver only returns the current sticky intent and subscribes to
		// nothing.
		Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		// Float math keeps fractions: level 45 of scale 50 gives 90.0, and 1 of 3 gives about
		// 33.33.
		return level * 100.0f / scale;
	}
}
