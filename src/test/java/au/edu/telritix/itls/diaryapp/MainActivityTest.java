/*
 * Robolectric tests of MainActivity and the screens it opens. Each test seeds the default
 * preferences through setUser, builds the activity, then reads its views, the intents it started
 * and the alarms it scheduled. The map, trip and upload tests also call setUser, so its keys are
 * the baseline user all of them assume. Alarm checks compare sorted repeat intervals, so
 * scheduling order is never asserted.
 */
package au.edu.telritix.itls.diaryapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The main screen, settings, info and the online diary. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Uses commit so the values are on disk before the activity reads them. uid and pkey contain a
	 * space and an ampersand to exercise URL encoding. Callers pass an empty name to get an
	 * unfinished profile.
	 */
	static void setUser(String firstName) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("firstName", firstName).putString("lastName", "Smith").putString("activeCode", "abc")
				.putString("uid", "u 1").putString("pkey", "k&y").putString("sdate", "2026-12-14")
				.putString("edate", "2027-01-05").putInt("ddays", 2).commit();
	}

	@Test
	public void mainScreenShowsUserDataAndSetsTheAlarms() {
		setUser("Ann");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The stored dates are shown as weekday, day and month, without the year.
		assertEquals("Monday, 14 December", ((TextView) main.findViewById(R.id.sdateVal)).getText().toString());
		assertEquals("Tuesday, 5 January", ((TextView) main.findViewById(R.id.edateVal)).getText().toString());
		// A complete profile hides the instructions and starts no settings screen.
		assertEquals(View.GONE, main.findViewById(R.id.instructText).getVisibility());
		assertTrue(main.findViewById(R.id.btnShowDiary).isEnabled());
		assertEquals(null, shadowOf(main).getNextStartedActivity());

		// Three repeating alarms at 5 s, 303 s and 2 h. The boot test shows that the 303 s one is
		// the upload alarm as MainActivity arms it.
		assertEquals(Arrays.asList(5000L, 303000L, 7200000L), alarmIntervals());
	}

	/**
	 * Collects the repeat interval of every scheduled alarm and sorts it ascending, so comparisons
	 * ignore the order in which alarms were set.
	 */
	private static List<Long> alarmIntervals() {
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		List<Long> intervals = new ArrayList<Long>();
		for (ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
			intervals.add(alarm.getIntervalMs());
		}
		Collections.sort(intervals);
		return intervals;
	}

	@Test
	public void bootAndPowerRearmOnlyMissingAlarms() {
		setUser("Ann");
		Robolectric.buildActivity(MainActivity.class).setup();
		Application app = RuntimeEnvironment.getApplication();
		// Booting while all alarms exist must leave the same three intervals, so the rearm adds no
		// duplicates.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(5000L, 303000L, 7200000L), alarmIntervals());

		// FLAG_NO_CREATE fetches the existing upload PendingIntent. Cancelling both the alarm and
		// the PendingIntent makes the rearm check see it as missing.
		PendingIntent upload = PendingIntent.getBroadcast(app, 122713, new Intent(app, UploadReceiver.class), PendingIntent.FLAG_NO_CREATE);
		((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(upload);
		upload.cancel();
		app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		shadowOf(Looper.getMainLooper()).idle();
		// Only the upload alarm is re-added, now at 300000 ms instead of 303000, while the 5 s and
		// 2 h alarms stay as they were.
		assertEquals(Arrays.asList(5000L, 300000L, 7200000L), alarmIntervals());
	}

	@Test
	public void withoutUidOrNameAsksForActivationAndOpensSettings() {
		// An empty name, no uid and zero ddays model a profile that has not been activated yet.
		setUser("");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.remove("uid").putInt("ddays", 0).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("Activation may take up to 24 hours.", ((TextView) main.findViewById(R.id.txtMainAct)).getText().toString());
		assertFalse(main.findViewById(R.id.btnShowDiary).isEnabled());
		assertEquals(View.VISIBLE, main.findViewById(R.id.instructText).getVisibility());
		// The first started activity must be the settings screen, opened automatically for the
		// unfinished profile.
		Intent settings = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
		// the checks in onCreate and onResume bring the one settings screen to the front, none stacks another
		for (; settings != null; settings = shadowOf(main).getNextStartedActivity()) {
			assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, settings.getFlags());
		}
	}

	@Test
	public void settingsEditTheFourKeys() {
		// Each setter goes through the same persistence path as a user's edit, so the asserts
		// below read back what the screen stored.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		((EditTextPreference) settings.findPreference("firstName")).setText("Ann");
		((EditTextPreference) settings.findPreference("lastName")).setText("Smith");
		((EditTextPreference) settings.findPreference("activeCode")).setText("abc");
		((CheckBoxPreference) settings.findPreference("showTrips")).setChecked(true);
		Application app = RuntimeEnvironment.getApplication();
		assertEquals("Ann", PreferenceManager.getDefaultSharedPreferences(app).getString("firstName", ""));
		assertEquals("Smith", PreferenceManager.getDefaultSharedPreferences(app).getString("lastName", ""));
		assertEquals("abc", PreferenceManager.getDefaultSharedPreferences(app).getString("activeCode", ""));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("showTrips", false));
	}

	@Test
	public void menuOpensSettings() {
		setUser("Ann");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The settings menu item starts SettingsActivity.
		shadowOf(main).clickMenuItem(R.id.action_settings);
		assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void infoButtonOpensInfoText() {
		setUser("Ann");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btnInfo).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(InfoActivity.class.getName(), next.getComponent().getClassName());
		// Builds InfoActivity from the exact intent MainActivity started. It then walks from the
		// content root to the layout root to its first child, which assumes the text view is that
		// first child.
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class, next).setup().get();
		ViewGroup content = (ViewGroup) info.findViewById(android.R.id.content);
		TextView text = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		assertEquals(info.getString(R.string.info_text), text.getText().toString());
	}

	@Test
	public void diaryButtonOpensTheDiaryWithUidAndKeyEncoded() {
		setUser("Ann");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btnShowDiary).performClick();
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// uid and key are percent-encoded: the space becomes %20 and the ampersand %26, so the key
		// cannot split into an extra query parameter.
		assertEquals("https://www.diary-site.example/cyclingDiary/entry.php?uid=u%201&key=k%26y", browser.getDataString());
	}
}
