package au.edu.telritix.itls.diaryapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Spinner;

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

/** Job 12: the map of recorded days. */
@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {
	private TestServer server;

	@After
	public void stopServer() {
		server.stop();
	}

	private MapActivity openMap(String... replies) throws Exception {
		MainActivityTest.setUser("Ann");
		server = new TestServer(replies);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("mapDataUrl", server.url()).commit();
		MapActivity map = Robolectric.buildActivity(MapActivity.class).setup().get();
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
		assertEquals("Tuesday, 15 December", dates.getSelectedItem());
		assertEquals("getDates", new JSONObject(server.bodies.get(0)).getString("function"));
		assertEquals("2026-12-15", new JSONObject(server.bodies.get(1)).getString("date"));
		int items = 0;
		for (Overlay overlay : ((MapView) map.findViewById(R.id.map)).getOverlays()) {
			if (overlay instanceof ItemizedIconOverlay) {
				items += ((ItemizedIconOverlay<?>) overlay).size();
			}
		}
		assertEquals(5, items);
	}

	@Test
	public void mapSaysNoDataFoundWhenTheServerHasNone() throws Exception {
		MapActivity map = openMap("{\"vals\":[\"Nothing\"]}");
		assertEquals("No data found", ((Spinner) map.findViewById(R.id.dateSelect)).getSelectedItem());
		assertEquals(1, server.bodies.size());
	}
}
