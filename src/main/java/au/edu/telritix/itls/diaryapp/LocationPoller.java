/*
 * When the alarm fires, onReceive reads the settings from the extras, registers one shared
 * listener on every enabled provider and posts a timeout on the main looper. goAsync keeps the
 * broadcast open until that listener calls finish. The listener's done flag lets only the first of
 * a live fix or the timeout act, so the completion intent goes out once. A null fix falls back to
 * the first listed provider that has a last known location.
 */
package au.edu.telritix.itls.diaryapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Target of the location-poll alarm. Asks the providers named in the LocationPollerParameter
 * extras for one fix and waits at most the timeout, then broadcasts the completion intent with
 * the fix, or the last known one, under EXTRA_LOCATION.
 */
public class LocationPoller extends BroadcastReceiver {
	public static final String EXTRA_LOCATION = "location";

	@Override
	public void onReceive(Context context, Intent intent) {
		final Context appContext = context.getApplicationContext();
		final LocationPollerParameter parameter = new LocationPollerParameter(intent.getExtras());
		final LocationManager lm = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
		// The pending result is released only by result.finish inside the listener, on both the
		// fix path and the timeout path.
		final PendingResult result = goAsync();
		final Handler handler = new Handler(Looper.getMainLooper());

		// the first of a fix or the timeout broadcasts and ends the poll
		final Runnable[] timeout = new Runnable[1];
		final LocationListener listener = new LocationListener() {
			private boolean done = false;

			@Override
			public void onLocationChanged(Location location) {
				if (done) {
					return;
				}
				// The flag is set before any other work, so a fix that follows the timeout, or a
				// timeout that follows a fix, returns at once.
				done = true;
				handler.removeCallbacks(timeout[0]);
				lm.removeUpdates(this);
				if (location == null) {
					for (String provider : parameter.getProviders()) {
						location = lm.getLastKnownLocation(provider);
						if (location != null) {
							break;
						}
					}
				}
				Intent toBroadcast = new Intent(parameter.getIntentToBroadcastOnCompletion());
				toBroadcast.putExtra(EXTRA_LOCATION, location);
				appContext.sendBroadcast(toBroadcast);
				result.finish();
			}

			@Override
			public void onProviderDisabled(String provider) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}
		};
		timeout[0] = new Runnable() {
			@Override
			public void run() {
				// A null location marks the timeout path and selects the last-known fallback.
				listener.onLocationChanged((Location) null);
			}
		};

		boolean asked = false;
		for (String provider : parameter.getProviders()) {
			if (lm.isProviderEnabled(provider)) {
				// Zero minimum time and distance take the first fix that comes. Callbacks run on
				// the main looper, the same thread as the timeout, so the done flag needs no
				// locking.
				lm.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
				asked = true;
			}
		}
		if (asked) {
			handler.postDelayed(timeout[0], parameter.getTimeout());
		} else {
			// no provider can answer: hand on the last known fix at once
			timeout[0].run();
		}
	}
}
