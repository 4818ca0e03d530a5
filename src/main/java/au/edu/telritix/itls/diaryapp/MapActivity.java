/*
 * Shows one day of recorded GPS points on an osmdroid map, with a spinner for choosing the day. On
 * creation a non-cancellable progress dialog appears, and a first background task posts the stored
 * name and activation code to the configured map-data URL to fetch the list of days. When that
 * finishes, it fills the spinner, selects the last day and starts a second task for that day's
 * points. The second task builds one icon overlay and a bounding box, then on the UI thread adds
 * the overlay, zooms to the box, prepares a fresh task and dismisses the dialog. Choosing another
 * day clears the old points and runs that fresh task; both tasks share the parallel day lists and
 * selectedDate.
 */
package au.edu.telritix.itls.diaryapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.SimpleLocationOverlay;

/**
 * Registers itself as the spinner's selection listener, so each day choice arrives in
 * onItemSelected.
 */
public class MapActivity extends Activity implements AdapterView.OnItemSelectedListener  {
	private Spinner dateSelect;
	/**
	 * Values sent to the server as a request's date, index-aligned with dateLabs, which holds the
	 * matching spinner labels.
	 */
	private ArrayList<String> dateVals;
	private ArrayList<String> dateLabs;
	private GestureDetector gestureDetector;
	private View.OnTouchListener gestureListener;
	/**
	 * An AsyncTask instance can execute only once, so onCreate makes the first one and each
	 * finished run makes the next one in its onPostExecute.
	 */
	private loadGPSdata loadData;
	private MapView mOsmv;
	private MapController mapController;
	private SimpleLocationOverlay mLocationOverlay;
	private ResourceProxy mResourceProxy;
    /**
     * The day whose points are shown or loading; it holds the string "No data found" when there
     * are no days.
     */
    private String selectedDate;
	private ScaleBarOverlay mScaleBarOverlay;
	private static final int ZOOM = 15;
	private String curString;
	/**
	 * Shared by both tasks: shown at start and on each new day choice, and dismissed only at the
	 * end of a points load or when no days exist.
	 */
	private ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mResourceProxy = new DefaultResourceProxyImpl(getApplicationContext());
		setContentView(R.layout.activity_map);
		progressDialog = new ProgressDialog(MapActivity.this);
		progressDialog.setMessage("Loading ...");
		progressDialog.setCancelable(false);
		progressDialog.show();
		dateSelect = (Spinner) findViewById(R.id.dateSelect);
		dateSelect.setOnItemSelectedListener(this);
		dateVals = new ArrayList<String>();
		dateLabs = new ArrayList<String>();
		loadDates loadDatesData = new loadDates();
		loadData = new loadGPSdata();
		// Its onPostExecute runs on the UI thread only after onCreate returns, so the map fields
		// set below are ready by then.
		loadDatesData.execute();
		mOsmv = (MapView)findViewById(R.id.map);
        mOsmv.setTileSource(TileSourceFactory.MAPNIK);
        mOsmv.setBuiltInZoomControls(true);
        mOsmv.setMultiTouchControls(true);
		mapController = (MapController) mOsmv.getController();
		mLocationOverlay = new SimpleLocationOverlay(this); 
		mOsmv.getOverlays().add(mLocationOverlay);
		mScaleBarOverlay = new ScaleBarOverlay(this);
		mOsmv.getOverlays().add(mScaleBarOverlay);
		// Opening view before any points arrive is latitude -33.5, longitude 151.35 at zoom 7; a
		// loaded day later zooms to its own box.
		final GeoPoint startPoint = new GeoPoint(-33.5, 151.35);
		mapController.setCenter(startPoint);
		mapController.setZoom(7);
	}
	
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
    	// Skips the placeholder entry and the day already shown. This also makes the setSelection
    	// call in loadDates.onPostExecute harmless: selectedDate is set to the last value first,
    	// so the callback it triggers finds them equal and does not execute loadData a second
    	// time.
    	if (!dateVals.get(pos).equalsIgnoreCase("No data found") && !dateVals.get(pos).equalsIgnoreCase(selectedDate)) {
    		progressDialog.show();
    		// The location and scale bar overlays added in onCreate go back after the clear.
    		mOsmv.getOverlays().clear();
    		mOsmv.getOverlays().add(mLocationOverlay);
    		mOsmv.getOverlays().add(mScaleBarOverlay);
        	selectedDate = dateVals.get(pos);
        	// Runs the unexecuted task that the previous run's onPostExecute prepared.
        	loadData.execute();
        }
    }
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Another interface callback
    }
    
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.map, menu);
        return true;
    }
    
    private class loadDates extends AsyncTask<Void, Void, ArrayList<String>> {

		/**
		 * Writes the reply's days straight into dateVals and dateLabs; onPostExecute reads those
		 * lists.
		 */
		protected ArrayList<String> doInBackground(Void... params) {
			ArrayList<String> dateList = new ArrayList<String>();
			URL urlToRequest;
			// The server address comes from the mapDataUrl preference, with a built-in default,
			// and every request carries the same three stored identity values.
			String urlString = PreferenceManager.getDefaultSharedPreferences(MapActivity.this.getApplicationContext())
					.getString("mapDataUrl", "https://www.diary-data.example/cyclingDiary/mapDataSP.php");
			SharedPreferences appPrefs = PreferenceManager.
                    getDefaultSharedPreferences(MapActivity.this.getApplicationContext());
			String firstName = appPrefs.getString("firstName", "");
			String lastName = appPrefs.getString("lastName", "");
			String activeCode = appPrefs.getString("activeCode", "");

			try {
				urlToRequest = new URL(urlString);
				JSONArray JLabs=new JSONArray();	
				JSONArray JVals=new JSONArray();
				// Instantiates a new DefaultHttpClient
				HttpParams myParams = new BasicHttpParams();
				// Both the connect and read waits end after 60000 ms (60 seconds). The timeout
				// surfaces as an IOException before anything is added, so the lists stay empty and
				// onPostExecute adds the placeholder.
				HttpConnectionParams.setConnectionTimeout(myParams, 60000);
				HttpConnectionParams.setSoTimeout(myParams, 60000);
				HttpClient HTTPClient = new DefaultHttpClient(myParams); 
				JSONObject fullObject = new JSONObject(); 
			    fullObject.put("firstName", firstName);
			    fullObject.put("lastName", lastName); 
			    fullObject.put("activationCode", activeCode); 
			    fullObject.put("function", "getDates");
				// getDates needs no day, so a fixed placeholder goes in the date field.
				fullObject.put("date", "00-00-0000");
		        HttpPost httpPost = new HttpPost(urlString);
		        httpPost.setHeader("Content-type", "application/json");
		        httpPost.setHeader("Accept", "application/json");
		        StringEntity entity = new StringEntity(fullObject.toString(), "UTF8");
		        httpPost.setEntity(entity);
		        HttpResponse Response = HTTPClient.execute(httpPost);
				String htmlResp = EntityUtils.toString(Response.getEntity());
				JSONObject fullObject1 = new JSONObject(htmlResp);
				JSONArray valArr = fullObject1.getJSONArray("vals");
				Boolean returnedNothing = false;
				// A reply of exactly one "Nothing", in any case, means there are no recorded days.
				if (valArr.length() == 1 && valArr.getString(0).equalsIgnoreCase("Nothing")) {
					returnedNothing = true;
				}
				if (!returnedNothing) {
					JSONArray labArr = fullObject1.getJSONArray("labs");
					// Loops over the labels' length and reads the value at the same index. If
					// there are fewer values, getString throws JSONException and the catch empties
					// both lists; values beyond the last label are dropped.
					for(int countDates=0; countDates < labArr.length(); countDates++) {
						dateVals.add(valArr.getString(countDates));
						dateLabs.add(labArr.getString(countDates));
					}
				} else {
					// Gives the spinner one entry that onItemSelected and onPostExecute both
					// recognise and skip.
					dateVals.add("No data found");
					dateLabs.add("No data found");
				}
				
			} catch (JSONException e) {
				// a reply that breaks off leaves no partial list
				dateVals.clear();
				dateLabs.clear();
			} catch (MalformedURLException e) {
			} catch (UnsupportedEncodingException e) {
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			} catch (Exception e) {
			}
			
			return dateList;

		}
		protected void onPostExecute(ArrayList<String> result) {
			// Built on dateLabs before the placeholder may be added below; ArrayAdapter keeps the
			// list it is given, so that entry still appears.
			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(MapActivity.this.getApplicationContext(), android.R.layout.simple_spinner_item, dateLabs);
			spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			if (dateVals.size() > 0) {
				// The last entry becomes the selected day; with three days, that is index 2.
				selectedDate = dateVals.get(dateVals.size() - 1);
			} else {
				dateVals.add("No data found");
				dateLabs.add("No data found");
				selectedDate = dateVals.get(0);
			}

			dateSelect.setAdapter(spinnerArrayAdapter);
			// With only the placeholder this is position 0.
			dateSelect.setSelection(dateLabs.size() - 1);
			if (!selectedDate.equalsIgnoreCase("No data found")) {
   			 // Only a real day starts a points load; otherwise nothing else would dismiss the
   			 // dialog, so it is closed here.
   			 loadData.execute();
			} else {
				progressDialog.dismiss();
			}
		}

	}
    
    /**
     * This task fetches the points for selectedDate, builds one icon overlay and keeps the bounding
     * box to zoom to; the overlay goes on the map on the UI thread.
     */
    private class loadGPSdata extends AsyncTask<Void, Void, BoundingBoxE6> {
    	/**
    	 * Stays null unless a reply with points is parsed; each run uses a new task, so a previous
    	 * day's box never carries over.
    	 */
    	BoundingBoxE6 locBox;
    	ItemizedIconOverlay<OverlayItem> pntsOverlay;
    	/**
    	 * Set only when the whole reply parses without an exception, including a reply with no
    	 * points; when it is false, onPostExecute shows an error toast.
    	 */
    	boolean loaded = false;
    	
		protected BoundingBoxE6 doInBackground(Void... params) {
			URL urlToRequest;
			String urlString = PreferenceManager.getDefaultSharedPreferences(MapActivity.this.getApplicationContext())
					.getString("mapDataUrl", "https://www.diary-data.example/cyclingDiary/mapDataSP.php");
			SharedPreferences appPrefs = PreferenceManager.
                    getDefaultSharedPreferences(MapActivity.this.getApplicationContext());
			String firstName = appPrefs.getString("firstName", "");
			String lastName = appPrefs.getString("lastName", "");
			String activeCode = appPrefs.getString("activeCode", "");
			try {
				urlToRequest = new URL(urlString);
				JSONArray JLats=new JSONArray();
				JSONArray JLngs=new JSONArray();
				// Instantiates a new DefaultHttpClient
				HttpParams myParams = new BasicHttpParams();
				// Set the timeout in milliseconds until a connection is established.
				HttpConnectionParams.setConnectionTimeout(myParams, 60000);
				// Set the default socket timeout (SO_TIMEOUT) 
				HttpConnectionParams.setSoTimeout(myParams, 60000);
				HttpClient HTTPClient = new DefaultHttpClient(myParams); 
				JSONObject fullObject = new JSONObject(); 
			    fullObject.put("firstName", firstName);
			    fullObject.put("lastName", lastName); 
			    fullObject.put("activationCode", activeCode);
			    // Unlike the getDates request, this one has no function field and sends the chosen
			    // day value as date.
			    fullObject.put("date", selectedDate);
		        HttpPost httpPost = new HttpPost(urlString);
		        httpPost.setHeader("Content-type", "application/json");
		        httpPost.setHeader("Accept", "application/json");
		        StringEntity entity = new StringEntity(fullObject.toString(), "UTF8");
		        httpPost.setEntity(entity);
		        HttpResponse Response = HTTPClient.execute(httpPost);
				
				String htmlResp = EntityUtils.toString(Response.getEntity());
		
				JSONObject fullObject1 = new JSONObject(htmlResp);
				JSONArray latArr = fullObject1.getJSONArray("lats");
				Boolean returnedNothing = false;
				// A single "nothing" in lats means the day has no points; loaded still becomes
				// true, while pntsOverlay and locBox stay null.
				if (latArr.length() == 1 && latArr.getString(0).equalsIgnoreCase("nothing")) {
					returnedNothing = true;
				}
				if (!returnedNothing) {
					JSONArray lngArr = fullObject1.getJSONArray("lngs");
					JSONArray clsArr = fullObject1.getJSONArray("cls");
					JSONArray markerArr = fullObject1.getJSONArray("markers");
					JSONArray boxArr = fullObject1.getJSONArray("box");
					List<OverlayItem> pList = new ArrayList<OverlayItem>();
					int countPnts;
					// lngs and cls are read at each index of lats, so a shorter lngs or cls throws
					// JSONException and leaves loaded false. Class 0 gets pnt0, class 1 gets pnt1,
					// and any other value gets pnt2.
					for(countPnts = 0; countPnts < latArr.length(); countPnts++) {
						OverlayItem item = new OverlayItem("", "", new GeoPoint(latArr.getDouble(countPnts), lngArr.getDouble(countPnts)));
						Drawable newMarker;
						if (clsArr.getInt(countPnts) == 0) {
							newMarker = MapActivity.this.getApplicationContext().getResources().getDrawable(R.drawable.pnt0);
						} else if (clsArr.getInt(countPnts) == 1) {
							newMarker = MapActivity.this.getApplicationContext().getResources().getDrawable(R.drawable.pnt1);
						} else {
							newMarker = MapActivity.this.getApplicationContext().getResources().getDrawable(R.drawable.pnt2);
						}
						item.setMarker(newMarker);
						pList.add(item);
					}
					// Each markers entry is itself a two-element array, read as latitude then
					// longitude; these items follow the track points in the list.
					for(countPnts = 0; countPnts < markerArr.length(); countPnts++) {
						OverlayItem item = new OverlayItem("", "", new GeoPoint(markerArr.getJSONArray(countPnts).getDouble(0), markerArr.getJSONArray(countPnts).getDouble(1)));
						Drawable newMarker = MapActivity.this.getApplicationContext().getResources().getDrawable(R.drawable.marker);
						item.setMarker(newMarker);
						pList.add(item);
					}
					// Both tap callbacks return true, which reports the gesture as handled and
					// does nothing else.
					pntsOverlay = new ItemizedIconOverlay<OverlayItem>(pList, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
						 public boolean onItemSingleTapUp(final int index, final OverlayItem item) {
								return true;
						   }
						 public boolean onItemLongPress(final int index, final OverlayItem item) {
								return true;
						   }
		        	}, mResourceProxy);
					// The four box values go to osmdroid's constructor in the order north, east,
					// south, west.
					locBox = new BoundingBoxE6(boxArr.getDouble(0), boxArr.getDouble(1), boxArr.getDouble(2), boxArr.getDouble(3));
				}
				loaded = true;
			} catch (JSONException e) {
			} catch (MalformedURLException e) {
			} catch (UnsupportedEncodingException e) {
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			} catch (Exception e) {
			}
		return locBox;
		}
		protected void onPostExecute(BoundingBoxE6 result) {
			// A failed load shows a toast and adds nothing. An empty day has loaded set to true
			// but a null overlay, so no overlay is added either.
			if (!loaded) {
				Toast.makeText(MapActivity.this, "Could not load the data for this day", Toast.LENGTH_LONG).show();
			} else if (pntsOverlay != null) {
				mOsmv.getOverlays().add(pntsOverlay);
			}
			try {
	        	// locBox is null when no box was parsed; any exception from the zoom is swallowed
	        	// so the steps below still run.
	        	mOsmv.zoomToBoundingBox(locBox);
			 } catch (Exception e) {}
			// Prepares an unexecuted task for the next day choice, since this one cannot run
			// again.
			loadData = new loadGPSdata();
			progressDialog.dismiss();
		}
    }

}
