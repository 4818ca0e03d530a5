/*
 * Runs as a wakeful background job that uploads stored location and trip records, then handles a
 * Wi-Fi reminder and reschedules location polling. doWakefulWork reads the participant's details
 * from default preferences, turns rows from MySQLiteHelper into one JSON body and POSTs it. The
 * reply says which rows the helper should mark and delete, and may carry survey dates and ids that
 * are stored back into preferences. Next it tracks how long Wi-Fi has been off to post or cancel a
 * reminder, and sets the repeating LocationPoller alarm from survey status, saved network and
 * battery level. When the starting intent carries a Messenger, the counts of uploaded and failed
 * location records are sent back through it.
 */
package au.edu.telritix.itls.diaryapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.commonsware.cwac.wakeful.WakefulIntentService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WakefulIntentService runs doWakefulWork on the service's worker thread while it holds a wake
 * lock, so the network calls and the three-minute timeouts below never block the UI.
 */
@SuppressLint("NewApi")
public class AutoDataUploader  extends WakefulIntentService {
	
	public AutoDataUploader(){
		super("autoDataUploader");
	}

	/**
	 * The steps always run in the same order: upload, then Wi-Fi reminder, then polling schedule.
	 * Any exception in the upload step is caught, so the later steps still run.
	 */
	@SuppressLint("SimpleDateFormat")
	@Override
	protected void doWakefulWork(Intent intent) {

		//this is when automatically run by the alarm service
		boolean autoRun = intent.getBooleanExtra("fromAlarm", false);
		
		// The same string is parsed as a URL below, only to validate it, and then used for the
		// POST. The "uploadUrl" setting can point it at another server.
		String urlString = PreferenceManager.getDefaultSharedPreferences(this).getString("uploadUrl", "https://www.surveytransport.com/cyclingDiary/uploadSP.php");
		// numUploaded counts only location records put into the body, not trips. Every catch moves
		// it into numNotUploaded and sets it to zero, so at most one of the two reported counts is
		// above zero.
		int numUploaded = 0;
		int numNotUploaded = 0;
		
		// The same default preferences are read here and written later with the server's user
		// data, the Wi-Fi state and numLocsToSkip.
		SharedPreferences thisSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// data about individual
        String firstName = thisSharedPrefs.getString("firstName", "");
        String lastName = thisSharedPrefs.getString("lastName", "");
        String activeCode = thisSharedPrefs.getString("activeCode", "");
        boolean showTrips = thisSharedPrefs.getBoolean("showTrips", false);
        // Only used as the argument to deleteTrips, after the server confirms trip rows.
        int numTripsToUpload = 1;
        if(showTrips){
            numTripsToUpload = 2;
        }

        //open connection to database (for sqllite)
        MySQLiteHelper thisDBHelper  = new MySQLiteHelper(this);
        // Rows already passed to setUploadLoc or setUploadTrip before an exception stay marked,
        // because the catches below only change the counts.
        try{
        	
        	// validate the upload url
        	URL url = new URL(urlString);
        	
        	// arrays holding the data to upload
        	JSONArray fileData = new JSONArray();
        	JSONArray fileDataTrip = new JSONArray();
        	
        	//set up http post data
       		HttpClient client = new DefaultHttpClient();
       		HttpParams myParams = client.getParams();
             // Connect and read timeouts are each 180000 ms (three minutes), so a stalled server
             // can hold this worker and its wake lock that long per phase.
             HttpConnectionParams.setConnectionTimeout(myParams, 180000);

           HttpConnectionParams.setSoTimeout(myParams, 180000);
           HttpPost request;
           HttpResponse response;

        		
        	// get the location data to upload
       		ArrayList<ArrayList<Double>> dataToUpload = thisDBHelper.getLocsToUpload();
       		// getLocsToUpload returns parallel columns: column 0 holds ids and columns 1 to 8 hold
       		// the fields named in each put. The loop takes its count from column 0 and expects
       		// every other column to be at least that long.
       		for(int i = 0; i < dataToUpload.get(0).size(); i++){
       			JSONObject recData = new JSONObject();
       			recData.put("dt", dataToUpload.get(1).get(i));
       			recData.put("gpsdt", dataToUpload.get(2).get(i));
       			recData.put("lat", dataToUpload.get(3).get(i));
       			recData.put("lng", dataToUpload.get(4).get(i));
       			recData.put("spd", dataToUpload.get(5).get(i));
       			recData.put("alt", dataToUpload.get(6).get(i));
       			recData.put("acc", dataToUpload.get(7).get(i));
       			recData.put("locType", dataToUpload.get(8).get(i));
       			recData.put("locid", dataToUpload.get(0).get(i));
       			fileData.put(recData);
       			numUploaded = numUploaded + 1;
       		}
       		if(numUploaded == 0){
       			fileData = new JSONArray();
       		}
       		
        	//set up trip data to upload and post to server
       		ArrayList<ArrayList<Double>> tripData = thisDBHelper.getTripsToUpload();
       		// Same column layout as the locations, with column 0 the trip id and columns 1 to 4
       		// the fields put below.
       		for(int i = 0; i < tripData.get(0).size(); i++){
       			JSONObject recData = new JSONObject();
       			recData.put("dt", tripData.get(1).get(i));
       			recData.put("status", tripData.get(2).get(i));
       			recData.put("conf", tripData.get(3).get(i));
       			recData.put("confdt", tripData.get(4).get(i));
       			recData.put("tripid", tripData.get(0).get(i));
       			fileDataTrip.put(recData);
       		}
       		if(tripData.get(0).size() == 0){
       			fileDataTrip = new JSONArray();
       		}
       		
       		// create json object combining data to upload
			JSONObject fields = new JSONObject();
			fields.put("firstName", firstName);
			fields.put("lastName", lastName);
			fields.put("actCode", activeCode);
       		fields.put("fileData", fileData);
       		fields.put("tripData", fileDataTrip);
       		
       		if(fileData.length() < 0 && fileDataTrip.length() <= 0){
       			// nothing to upload
       			numUploaded = 0;
       			numNotUploaded = 0;
       		}
       		else{
       			// upload data to server
       			request = new HttpPost(urlString);
       			request.setHeader("Content-type", "application/json");
       			request.setHeader("Accept", "application/json");
       			// StringEntity resolves "UTF8" through the JVM's charset lookup. An unknown name
       			// would throw UnsupportedEncodingException, which is caught below.
       			request.setEntity(new StringEntity(fields.toString(), "UTF8"));
       			// execute blocks this worker thread until the reply arrives or a timeout fires.
       			response = client.execute(request);
       			String htmlResp = EntityUtils.toString(response.getEntity());
       			// The reply is split on the letter t into sections: [0] is a |-separated list of
       			// location ids, [1] is a trip value passed whole to setUploadTrip, and [2] holds
       			// space-separated user fields. For example, "12|13t7" marks locations 12 and 13
       			// and trip 7. split drops trailing empty sections, so a reply with no t skips the
       			// trip and user steps.
       			String[] dataUploaded = htmlResp.split("t");
    			if(dataUploaded.length > 0){
    				// set the location records as uploaded
    				String[] rowsUploaded = dataUploaded[0].split("\\|");
    				// deleteLocs runs once, only after every id in the list has been passed to
    				// setUploadLoc.
    				if(rowsUploaded.length > 0){
    					for(int i = 0; i < rowsUploaded.length; i++){
    						thisDBHelper.setUploadLoc(rowsUploaded[i]);
    					}
    					thisDBHelper.deleteLocs();
    				}


    				// Trip rows are marked and deleted only when the reply has a second section.
    				if(dataUploaded.length > 1){
    					// record that these trip records were uploaded so can be removed from database
    					thisDBHelper.setUploadTrip(dataUploaded[1]);
    					thisDBHelper.deleteTrips(numTripsToUpload);
    				}
    				
    				// The user section needs at least five space-separated tokens: start date, end
    				// date, uid, pkey and an integer day count. Fewer tokens throw
    				// ArrayIndexOutOfBoundsException and a bad count throws NumberFormatException.
    				// Both go to the last catch after the rows are already marked.
    				if(dataUploaded.length > 2){
    					//collect and store user info from return string
    					String[] vals = dataUploaded[2].split(" ");
    					String sdate = vals[0];
    					String edate = vals[1];
    					// Because t separates the sections, t inside these tokens arrives as !.
    					// After swapping it back, building a URI with the token as its query and
    					// calling getQuery decodes any percent-escapes. A token with illegal URI
    					// characters throws URISyntaxException, which the last catch handles.
    					String getuid = vals[2].replace("!", "t");
    					URI uriToCheck = new URI("http://surveytransport.com/cyclingDiary/userData.php?"+getuid);
    					String uid = uriToCheck.getQuery();
    					String getpkey = vals[3].replace("!",  "t");
    					uriToCheck = new URI("http://surveytransport.com/cyclingDiary/userData.php?"+getpkey);
    					String pkey = uriToCheck.getQuery();
    					Integer ddays = Integer.parseInt(vals[4]);
    					
    					
    					// store in shared preferences
    					SharedPreferences.Editor editor = thisSharedPrefs.edit();
    					editor.putString("sdate",sdate);
    					editor.putString("edate",edate);
    					editor.putString("uid", uid);
    					editor.putString("pkey", pkey);
    					editor.putInt("ddays", ddays);
  					
    					// commit writes synchronously, so the new edate is stored before the
    					// survey check below reads it.
    					editor.commit();

    				}
    			}
       		}
        }
        catch(JSONException e){
       	 // Each catch moves the number of location records gathered so far into numNotUploaded.
       	 // Trip records are never counted.
       	 numNotUploaded = numUploaded;
       	 numUploaded = 0;
        }
        catch(MalformedURLException e){
       	 numNotUploaded = numUploaded;
       	 numUploaded = 0;
        }
        catch(UnsupportedEncodingException e){
       	 numNotUploaded = numUploaded;
       	 numUploaded = 0;
        }
        catch(ClientProtocolException e){
   		 numNotUploaded = numUploaded;
   		 numUploaded = 0;
   		}
   		catch(IOException e){
   		 numNotUploaded = numUploaded;
   		 numUploaded = 0;
   		}
        catch (Exception e){
        	// Also catches URISyntaxException and runtime errors from parsing the reply.
        	numNotUploaded = numUploaded;
        	numUploaded = 0;
        }
        
        
        /////////// process wifi ////////////////

        // check if survey still current on phone
        boolean showSurvey = true;
        try {
        	// survey is over once the end date is more than 2 days ago
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_YEAR, -2);
			
             SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd");
             // The parsed edate is midnight, and it is compared with the current time of day two
             // days back. For example, with edate on a Monday and a run on Wednesday at 09:00, the
             // cut-off is Monday 09:00, so the survey is over. It must also be later than the
             // fixed date in the inner check. A ParseException leaves showSurvey true.
             if(dateFmt.parse(thisSharedPrefs.getString("edate", "2020-01-01")).compareTo(cal.getTime()) < 0){
           	  if(dateFmt.parse(thisSharedPrefs.getString("edate", "2020-01-01")).compareTo(dateFmt.parse("2014-08-01")) > 0){
           	   showSurvey = false;
           	  }
             }
            } catch (ParseException e) {}
 		 
 		// get wifi status - turn on or off
         // get time used to calculate how long have been with it off
        SharedPreferences.Editor editor = thisSharedPrefs.edit();
        // This editor also collects wifiNotifSent and numLocsToSkip below and is committed again at
        // the end.
        WifiManager thisWM = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
         // The stored wifiEnabled flag is 1 for on and 0 for off. Seeing Wi-Fi on after a recorded
         // off sets it to 1 and removes any reminder.
         if (thisWM.isWifiEnabled()){
         	int wifiEnabled = thisSharedPrefs.getInt("wifiEnabled", 1);
             if(wifiEnabled == 0){
	                wifiEnabled = 1;
	                editor.putInt("wifiEnabled", wifiEnabled);
	                editor.commit();
	                cancelNotification(this);
	            }  
         }
         else{
         		// The first run that sees Wi-Fi off records the time and clears wifiNotifSent.
         		// Later runs post a sounding reminder once Wi-Fi has been off for more than 7200
         		// s, then silent reminders more than 7200 s after the previous one. For example,
         		// if Wi-Fi went off at T and the next run is at T+7300, a sounding reminder goes
         		// out. A later run at T+14700 posts a silent one.
         		int wifiEnabled = thisSharedPrefs.getInt("wifiEnabled", 1);
                	
         		boolean sendN = false;
         		boolean playSound = true;
                // just turned off
                if(wifiEnabled == 1){
                    // Times are stored in seconds. Math.round takes the long as a float, which
                    // rounds today's times to a multiple of 128 s.
                    editor.putInt("wifiEnabled", 0);
                    editor.putLong("wifiOffTime", Math.round(System.currentTimeMillis()/1000));
                    editor.putLong("wifiNotifSent", 0);
                }
                else{
                	long cTime = Math.round(System.currentTimeMillis()/1000);
                	// A zero wifiNotifSent means no reminder has gone out in this off period yet.
                	if(thisSharedPrefs.getLong("wifiNotifSent", 0) == 0){
                		if((cTime - thisSharedPrefs.getLong("wifiOffTime", Math.round(System.currentTimeMillis()/1000))) > 3600 * 2){
                			sendN = true;
                		}
                	}
                	else{
                		// already sent sound notification so play silent notification after 2 hours
                		if((cTime - thisSharedPrefs.getLong("wifiNotifSent", Math.round(System.currentTimeMillis()/1000))) > 3600 * 2){
                			sendN = true;
                			playSound = false;
                		}
                	}
                }
                // This commit saves the flag and times before the notification is shown.
                editor.commit();
                
                if(sendN){
                	// when this reminder was sent, committed with numLocsToSkip below
                	editor.putLong("wifiNotifSent", Math.round(System.currentTimeMillis()/1000));
                	showNotification(this,playSound);
                }
          }
         
         ////////// end process wifi /////////////////
         
         ////////////// process battery ///////////////
         float batLevel = BatteryUtil.batteryLevel(getApplicationContext());
         	// Every branch builds the same LocationPoller broadcast with request code 122712, so
         	// the alarm set here takes the place of any alarm an earlier run set. Each branch also
         	// saves its own numLocsToSkip: 9000 here, 3, 6 or 1 by battery level, and 3 on a saved
         	// network.
         	if(!showSurvey){
         		// survey over: poll only every 12 hours
				AlarmManager alarmManager;
	     		Intent alarmIntent;
	     		   editor.putInt("numLocsToSkip", 9000);
	     		  alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
	     		  alarmIntent = new Intent(getApplicationContext(), LocationPoller.class);
					
					Bundle bundle = new Bundle();
					
        			//executed every interval
        			LocationPollerParameter parameter = new LocationPollerParameter(bundle);
        			parameter.setIntentToBroadcastOnCompletion(new Intent(getApplicationContext(), LocationReceiver.class));
        			parameter.setProviders(new String[] { LocationManager.NETWORK_PROVIDER });
        			// 25 s, the same value as the battery branches below.
        			parameter.setTimeout(25 * 1000);
        			alarmIntent.putExtras(bundle);
        			PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 122712, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        			Calendar calendar = Calendar.getInstance();
					calendar.add(Calendar.HOUR, 12); //start in 12 hours, then repeat every 12 hours
        			// INTERVAL_HOUR * 12 is 43,200,000 ms.
        			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_HOUR * 12, pendingIntent);
         	}
         	else{
         		// A null curSSID picks a battery-based rate, and any stored value picks the
         		// one-minute rate.
         		if(thisSharedPrefs.getString("curSSID", null) == null){
         		// tests the current battery level and resets the polling to reflect the level
         			if(batLevel <= 30.0f){            	       // poll every 30 seconds
            		  editor.putInt("numLocsToSkip", 3);
            		  AlarmManager alarmManager;
            		  Intent alarmIntent;
            		  alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
      					  alarmIntent = new Intent(getApplicationContext(), LocationPoller.class);

      					Bundle bundle = new Bundle();
      					
               			//executed every interval
               			LocationPollerParameter parameter = new LocationPollerParameter(bundle);
               			parameter.setIntentToBroadcastOnCompletion(new Intent(getApplicationContext(), LocationReceiver.class));
               			parameter.setProviders(new String[] { LocationManager.NETWORK_PROVIDER });
           		  		parameter.setTimeout(25 * 1000);
           		  		
                        alarmIntent.putExtras(bundle);
                        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 122712, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        Calendar calendar = Calendar.getInstance();
               		    calendar.add(Calendar.SECOND, 30); //set number of seconds from start time to begin alarm at
                		// INTERVAL_HOUR / 120 is 30,000 ms, the same as the first delay.
                		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_HOUR / 120, pendingIntent);
            		}
            		else if(batLevel > 30.0f && batLevel <= 50.0f){
            	       // poll every 15 seconds
              		  editor.putInt("numLocsToSkip", 6);
              		  AlarmManager alarmManager;
              		  Intent alarmIntent;
              		  alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        					  alarmIntent = new Intent(getApplicationContext(), LocationPoller.class);
        					
        					Bundle bundle = new Bundle();
        					
                 			//executed every interval
                 			LocationPollerParameter parameter = new LocationPollerParameter(bundle);
                 			parameter.setIntentToBroadcastOnCompletion(new Intent(getApplicationContext(), LocationReceiver.class));
                 			parameter.setProviders(new String[] { LocationManager.NETWORK_PROVIDER });
             		    	parameter.setTimeout(25 * 1000);
                         alarmIntent.putExtras(bundle);
                         PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 122712, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                         Calendar calendar = Calendar.getInstance();
                	    calendar.add(Calendar.SECOND, 15); //set number of seconds from start time to begin alarm at
                  		// INTERVAL_HOUR / 240 is 15,000 ms.
                  		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_HOUR / 240, pendingIntent);
            		}
            		else if (batLevel > 50.0f){
            		   // poll every 5 seconds
            			editor.putInt("numLocsToSkip", 1);
            			AlarmManager alarmManager;
              		  Intent alarmIntent;
              		  alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        					  alarmIntent = new Intent(getApplicationContext(), LocationPoller.class);
        					
        					Bundle bundle = new Bundle();
        					
                 			//executed every interval
                 			LocationPollerParameter parameter = new LocationPollerParameter(bundle);
                 			parameter.setIntentToBroadcastOnCompletion(new Intent(getApplicationContext(), LocationReceiver.class));
                 			parameter.setProviders(new String[] { LocationManager.NETWORK_PROVIDER });
             		    	parameter.setTimeout(25 * 1000);
                         alarmIntent.putExtras(bundle);
                         // FLAG_CANCEL_CURRENT cancels the old PendingIntent and creates a new
                         // one, while the other branches update the existing one's extras.
                         PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 122712, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                         Calendar calendar = Calendar.getInstance();
                	    calendar.add(Calendar.SECOND, 5); //set number of seconds from start time to begin alarm at
                  		// INTERVAL_HOUR / 720 is 5,000 ms.
                  		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_HOUR / 720, pendingIntent);
            		}
         		}
         		else{
	         		// within a known wifi network: poll every 1 minute
	         		editor.putInt("numLocsToSkip", 3);
	         		  AlarmManager alarmManager;
	         		  Intent alarmIntent;
	         		  alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
					  alarmIntent = new Intent(getApplicationContext(), LocationPoller.class);
					
					Bundle bundle = new Bundle();
					
         			//executed every interval
         			LocationPollerParameter parameter = new LocationPollerParameter(bundle);
         			parameter.setIntentToBroadcastOnCompletion(new Intent(getApplicationContext(), LocationReceiver.class));
         			parameter.setProviders(new String[] { LocationManager.NETWORK_PROVIDER });
         			// 40 s, a longer timeout than the battery branches.
         			parameter.setTimeout(40 * 1000);
        			alarmIntent.putExtras(bundle);
        			PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 122712, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        			Calendar calendar = Calendar.getInstance();
					calendar.add(Calendar.SECOND, 60); //start in 60 seconds, then repeat every minute
        			// 60000L ms equals the one-minute first delay.
        			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 60000L, pendingIntent);
         			
	         	}     
         	}
         editor.commit();
         
	     // upload results
        Bundle resultsToReturn = new Bundle();
   		resultsToReturn.putInt("numUploaded", numUploaded);
   		resultsToReturn.putInt("numNotUploaded", numNotUploaded);
   		// getExtras returns null when the intent has no extras, hence the null check below.
   		Bundle pbArgs = intent.getExtras();
   		// a manual upload from MainActivity waits for the results through its Messenger
   		if (pbArgs != null && pbArgs.get("MESSENGER") != null) {
   			Messenger messenger = (Messenger) pbArgs.get("MESSENGER");
   			Message msg = Message.obtain();
   			// arg1 is RESULT_OK even when the upload failed, so the receiver must read
   			// numNotUploaded to tell the outcome.
   			msg.arg1 = Activity.RESULT_OK;
   			msg.setData(resultsToReturn);
   			try {
   				// RemoteException means the receiving side has gone; it is ignored because the
   				// work is already done.
   				messenger.send(msg);
   			} catch (RemoteException e) {
   			}
   		}
	}
	
    // Put the notification into the status bar
	private void showNotification(Context con, boolean playSound) {
		
		// Request code 0 and no flags mean repeat calls get the same PendingIntent, which opens
		// MainActivity.
		int pendingFlags = 0;
        Intent thisIntent = new Intent(con, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(con, 0, thisIntent, pendingFlags);
       
        NotificationCompat.Builder mBuilder =
			        new NotificationCompat.Builder(con)
			        .setSmallIcon(R.drawable.ic_launcher2)
			        .setContentTitle("Please enable WiFi")
			        .setContentText("Keep WiFi turned on to improve the accuracy of your maps.");
        	mBuilder.setContentIntent(contentIntent);
        
        
        // warnings    
            if(!playSound){
                // Defaults of 0 give no sound, vibration or lights for repeat reminders, while
                // DEFAULT_ALL uses the system defaults for the first one.
                mBuilder.setDefaults(0);
            }
            else{
			     mBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
            }
		        mBuilder.setAutoCancel(true);
		        // cancelNotification uses this same id, so each reminder replaces the last and one
		        // cancel removes it.
		        int notifyID = 1785322;
		        NotificationManager mNotificationManager =
			        (NotificationManager) con.getSystemService(Context.NOTIFICATION_SERVICE);
		        // notifyID allows you to update the notification later on.
		        mNotificationManager.notify(notifyID, mBuilder.build());
    }

    /**
     * Cancelling an id that is not showing does nothing.
     */
    private void cancelNotification(Context context) {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager notifManager;
        notifManager = (NotificationManager) context.getSystemService(ns);
        notifManager.cancel(1785322);
    }

	
}
