/*
 * Turns each completion broadcast into a LoggerService start. The location extra is not forwarded,
 * so the service obtains its fixes itself.
 */
package au.edu.telritix.itls.diaryapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives LocationPoller's completion broadcast and starts LoggerService, which stores the fix
 * and follows the trip state.
 */
public class LocationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, LoggerService.class));
	}
}
