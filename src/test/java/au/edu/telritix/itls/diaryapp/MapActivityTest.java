/*
 * Tests MapActivity against a TestServer. startMap points mapDataUrl at the server and builds the
 * screen, and openMap then pumps the main looper until the loading dialog closes. The first reply
 * answers the dates request and the second answers the selected day's points. Requests are checked
 * through the bodies the server kept. stopServer runs after every test to free the port.
 */
package au.edu.telritix.itls.diaryapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The map of recorded days. */
@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {
	private TestServer server;

	@After
	public void stopServer() {
		server.stop();
	}

	private MapActivity startMap(String... replies) throws Exception {
		MainActivityTest.setUser("Ann");
		server = new TestServer(replies);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("mapDataUrl", server.url()).commit();
		return Robolectric.buildActivity(MapActivity.class).setup().get();
	}

	private MapActivity openMap(String... replies) throws Exception {
		MapActivity map = startMap(replies);
		// the screen's tasks fetch in the background; the loading dialog closes when they are done
		for (int i = 0; i < 100 && ShadowDialog.getLatestDialog().isShowing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return map;
	}

	@Test
	public void mapShowsTheLastDayOfTheServersDates() throws Exception {
		MapActivity map = openMap("{\"vals\":[\"2026-12-14\",\"2026-12-15\"],\"labs\":[\"Monday, 14 December\",\"Tuesday, 15 December\"]}",
				"{\"lats\":[-33.8,-33.9,-33.85],\"lngs\":[151.2,151.1,151.15],\"cls\":[0,1,2],"
				+ "\"markers\":[[-33.8,151.2],[-33.85,151.15]],\"box\":[-33.8,151.2,-33.9,151.1]}");
		Spinner dates = (Spinner) map.findViewById(R.id.dateSelect);
		assertEquals(2, dates.getCount());
		// The spinner preselects the last date the server listed.
		assertEquals("Tuesday, 15 December", dates.getSelectedItem());
		// The first POST asks for the dates and the second asks for the selected day's data.
		assertEquals("getDates", new JSONObject(server.bodies.get(0)).getString("function"));
		assertEquals("2026-12-15", new JSONObject(server.bodies.get(1)).getString("date"));
		int items = 0;
		for (Overlay overlay : ((MapView) map.findViewById(R.id.map)).getOverlays()) {
			if (overlay instanceof ItemizedIconOverlay) {
				items += ((ItemizedIconOverlay<?>) overlay).size();
			}
		}
		// Three track points plus two markers give five items, counted across all icon overlays.
		assertEquals(5, items);
	}

	@Test
	public void mapSaysNoDataFoundWhenTheServerHasNone() throws Exception {
		// A single Nothing value is the server's empty answer. The spinner shows a placeholder and
		// no day is requested.
		MapActivity map = openMap("{\"vals\":[\"Nothing\"]}");
		assertEquals("No data found", ((Spinner) map.findViewById(R.id.dateSelect)).getSelectedItem());
		assertEquals(1, server.bodies.size());
	}

	@Test
	public void theDaysPointsGoOnTheMapOnlyOnTheUiThread() throws Exception {
		// the screen's background work is held, to run when the test says
		List<Runnable> background = new ArrayList<Runnable>();
		// Collecting the executor's runnables lets the test run each background step at the moment
		// it chooses.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		MapActivity map = startMap("{\"vals\":[\"2026-12-14\"],\"labs\":[\"Monday, 14 December\"]}",
				"{\"lats\":[-33.8],\"lngs\":[151.2],\"cls\":[0],\"markers\":[],\"box\":[-33.8,151.2,-33.8,151.2]}");
		// Runs the dates fetch, then idles so its result is delivered and queues the day's fetch.
		background.remove(0).run();
		shadowOf(Looper.getMainLooper()).idle();
		background.remove(0).run();
		MapView mapView = (MapView) map.findViewById(R.id.map);
		// After the day's fetch has run in the background, the overlays are still the two the
		// screen began with. Only idling the main looper adds the third, so points are never added
		// from the worker.
		assertEquals(2, mapView.getOverlays().size());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, mapView.getOverlays().size());
	}

	@Test
	public void brokenRepliesLeaveNoPartialListAndAFailedDayIsReported() throws Exception {
		// vals and labs of different lengths count as broken. The spinner shows the placeholder
		// rather than a half-built list, and no day fetch follows.
		MapActivity map = openMap("{\"vals\":[\"2026-12-14\"],\"labs\":[\"Monday, 14 December\",\"Tuesday, 15 December\"]}");
		assertEquals("No data found", ((Spinner) map.findViewById(R.id.dateSelect)).getSelectedItem());
		assertEquals(1, server.bodies.size());
		// Stopped here because the second openMap replaces the server field, and stopServer only
		// stops the last server.
		server.stop();

		// Valid dates with a day reply that is not JSON must produce the failure toast.
		openMap("{\"vals\":[\"2026-12-14\"],\"labs\":[\"Monday, 14 December\"]}", "Internal Server Error");
		assertEquals("Could not load the data for this day", ShadowToast.getTextOfLatestToast());
	}
}
