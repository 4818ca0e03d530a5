package au.edu.telritix.itls.diaryapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;

/** Service that tracks locations and determines whether user is/was traveling */
public class LoggerService extends Service implements LocationListener {

	/**
	 * Assigned on every start command; onLocationChanged uses this same manager to remove the
	 * listener.
	 */
	LocationManager lm;
    
    SharedPreferences thisSharedPrefs;

    boolean network_enabled = false;
    
    MySQLiteHelper dbHelper = new MySQLiteHelper(this);
    
	private int SIMPLE_NOTIFICATION_ID = 9789;
    
    private NotificationManager notificationManager;
    private Notification notif;

    private PendingIntent pIntent;
    
	// Binder given to clients
	private final IBinder mBinder = new MyBinder();

	private ArrayList<String> list = new ArrayList<String>();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

        // Acquire a reference to the system Location Manager 
        lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        
        // Only a GPS fix younger than 30 seconds is stored. The age is in whole seconds, so a fix
        // 29.9 s old counts as 29 and is kept. GPS rows end with flag 0; network rows from
        // onLocationChanged end with 1.
        Location gpsLoc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (gpsLoc != null) {
        	long thisAge = ((System.currentTimeMillis()) - gpsLoc.getTime())/1000;

        	if (thisAge<30)	{
		        dbHelper.addLocLine(
		        		System.currentTimeMillis(), gpsLoc.getTime(),
						gpsLoc.getLatitude(), gpsLoc.getLongitude(), 
						gpsLoc.getSpeed(), gpsLoc.getAccuracy(),
						gpsLoc.getAltitude(), 0);
        	}
        }

        
        // If the check throws, network_enabled keeps its previous value, which is false on a new
        // instance.
        try {
        	// determine whether network provider is enabled
           network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
        	// if exception, default is false
        }

        // With 0 ms and 0 m, the first network fix is delivered at once. onLocationChanged removes
        // the listener after one fix, so each start command records at most one network location.
        if(network_enabled){
            // request updates from the network provider
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
        }
		// The service is not recreated after being killed; the next start command begins a new
		// fix.
		return Service.START_NOT_STICKY;
	}
    
	
	/**
	 * Each fix is stored, then drives a trip state kept in the "recStatus" preferences: inTrip,
	 * baseLat/baseLng and numOutside.
	 */
	@Override
	public void onLocationChanged(Location location) {

		// record location in database
		dbHelper.addLocLine(
				System.currentTimeMillis(), location.getTime(),
				location.getLatitude(), location.getLongitude(), 
				location.getSpeed(), location.getAccuracy(),
				location.getAltitude(), 1);

		// get current location details
		double thisLat = location.getLatitude();
        double thisLng = location.getLongitude();
        double thisAcc = location.getAccuracy();
        
        // flag for when location moves 
    	int numOutside = 0;
    	
        // access application preferences
		thisSharedPrefs = getSharedPreferences("recStatus", Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = thisSharedPrefs.edit();

		long thisTrip;
		
		if (thisSharedPrefs.getBoolean("inTrip", false)) {
			// if already marked as being on a trip
			
			// get locations in last 5 minutes
			ArrayList<ArrayList<Double>> latlngs = dbHelper.getPntsSince(System.currentTimeMillis() - 5*60*1000);
			
			// distance difference
			float[] distDiff2 = new float[1];
			int numInside = 0;
			
			// Row 0 of getPntsSince holds latitudes and row 1 longitudes. Every point from index 1
			// on is measured against point 0.
			int arrLength = latlngs.get(0).size();
			
			// for each location saved in last five minutes
			for (int count = 1; count < arrLength; count++) {
				// determine whether each of their locations is within a 500 metre
				// radius of current location
			    Location.distanceBetween(latlngs.get(0).get(count),latlngs.get(1).get(count),
			    		latlngs.get(0).get(0),latlngs.get(1).get(0), distDiff2);
			    // The distance is cut to whole metres before the 500 m test, so 499.9 m counts as
			    // inside.
			    int metres = (int) distDiff2[0];
			    if (metres < 500) {
			    	numInside++;
			    }
			}

			// if threshold of locations within range 
			if (numInside >= 50) {
				// trip has ended, record trip ending time

				thisTrip = dbHelper.addTripLine(System.currentTimeMillis(), 1);

				// leave the trip, with this location as the new base; ConfTripEnd's "no" puts
				// the trip back
				editor.putBoolean("inTrip", false);
				editor.putInt("numOutside", 0);
				editor.putFloat("baseLat", (float) thisLat);
				editor.putFloat("baseLng", (float) thisLng);
				editor.commit();

				// user prompt to confirm ending of trip
				createNotification(2, thisTrip);
			}
			
		} else {
			
			

			// not currently marked as in trip, so check if movement has occurred 
			
			// record base position if not yet recorded
			if (thisSharedPrefs.getFloat("baseLat", -999) == -999) {
				// record location as 'base' location
				editor.putFloat("baseLat", (float) thisLat);
				editor.putFloat("baseLng", (float) thisLng);
				// A new base always restarts the outside count at 0.
				editor.putInt("numOutside", numOutside);
				// commit() writes synchronously, so other processes reading "recStatus" see the
				// base before the next fix.
				editor.commit();
				
			} else {
				// has been determined that base location has been recorded
			
				// if this is not the first location recorded Since record ended
				numOutside = thisSharedPrefs.getInt("numOutside", -1);

				// determine most recent base location
				double baseLat = thisSharedPrefs.getFloat("baseLat", -999);
				double baseLng = thisSharedPrefs.getFloat("baseLng", -999);
	
				// distance between recorded base loation and this location
				float[] distDiff = new float[5];
				try {
					// -999 marks an unset coordinate. If any value is -999, no distance is
					// computed and distDiff[0] stays 0, which counts as inside.
					if (thisLat !=-999 && thisLng != -999 && baseLat != -999 && baseLng != -999) {
						Location.distanceBetween(thisLat, thisLng, baseLat, baseLng, distDiff);
					}
				} catch (Exception e) {
					// A failed distance calculation is also treated as 0 m, that is, inside the
					// base radius.
					distDiff[0] = 0;
				}
	
				// A fix counts as outside only if it is at least 500 m from the base with accuracy
				// no worse than 400 m. Any other fix lowers the count by one, never below 0. For
				// example, 20 outside then 2 inside leaves 18.
				if (distDiff[0] >= 500 && thisAcc <= 400) {
					// if this location is outside of base location 
					numOutside += 1;

					editor.putInt("numOutside", numOutside);
					editor.commit();
				} else {
					// if this location is within range of base location
					if (numOutside>0) {  
						// just one location inside the radius
						// reduces the numOutside count
						numOutside -= 1;
						
				    	editor.putInt("numOutside", numOutside);
				    	editor.commit();
					}	
				}

				// The test is for exactly 18, so a trip starts only on the fix that reaches 18.
				// After inTrip is set, this branch is no longer entered.
				if (numOutside == 6*3) {
					// user has been outside base location radius range for
					// 18 calls, so trip has begun
					editor.putBoolean("inTrip", true);
					editor.commit();
					
			        // record new trip
					
					thisTrip = dbHelper.addTripLine(System.currentTimeMillis(), 0);

					// user prompt asking to confirm start of trip,
					// passing tripid so that the trip can be identified
					createNotification(1, thisTrip);

				}
			}
		}
		
		// stop receiving location updates
		lm.removeUpdates(this);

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

	@Override
	public void onDestroy() {
		// stop receiving location updates when the service stops before a fix came
		if (lm != null) {
			lm.removeUpdates(this);
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}
	
	/**
	 * Class used for the client Binder.
	 */
	public class MyBinder extends Binder {
		
		/**
		 * Bound clients get the running service instance through this.
		 */
		LoggerService getService() { // Return this instance so
										// clients can call public methods
			return LoggerService.this;
		}
	}


	/**
	 * Event 1 prompts for a trip start and opens ConfTripStart; event 2 prompts for a trip end and
	 * opens ConfTripEnd. Any other value posts nothing. Both use SIMPLE_NOTIFICATION_ID, so the
	 * end prompt replaces the start prompt.
	 */
	public void createNotification(int event, long tripid) {
		if (event==1) {
			// create intent to bring up trip confirmation prompt
			Intent intent = new Intent(this, ConfTripStart.class);
			intent.putExtra("tripid", tripid);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			
			notificationManager = (NotificationManager) this
					.getSystemService(Context.NOTIFICATION_SERVICE);
			
			
	        
	        // local clock time, HH:mm, of about 90 seconds ago
	        String tripDate = String.format("%1$tH:%1$tM", System.currentTimeMillis() - 90*1000);
			
			
			notif = new NotificationCompat.Builder(getApplicationContext())
			.setContentTitle("Sydney Travel Diary")
			.setContentText("Did you start a trip at about " + tripDate +"?")
			.setSmallIcon(R.drawable.ic_launcher)
			.setContentIntent(pIntent)
			.build();
			
			notificationManager.notify(SIMPLE_NOTIFICATION_ID, notif);
			
		} else if (event==2) {
			// create intent to bring up trip end confirmation prompt
			Intent intent = new Intent(this, ConfTripEnd.class);
			intent.putExtra("tripid", tripid);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			notificationManager = (NotificationManager) this
					.getSystemService(Context.NOTIFICATION_SERVICE);

	        
	        // local clock time, HH:mm, of about 4 minutes ago
	        String tripDate = String.format("%1$tH:%1$tM", System.currentTimeMillis() - 4*60*1000);
			

			notif = new NotificationCompat.Builder(getApplicationContext())
			.setContentTitle("Sydney Travel Diary")
			.setContentText("Did you finish your trip at about " + tripDate + "?")
			.setSmallIcon(R.drawable.ic_launcher)
			.setContentIntent(pIntent)
			.build();
			
			notificationManager.notify(SIMPLE_NOTIFICATION_ID, notif);
		}
		
	}

	/**
	 * notificationManager is assigned only in createNotification, so call this only after a
	 * notification has been posted.
	 */
	public void cancelNotification() {
		notificationManager.cancel(SIMPLE_NOTIFICATION_ID);
	}


}
