/*
 * Robolectric tests of the upload path. clickUpload presses MainActivity's upload button, and
 * runUploader runs the started AutoDataUploader on the test thread at a chosen battery level,
 * against a TestServer whose reply updates the stored profile and marks rows uploaded. The alarm
 * test calls UploadReceiver directly and checks the Wi-Fi reminder and the poll interval the
 * uploader sets. The last test pins down MySQLiteHelper's rules for what stays pending and what
 * gets deleted.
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
import android.database.DatabaseUtils;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The manual and the automatic upload, and the database rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	private final MySQLiteHelper db = new MySQLiteHelper(app);
	private final long now = System.currentTimeMillis();
	private TestServer server;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	/** Runs the started uploader as Android would, with the battery at the given level. */
	static void runUploader(Intent upload, int battery) {
		Application app = RuntimeEnvironment.getApplication();
		// BatteryUtil reads this sticky broadcast. A scale of 100 makes the level equal to the
		// percentage.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, battery).putExtra(BatteryManager.EXTRA_SCALE, 100));
		assertEquals(AutoDataUploader.class.getName(), upload.getComponent().getClassName());
		// doWakefulWork is called directly on the built service, so the upload finishes on the
		// test thread before the asserts run.
		Robolectric.buildService(AutoDataUploader.class, upload).create().get().doWakefulWork(upload);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String uploadNotice() {
		// The upload progress and result text are posted under notification id 0.
		return shadowOf(nm).getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	private MainActivity clickUpload() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btnUpload).performClick();
		// The button stays disabled while the upload runs, so a second tap cannot start another
		// one.
		assertFalse(main.findViewById(R.id.btnUpload).isEnabled());
		assertEquals("Uploading trips to server", uploadNotice());
		runUploader(shadowOf(main).getNextStartedService(), 80);
		return main;
	}

	@Test
	public void manualUploadPostsPendingRowsStoresUserDataAndReports() throws Exception {
		MainActivityTest.setUser("Ann");
		// with nothing recorded it still posts, and the reply activates the account
		server = new TestServer("tt2026-12-14 2027-01-10 ann%20!es!%201 k 0");
		prefs.edit().putString("uploadUrl", server.url()).commit();
		clickUpload();
		// With no rows, fileData is an empty array, but the post still goes out.
		assertEquals(0, new JSONObject(server.bodies.get(0)).getJSONArray("fileData").length());
		assertEquals("ann test 1", prefs.getString("uid", ""));
		assertEquals("2026-12-14", prefs.getString("sdate", ""));
		assertEquals("2027-01-10", prefs.getString("edate", ""));
		assertEquals("0 uploaded successfully, 0 uploads failed", uploadNotice());
		server.stop();

		db.addLocLine(now, now, -33.8, 151.2, 1f, 20f, 10, 1);
		db.addLocLine(now, now, -33.9, 151.1, 1f, 20f, 10, 0);
		long trip = db.addTripLine(now, 0);
		// The reply names the trip just added. Afterwards neither the uploaded locations nor the
		// trip are pending.
		server = new TestServer("1|2t" + trip + "t2026-12-14 2027-01-05 !es!%201 k%26y 3");
		prefs.edit().putString("uploadUrl", server.url()).commit();

		MainActivity main = clickUpload();
		JSONObject sent = new JSONObject(server.bodies.get(0));
		assertEquals("abc", sent.getString("actCode"));
		assertEquals(2, sent.getJSONArray("fileData").length());
		// Rows are sent in insertion order, so the second row's latitude sits at index 1.
		assertEquals(-33.9, sent.getJSONArray("fileData").getJSONObject(1).getDouble("lat"), 1e-9);
		assertEquals(trip, sent.getJSONArray("tripData").getJSONObject(0).getLong("tripid"));
		assertEquals(0, db.getLocsToUpload().get(0).size());
		// getPntsSince(0) still returns one of the two rows, so an upload does not delete every
		// location it sent.
		assertEquals(1, db.getPntsSince(0).get(0).size());
		assertEquals(0, db.getTripsToUpload().get(0).size());
		assertEquals("test 1", prefs.getString("uid", ""));
		assertEquals("k&y", prefs.getString("pkey", ""));
		assertEquals("2027-01-05", prefs.getString("edate", ""));
		assertEquals(3, prefs.getInt("ddays", 0));
		assertEquals("2 uploaded successfully, 0 uploads failed", uploadNotice());
		// The button is enabled again once the uploader has finished.
		assertTrue(main.findViewById(R.id.btnUpload).isEnabled());
	}

	@Test
	public void unreachableServerLeavesRowsPendingAndReportsThemFailed() {
		MainActivityTest.setUser("Ann");
		db.addLocLine(now, now, -33.8, 151.2, 1f, 20f, 10, 1);
		db.addLocLine(now, now, -33.9, 151.1, 1f, 20f, 10, 1);
		// Nothing is expected to listen on port 1, so every row fails.
		prefs.edit().putString("uploadUrl", "http://127.0.0.1:1/").commit();

		clickUpload();
		// Failed rows stay pending for the next attempt.
		assertEquals(2, db.getLocsToUpload().get(0).size());
		assertEquals("0 uploaded successfully, 2 uploads failed", uploadNotice());
	}

	/**
	 * Finds the alarm whose PendingIntent targets LocationPoller and returns its repeat interval,
	 * or -1 when there is none.
	 */
	private long pollInterval() {
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		for (ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
			if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(LocationPoller.class.getName())) {
				return alarm.getIntervalMs();
			}
		}
		return -1;
	}

	@Test
	public void alarmUploadRemindsOfWifiAndSetsThePollInterval() throws Exception {
		MainActivityTest.setUser("Ann");
		server = new TestServer("");
		prefs.edit().putString("uploadUrl", server.url()).putInt("wifiEnabled", 0).putLong("wifiNotifSent", 0)
				.putLong("wifiOffTime", now / 1000 - 3 * 60 * 60).commit();
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(false);

		// UploadReceiver starts AutoDataUploader with fromAlarm set, and the test then runs that
		// intent itself.
		new UploadReceiver().onReceive(app, new Intent());
		Intent upload = shadowOf(app).getNextStartedService();
		assertTrue(upload.getBooleanExtra("fromAlarm", false));
		// At 20% battery with Wi-Fi off, the reminder is posted with full defaults and polling
		// slows to every 30 s.
		runUploader(upload, 20);
		assertEquals(1, server.bodies.size());
		assertEquals(Notification.DEFAULT_ALL, shadowOf(nm).getNotification(1785322).defaults);
		assertEquals(30000, pollInterval());
		// dismissed, it comes back only two hours after it was sent, then without sound
		nm.cancel(1785322);
		// Right after a dismissal the reminder is not posted again, because wifiNotifSent is
		// recent.
		runUploader(upload, 20);
		assertNull(shadowOf(nm).getNotification(1785322));
		// Moving the send time three hours back makes the reminder due again, and the repost has
		// defaults 0.
		prefs.edit().putLong("wifiNotifSent", now / 1000 - 3 * 60 * 60).commit();
		runUploader(upload, 20);
		assertEquals(0, shadowOf(nm).getNotification(1785322).defaults);

		wifi.setWifiEnabled(true);
		// With Wi-Fi on and 80% battery, the reminder is removed and the 5 s poll is restored.
		runUploader(upload, 80);
		assertNull(shadowOf(nm).getNotification(1785322));
		assertEquals(5000, pollInterval());

		// An end date in the past switches polling to once every 12 hours.
		prefs.edit().putString("edate", "2025-01-01").commit();
		runUploader(upload, 80);
		assertEquals(12 * 60 * 60 * 1000, pollInterval());
	}

	@Test
	public void tripsStayPendingUntilCountedAndOnlyOldUploadedLocationsGo() {
		long a = db.addTripLine(now, 0);
		long b = db.addTripLine(now, 1);
		// setUploadTrip takes a comma-separated list of ids.
		db.setUploadTrip(a + "," + b);
		assertEquals(2, db.getTripsToUpload().get(0).size());
		// a is now marked twice and leaves the pending list, while b, marked once, stays pending.
		db.setUploadTrip("" + a);
		assertEquals((double) b, db.getTripsToUpload().get(0).get(0), 0);
		assertEquals(1, db.getTripsToUpload().get(0).size());
		// deleteTrips(2) removes only the trip marked twice; deleteTrips(1) then removes the trip
		// marked once as well.
		db.deleteTrips(2);
		assertEquals(1, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), MySQLiteHelper.TABLE_TRIPS));
		db.deleteTrips(1);
		assertEquals(0, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), MySQLiteHelper.TABLE_TRIPS));

		db.addLocLine(now - 30 * 60 * 1000, now, -33.8, 151.2, 1f, 20f, 10, 1);
		db.addLocLine(now - 10 * 60 * 1000, now, -33.8, 151.2, 1f, 20f, 10, 1);
		db.addLocLine(now - 30 * 60 * 1000, now, -33.8, 151.2, 1f, 20f, 10, 1);
		// Rows 1 and 2 are marked. deleteLocs removes only row 1, which is marked and 30 min old,
		// and keeps the marked 10 min old row and the unmarked row.
		db.setUploadLoc("1,2");
		db.deleteLocs();
		assertEquals(2, db.getPntsSince(0).get(0).size());
		assertEquals(1, db.getLocsToUpload().get(0).size());
	}
}
