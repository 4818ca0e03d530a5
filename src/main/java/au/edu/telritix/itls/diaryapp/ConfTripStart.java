/*
 * Asks the user whether a detected trip really started, and records the answer against the trip
 * and in the shared recStatus flags. The trip id and position come from intent extras in onCreate,
 * or replace the stored ones in onNewIntent when the screen is reused. Either button then writes a
 * status through confTripLine, updates the flags and closes the screen.
 */
package au.edu.telritix.itls.diaryapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

public class ConfTripStart extends Activity {

	// preferences
	private SharedPreferences thisSharedPrefs;
	private SharedPreferences.Editor editor;
	// database
	private MySQLiteHelper dbHelper;
	// variables describing the trip to confirm
	private long tripid = -1;
	private double thisLat = -999;
	private double thisLng = -999;
	
	/**
	 * Only the fields change here. The listeners read them on click, so a reused screen answers
	 * for the latest trip. A missing tripid extra reads as 0, not -1.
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
		// MODE_MULTI_PROCESS makes getSharedPreferences reload recStatus from disk, which is why
		// both handlers fetch it again just before writing.
		thisSharedPrefs = getSharedPreferences("recStatus", Context.MODE_MULTI_PROCESS);
        editor = thisSharedPrefs.edit();
		// set up db
		dbHelper  = new MySQLiteHelper(this);
		
		setContentView(R.layout.activity_conf_trip_start);
		
		
		// take the trip variables passed to this screen
		Button btnYes = (Button) findViewById(R.id.btnTripStartY);
		Button btnNo = (Button) findViewById(R.id.btnTripStartN);
		tripid = getIntent().getExtras().getLong("tripid");
		thisLat = getIntent().getExtras().getDouble("thisLat");
		thisLng = getIntent().getExtras().getDouble("thisLng");
		
		// now set up the button listener;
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
	 * Stores status 1 with the current time and sets inTrip.
	 */
	public void confTrip(long tripid, double thisLat, double thisLng){
		// valid trip start
		if(tripid != -1){
			// record the trip start as confirmed
			dbHelper.confTripLine(System.currentTimeMillis(), 1, tripid);
			// mark that a trip is in progress
			thisSharedPrefs = getSharedPreferences("recStatus", Context.MODE_MULTI_PROCESS);
	    	editor = thisSharedPrefs.edit();
			editor.putBoolean("inTrip", true);
			editor.commit();
		}		
		finish();
	}
	
	
	public void confUnTrip(long tripid, double thisLat, double thisLng){
		//invalid start trip
		if(tripid != -1){
			// record the trip start as not confirmed
			dbHelper.confTripLine(System.currentTimeMillis(), 0, tripid);
			// Rejecting the start stores status 0, resets numOutside and clears inTrip.
			thisSharedPrefs = getSharedPreferences("recStatus", Context.MODE_MULTI_PROCESS);
	    	editor = thisSharedPrefs.edit();
			editor.putInt("numOutside", 0);
			editor.putBoolean("inTrip", false);
			editor.commit();
		}
		finish();
	}
}
