package au.edu.telritix.itls.diaryapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

/**
 * Asks the user whether a detected trip end is real and writes the answer against the trip.
 */
public class ConfTripEnd extends Activity {

	// shared prefs
	private SharedPreferences thisSharedPrefs;
	private SharedPreferences.Editor editor;
	// database
	private MySQLiteHelper dbHelper;
	// class variables describing the trip to confirm
	private long tripid = -1;
	/**
	 * -999 marks a coordinate that has not been set.
	 */
	private double thisLat = -999;
	private double thisLng = -999;
	
	/**
	 * Updates the fields the button listeners read at click time, so a new intent changes which
	 * trip is confirmed. The intent must carry extras or getExtras() returns null.
	 */
	@Override
	protected void onNewIntent(Intent intent){
		tripid = intent.getExtras().getLong("tripid");
		thisLat = intent.getExtras().getDouble("thisLat");
		thisLng = intent.getExtras().getDouble("thisLng");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// "recStatus" is opened in multi-process mode so that values written by another process
		// are reloaded.
		thisSharedPrefs = getSharedPreferences("recStatus", Context.MODE_MULTI_PROCESS);
        editor = thisSharedPrefs.edit();
		// set up db
		dbHelper  = new MySQLiteHelper(this);
		
		setContentView(R.layout.activity_conf_trip_end);
		
		Button btnYes = (Button) findViewById(R.id.btnTripEndY);
		Button btnNo = (Button) findViewById(R.id.btnTripEndN);
		
		// get variables describing the trip
		tripid = getIntent().getExtras().getLong("tripid");
		// A missing tripid extra reads as 0, not -1, so it passes the check in confTrip.
		thisLat = getIntent().getExtras().getDouble("thisLat");
		thisLng = getIntent().getExtras().getDouble("thisLng");
		
		// actions on the user's choice
		btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	confTrip(tripid, thisLat, thisLng);
            }
		});
		btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	confUnTrip(tripid, thisLat, thisLng);
            }
		});	
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.conf_trip_start, menu);
		return true;
	}
	
	/**
	 * Status 1 confirms the end. The screen closes either way, even with no valid trip.
	 */
	public void confTrip(long tripid, double thisLat, double thisLng){
		if(tripid != -1){
			// valid trip end
			// with status 1 meaning end valid
			dbHelper.confTripLine(System.currentTimeMillis(), 1, tripid);
		}	
		finish();
	}
	
	/**
	 * Status 0 rejects the end, so the trip continues from the current position.
	 */
	public void confUnTrip(long tripid, double thisLat, double thisLng){
		// trip end rejected: keep the trip going from this point
		if(tripid != -1){
			// record the trip end as not confirmed
			dbHelper.confTripLine(System.currentTimeMillis(), 0, tripid);
			// reset the counters and base position, stay in trip
			thisSharedPrefs = getSharedPreferences("recStatus", Context.MODE_MULTI_PROCESS);
	    	editor = thisSharedPrefs.edit();
			editor.putInt("numSinceStart", 0);
			// The cast to float keeps about 7 significant digits: near 34 degrees the step is
			// about 4e-6 degrees.
			editor.putFloat("baseLat", (float) thisLat);
			editor.putFloat("baseLng", (float) thisLng);
			editor.putInt("numOutside", 0);
			editor.putBoolean("inTrip", true);
			editor.commit();
		}
		finish();
	}
}
