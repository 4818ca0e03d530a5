/*
 * Robolectric tests of the chain from poll to log and of trip detection. firePollAlarm arms
 * MainActivity's alarms and fires the 5 s one into LocationPoller, while fix drives a single
 * LoggerService poll with a network fix. Trip state sits in the recStatus preferences (inTrip,
 * numOutside, baseLat, numSinceStart) and trip rows sit in MySQLiteHelper, read back through the
 * columns of getTripsToUpload. prompt checks the confirmation notification's text, time and target
 * screen.
 */
package au.edu.telritix.itls.diaryapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Location polling, trip start and end detection and their confirmations. */
@RunWith(RobolectricTestRunner.class)
public class TripTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	/**
	 * The trip-state file the service writes; the asserts read numOutside, inTrip and baseLat from
	 * it.
	 */
	private final SharedPreferences status = app.getSharedPreferences("recStatus", Context.MODE_MULTI_PROCESS);
	private final MySQLiteHelper db = new MySQLiteHelper(app);
	/**
	 * Created on the first fix and reused, so state held by the service instance carries across
	 * polls within one test.
	 */
	private LoggerService logger;

	@Before
	public void enableNetwork() {
		// Only the network provider is enabled, so LocationPoller's enabled check passes and the
		// simulated network fixes reach the listeners.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	private static Location at(String provider, double lat, double lng, float acc) {
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setAccuracy(acc);
		// Stamped with the current time so the service's freshness checks treat the fix as
		// current.
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/** One poll as LoggerService gets it: a start command, then the network fix. */
	private void fix(double lat, double lng, float acc) {
		if (logger == null) {
			logger = Robolectric.buildService(LoggerService.class).create().get();
		}
		// The start command makes the service request a fix, simulateLocation delivers it, and
		// idling runs the callbacks that follow.
		logger.onStartCommand(new Intent(app, LoggerService.class), 0, 1);
		shadowOf(lm).simulateLocation(at(LocationManager.NETWORK_PROVIDER, lat, lng, acc));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Notification prompt(String text, Class<?> opens, long tripid) {
		Notification prompt = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(9789);
		// The expected time is now minus 90 s for a start prompt and minus 240 s for an end
		// prompt, formatted as HH:mm. For example, a start prompt checked at 10:05:30 reads 10:04.
		String about = String.format("%1$tH:%1$tM", System.currentTimeMillis() - (opens == ConfTripStart.class ? 90 : 240) * 1000);
		assertEquals(text + about + "?", prompt.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent intent = shadowOf(prompt.contentIntent).getSavedIntent();
		assertEquals(opens.getName(), intent.getComponent().getClassName());
		assertEquals(tripid, intent.getLongExtra("tripid", -1));
		return prompt;
	}

	private int trips() {
		// Counts the pending trips; column 0 of getTripsToUpload holds the trip ids.
		return db.getTripsToUpload().get(0).size();
	}

	/**
	 * Returns the last value in one column of pending trips. Column 0 is the id, column 2 the kind
	 * (0 start, 1 end) and column 3 the answer (1 yes, 0 no).
	 */
	private double last(int column) {
		ArrayList<Double> values = db.getTripsToUpload().get(column);
		return values.get(values.size() - 1);
	}

	/** Opens the main screen and fires the poll alarm it sets. */
	private void firePollAlarm() throws Exception {
		MainActivityTest.setUser("Ann");
		Robolectric.buildActivity(MainActivity.class).setup();
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		for (ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
			// The 5 s alarm is the poll alarm, and sending its PendingIntent triggers
			// LocationPoller as the alarm would.
			if (alarm.getIntervalMs() == 5000) {
				alarm.operation.send();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pollWithoutAFixHandsOnTheLastKnownOneAtTheTimeout() throws Exception {
		Location known = at(LocationManager.NETWORK_PROVIDER, -33.7, 151.1, 50);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, known);
		firePollAlarm();
		// At 24 s nothing has started. One more second passes the 25 s timeout, the fallback fix
		// is broadcast, and LocationReceiver starts LoggerService.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(24));
		assertNull(shadowOf(app).getNextStartedService());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(LoggerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		// No live fix arrived, so the completion broadcast carries the last known network fix.
		assertEquals(known, broadcasts.get(broadcasts.size() - 1).getParcelableExtra(LocationPoller.EXTRA_LOCATION));
	}

	@Test
	public void pollAlarmHandsTheFixToLoggerServiceWhichStoresIt() throws Exception {
		firePollAlarm();
		// A live fix before the timeout ends the poll at once.
		shadowOf(lm).simulateLocation(at(LocationManager.NETWORK_PROVIDER, -33.8, 151.2, 30));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(LoggerService.class.getName(), started.getComponent().getClassName());

		Location gps = at(LocationManager.GPS_PROVIDER, -33.7, 151.1, 5);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
		// The service stores the fresh GPS last-known fix as well as the network fix. Column 8 is
		// 0 on the GPS row and 1 on the network row.
		logger = Robolectric.buildService(LoggerService.class, started).create().startCommand(0, 1).get();
		shadowOf(lm).simulateLocation(at(LocationManager.NETWORK_PROVIDER, -33.8, 151.2, 30));
		shadowOf(Looper.getMainLooper()).idle();
		ArrayList<ArrayList<Double>> stored = db.getLocsToUpload();
		assertEquals(2, stored.get(0).size());
		assertEquals(-33.7, stored.get(3).get(0), 1e-6);
		assertEquals(0, stored.get(8).get(0), 0);
		assertEquals(-33.8, stored.get(3).get(1), 1e-6);
		assertEquals(1, stored.get(8).get(1), 0);

		// a GPS fix 30 s old or more is not stored
		gps.setTime(System.currentTimeMillis() - 31 * 1000);
		fix(-33.8, 151.2, 30);
		assertEquals(3, db.getLocsToUpload().get(0).size());
		// Only the network fix is added, so the third row has 1 in column 8.
		assertEquals(1, db.getLocsToUpload().get(8).get(2), 0);
	}

	@Test
	public void eighteenFixesAwayFromTheBaseStartATrip() {
		// The first fix, at -33.8, is the position the later inside fixes match.
		fix(-33.8, 151.2, 30);
		// an earlier trip's prompt does not lend its trip id to this one
		logger.createNotification(1, 1000);
		// an inaccurate fix far away does not count, an inside one lowers the count, never below 0
		fix(-33.9, 151.2, 500);
		fix(-33.8, 151.2, 30);
		// The 500 m fix is ignored, and the inside fix keeps the count at 0 instead of -1.
		assertEquals(0, status.getInt("numOutside", -1));
		for (int i = 0; i < 17; i++) {
			// Accuracy 400 still counts, unlike 500, so seventeen of these bring the count to 17.
			fix(-33.9, 151.2, 400);
		}
		fix(-33.8, 151.2, 30);
		// The inside fix lowers 17 to 16.
		assertEquals(16, status.getInt("numOutside", -1));
		fix(-33.9, 151.2, 30);
		assertFalse(status.getBoolean("inTrip", false));
		assertEquals(0, trips());
		// The count goes 16, then 17, then 18; the eighteenth outside fix starts the trip and
		// records a start row of kind 0.
		fix(-33.9, 151.2, 30);
		assertTrue(status.getBoolean("inTrip", false));
		assertEquals(1, trips());
		assertEquals(0, last(2), 0);
		// The prompt must carry the new trip's id, not the 1 from the earlier notification.
		prompt("Did you start a trip at about ", ConfTripStart.class, (long) last(0));
	}

	@Test
	public void fiftyFixesNearTheNewestInFiveMinutesEndTheTripOnce() {
		status.edit().putBoolean("inTrip", true).commit();
		// the polls of the last four minutes, 5 s apart
		long now = System.currentTimeMillis();
		for (int i = 1; i < 50; i++) {
			// Forty-nine rows, 5 s to 245 s old, lie at most 0.00245 degrees of longitude from the
			// newest position.
			db.addLocLine(now - i * 5000, now - i * 5000, -33.9, 151.2 + i * 0.00005, 0f, 30f, 0, 1);
		}
		// After this fix there is no end row yet; the next poll records it.
		fix(-33.9, 151.2, 30);
		logger.createNotification(2, 1000);
		assertEquals(0, trips());
		fix(-33.9, 151.2, 30);
		assertEquals(1, trips());
		assertEquals(1, last(2), 0);
		prompt("Did you finish your trip at about ", ConfTripEnd.class, (long) last(0));
		assertFalse(status.getBoolean("inTrip", true));
		// Ending clears inTrip and numOutside and moves the base to the trip's last position.
		assertEquals(0, status.getInt("numOutside", -1));
		assertEquals(-33.9, status.getFloat("baseLat", 0), 1e-4);
		// One more nearby fix adds no second end row, so a trip ends only once.
		fix(-33.9, 151.2, 30);
		assertEquals(1, trips());
	}

	private <T extends android.app.Activity> T confirm(Class<T> screen, long tripid, int button) {
		// The tripid extra tells the confirmation screen which row to update.
		T activity = Robolectric.buildActivity(screen, new Intent(app, screen).putExtra("tripid", tripid)).setup().get();
		activity.findViewById(button).performClick();
		// Either button records the answer and closes the screen.
		assertTrue(activity.isFinishing());
		return activity;
	}

	@Test
	public void tripStartConfirmationIsStored() {
		long trip = db.addTripLine(System.currentTimeMillis(), 0);
		confirm(ConfTripStart.class, trip, R.id.btnTripStartY);
		assertEquals(1, last(3), 0);
		assertTrue(status.getBoolean("inTrip", false));

		status.edit().putInt("numOutside", 18).commit();
		// Answering no to a start cancels the trip: numOutside drops from 18 to 0 and inTrip
		// becomes false.
		confirm(ConfTripStart.class, trip, R.id.btnTripStartN);
		assertEquals(0, last(3), 0);
		assertEquals(0, status.getInt("numOutside", -1));
		assertFalse(status.getBoolean("inTrip", true));
	}

	@Test
	public void tripEndConfirmationIsStored() {
		long trip = db.addTripLine(System.currentTimeMillis(), 1);
		confirm(ConfTripEnd.class, trip, R.id.btnTripEndY);
		assertEquals(1, last(3), 0);

		status.edit().putInt("numSinceStart", 5).putInt("numOutside", 3).putFloat("baseLat", -33.9f).commit();
		// Answering no to an end resumes the trip: the counters and the base are cleared and
		// inTrip is set back to true.
		confirm(ConfTripEnd.class, trip, R.id.btnTripEndN);
		assertEquals(0, last(3), 0);
		assertEquals(0, status.getInt("numSinceStart", -1));
		assertEquals(0, status.getInt("numOutside", -1));
		assertEquals(0, status.getFloat("baseLat", -999), 0);
		assertTrue(status.getBoolean("inTrip", false));
	}
}
