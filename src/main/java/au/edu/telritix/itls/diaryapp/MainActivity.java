/*
 * Main screen of the diary app, which shows the user's status and study dates and keeps the app's
 * repeating background alarms in place. On a fresh start it sends the user to settings if profile
 * fields are empty, then schedules three broadcasts: a network location poll every 5 s, an upload
 * receiver every 303 s and RunCheck every 2 hours. onResume and onRestart look up the poll and
 * upload PendingIntents with FLAG_NO_CREATE and register again any that are absent. The upload
 * button posts a notification and starts AutoDataUploader with a Messenger around handler. The
 * handler's reply then rewrites that same notification and re-enables the button.
 */
package au.edu.telritix.itls.diaryapp;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class MainActivity extends Activity {

    private Button btnUpload;
    private Button btnViewMap;

    private Intent intentn;
    private PendingIntent pIntentn;
    
	/**
	 * Never assigned, so it holds the int default 0; the upload start notification and the result
	 * notification share this id, so the result replaces the start message.
	 */
	private int SIMPLE_NOTIFICATION_ID;

	private NotificationManager notificationManager;
	private Notification notif;
	
    private SharedPreferences thisSharedPrefs;
    
    /**
     * Interval of the location poll alarm, 5000 ms. onResume and onRestart reuse it times 60
     * (300000 ms) for a re-registered upload alarm, while onCreate uses UPLOAD_REPEAT_TIME (303000
     * ms).
     */
    private static final long REPEAT_TIME = 1000 * 5;
    private static final long UPLOAD_REPEAT_TIME = 1000 * 303;

    private boolean createdMenu = false;
    
    // define preferences object
    private SharedPreferences appPrefs;

    private MySQLiteHelper dbHelper;
    
    /**
     * Receives results from AutoDataUploader through the Messenger. Only RESULT_OK with a data bundle
     * updates the notification and re-enables the upload button; any other reply leaves the button
     * disabled.
     */
    private Handler handler = new Handler() {

		
		@Override
		public void handleMessage(Message message) {
			Bundle resultBundle = message.getData();
			if (message.arg1 == RESULT_OK && resultBundle != null) {
				
				updateUploadNotif(resultBundle);
				
			}
		}
	};

	/**
	 * Needs uploadDataFiles to have run first in this instance, because that method assigns notif,
	 * pIntentn and notificationManager. A bundle with numUploaded 3 and numNotUploaded 1 gives "3
	 * uploaded successfully, 1 uploads failed"; a missing key reads as 0.
	 */
	public void updateUploadNotif(Bundle resultBundle) {
		CharSequence notifStatText = "Trip files upload complete";
		CharSequence notifAddInfo = 
				new StringBuilder().append(resultBundle.getInt("numUploaded")).append(" uploaded successfully, ")
				.append(resultBundle.getInt("numNotUploaded")).append(" uploads failed")
				.toString();
		notif.setLatestEventInfo(this, notifStatText, notifAddInfo, pIntentn);
		// AUTO_CANCEL is already set by uploadDataFiles, and |= keeps it while adding the light
		// flag.
		notif.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
        notificationManager.notify(SIMPLE_NOTIFICATION_ID, notif);
         
        // finally re-enable button
        btnUpload.setEnabled(true);		
	}
    
	/**
	 * Reads the default preferences on every call, so calls from onResume and onRestart pick up
	 * changes saved in SettingsActivity. setContentView must already have run, because every view
	 * here is found by id.
	 */
	protected void updateUserData () {

		// define preferences object
	    appPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		String textStr = "";
	    // The activation message shows only while no uid is stored. The 9999 branch and the
	    // fall-through both leave the text empty.
	    if(appPrefs.getString("uid", "None").equals("None")) {
	    	textStr = "Activation may take up to 24 hours.";
	    } else if (appPrefs.getInt("numLocsToSkip", 0) == 9999) {
	    	textStr = "";
	    }	    
	        
	    Integer ddays = appPrefs.getInt("ddays", 0);
	    TextView instructText = (TextView) findViewById(R.id.instructText);
	    // The instruction text is visible only while ddays is 0 or below, including when the key
	    // is absent.
	    if(ddays > 0) {
	    	// hide this instruction text
	    	instructText.setVisibility(View.GONE);
	    } else {
	    	// show this instruction text
	    	instructText.setVisibility(View.VISIBLE);
	    }
	    	
	    String sdate = appPrefs.getString("sdate", "None");
	    String edate = appPrefs.getString("edate", "None");
	    
	    // Stored yyyy-MM-dd values become weekday name, day number and full month name in UK
	    // English. A parse failure stops the block: if sdate fails, edate is never tried and both
	    // show raw; if only edate fails, sdate shows formatted and edate raw.
	    try {
	    
	    	if (!sdate.equals("None")) {
	            sdate = new SimpleDateFormat("EEEE, d MMMM", Locale.UK).format(new SimpleDateFormat("yyyy-MM-dd").parse(sdate));
	    	}
	    	
	    	if (!edate.equals("None")) {
	    		edate = new SimpleDateFormat("EEEE, d MMMM", Locale.UK).format(new SimpleDateFormat("yyyy-MM-dd").parse(edate));
	    	}
	    	
	    } catch (ParseException e) {
	    }

	    TextView textview = (TextView) findViewById(R.id.txtMainAct);
	    textview.setText(textStr);

	    TextView sdateVal = (TextView) findViewById(R.id.sdateVal);
	    sdateVal.setText(sdate);

	    TextView edateVal = (TextView) findViewById(R.id.edateVal);
	    edateVal.setText(edate);
	    
	    Button btnShowDiary = (Button) findViewById(R.id.btnShowDiary);
	    // The diary button stays disabled until a uid exists, because showDiary puts that uid in
	    // its URL.
	    if(appPrefs.getString("uid", "None").equals("None")) {
	    	btnShowDiary.setEnabled(false);
	    } else {
	    	btnShowDiary.setEnabled(true);	    	
	    }
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        btnUpload = (Button) findViewById(R.id.btnUpload);
        btnViewMap = (Button) findViewById(R.id.btnViewMap);        
        
        // Same preference file, "recStatus", that LoggerService uses for its trip state;
        // MODE_MULTI_PROCESS makes reads look at the file again rather than only at a cached copy.
        thisSharedPrefs = getSharedPreferences("recStatus", Context.MODE_MULTI_PROCESS);

    	// Get saved preferences.
        appPrefs = PreferenceManager.getDefaultSharedPreferences(this);
	    
    	dbHelper = new MySQLiteHelper(this);
	    
	    // first check whether first name and/or active code are not yet set ("") !!
	    if (appPrefs.getString("firstName","").equals("") || appPrefs.getString("activeCode","").equals("")) {
	    	Intent settingsIntent = new Intent(this, SettingsActivity.class);
	    	// onCreate checks twice and onResume again: each brings the one settings screen to the
	    	// front instead of stacking another
	    	settingsIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(settingsIntent);
	    }
	    
	    updateUserData();
	    
	    // Null only on a fresh creation, so recreating the activity after a configuration change
	    // does not schedule the alarms again.
	    if (savedInstanceState == null) {
		    // set timed alarm that broadcasts location from LocationPoller to alarm receiver
		    AlarmManager service = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		    Intent i = new Intent(this, LocationPoller.class);
		    Bundle bundle = new Bundle();
		    LocationPollerParameter parameter = new LocationPollerParameter(bundle);
		    parameter.setIntentToBroadcastOnCompletion(new Intent(this, LocationReceiver.class));
		    parameter.setProviders(new String[] {LocationManager.NETWORK_PROVIDER});

		    parameter.setTimeout(25 * 1000);
		    i.putExtras(bundle);
		    // Request code 122712 with the LocationPoller class is the key that onResume and
		    // onRestart use to find this alarm. With flags 0, an existing matching PendingIntent
		    // is returned and keeps its original extras.
		    PendingIntent pi = PendingIntent.getBroadcast(this, 122712, i, 0);
		    Calendar cal = Calendar.getInstance();
		    cal.add(Calendar.SECOND, 5);		    
		    // RTC_WAKEUP wakes the device. The first poll fires 5 s from now and then repeats
		    // every REPEAT_TIME.
		    service.setRepeating(AlarmManager.RTC_WAKEUP,
		    		cal.getTimeInMillis(),REPEAT_TIME , pi);
		    
		    // set repeating alarm that broadcasts to UploadReceiver
		    Intent i2 = new Intent(this, UploadReceiver.class);
		    // Request code 122713 is the key the resume checks use to find the upload alarm. Here
		    // it first fires 303 s from now and repeats every 303000 ms.
		    PendingIntent pi2 = PendingIntent.getBroadcast(this, 122713, i2, 0);
		    Calendar cal2 = Calendar.getInstance();
		    cal2.add(Calendar.SECOND, 303);		    
		    service.setRepeating(AlarmManager.RTC_WAKEUP,
		    		cal2.getTimeInMillis(),UPLOAD_REPEAT_TIME , pi2);
		    
		    // set repeating alarm that broadcasts to RunCheck every 2 hours
		    Intent i1 = new Intent(this, RunCheck.class);
		    pi = PendingIntent.getBroadcast(this, 122714, i1, 0);
		    cal = Calendar.getInstance();
		    cal.add(Calendar.HOUR, 2);		    
		    service.setRepeating(AlarmManager.RTC_WAKEUP,
		    		cal.getTimeInMillis(),2*60*60*1000 , pi);
	
		    Intent i3 = new Intent(this, RunCheck.class);
		    pi = PendingIntent.getBroadcast(this, 122714, i3, 0);
		    cal = Calendar.getInstance();
		    cal.add(Calendar.HOUR, 2);		    
		    service.setRepeating(AlarmManager.RTC_WAKEUP,
		    		cal.getTimeInMillis(),2*60*60*1000 , pi);
	    }
	
	    // Unlike the first check, this one also requires lastName, so a missing last name alone
	    // opens settings.
	    if(appPrefs.getString("firstName","").equals("") || appPrefs.getString("lastName", "").equals("") || appPrefs.getString("activeCode","").equals("")) {
	    	Intent settingsIntent = new Intent(this, SettingsActivity.class);
	    	settingsIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(settingsIntent);
	    }
    
    }
            
    @Override
    protected void onPause() {
    	super.onPause();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
        AlarmManager service = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

    	boolean alarmUp = true;

        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, which is read as a
        // missing alarm. Matching compares class and request code but not extras.
        Intent i = new Intent(MainActivity.this, UploadReceiver.class);
        alarmUp = PendingIntent.getBroadcast(MainActivity.this, 
            122713, i, PendingIntent.FLAG_NO_CREATE) != null;
        if (!alarmUp) {
            Intent i1 = new Intent(this, UploadReceiver.class);
            PendingIntent pi = PendingIntent.getBroadcast(this, 122713, i1, 0);
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.SECOND, 303);		    
            // A re-registered upload alarm fires 303 s after resume and repeats every 300000 ms.
            service.setRepeating(AlarmManager.RTC_WAKEUP,
                cal.getTimeInMillis(),REPEAT_TIME * 60, pi);
        }
        
	    // This bundle serves only the existence check below, and matching ignores extras, so only
	    // the LocationPoller class and code 122712 decide the result.
	    Intent i1 = new Intent(MainActivity.this, LocationPoller.class);
	    Bundle bundle = new Bundle();
	    LocationPollerParameter parameter = new LocationPollerParameter(bundle);
	    parameter.setIntentToBroadcastOnCompletion(new Intent(this, LocationReceiver.class));
	    parameter.setProviders(new String[] {LocationManager.NETWORK_PROVIDER});
	    parameter.setTimeout(25 * 1000);

	    i1.putExtras(bundle);
        alarmUp = PendingIntent.getBroadcast(MainActivity.this, 
            122712, i1, PendingIntent.FLAG_NO_CREATE) != null;
        if (!alarmUp) {

		    // The re-registered poll is rebuilt with the same 25 s timeout, network provider and
		    // LocationReceiver target as in onCreate.
		    Intent i2 = new Intent(this, LocationPoller.class);
		    Bundle bundle1 = new Bundle();
		    LocationPollerParameter parameter1 = new LocationPollerParameter(bundle1);
		    parameter1.setIntentToBroadcastOnCompletion(new Intent(this, LocationReceiver.class));
		    parameter1.setProviders(new String[] {LocationManager.NETWORK_PROVIDER});

		    parameter1.setTimeout(25 * 1000);
		    i2.putExtras(bundle1);
		    PendingIntent pi = PendingIntent.getBroadcast(this, 122712, i2, 0);
		    Calendar cal = Calendar.getInstance();
		    cal.add(Calendar.SECOND, 5);		    
		    service.setRepeating(AlarmManager.RTC_WAKEUP,
		    		cal.getTimeInMillis(),REPEAT_TIME , pi);
        }
        
	    thisSharedPrefs =  getSharedPreferences("recStatus",Context.MODE_MULTI_PROCESS);
	    
    	// Get saved preferences.
        appPrefs = PreferenceManager.getDefaultSharedPreferences(this);
	    
	    // first check whether first name and/or active code are not yet set ("") !!
	    if (appPrefs.getString("firstName","").equals("") || appPrefs.getString("activeCode","").equals("")) {
	    	Intent settingsIntent = new Intent(this, SettingsActivity.class);
	    	settingsIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(settingsIntent);
	    }
	    
	    // Refreshes the screen after a return from settings or another activity.
	    updateUserData();
    }
            
    @Override
    protected void onRestart() {
    	super.onRestart();
    	
        AlarmManager service = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        boolean alarmUp = true;

        Intent i = new Intent(MainActivity.this, UploadReceiver.class);
        alarmUp = PendingIntent.getBroadcast(MainActivity.this, 
            122713, i, PendingIntent.FLAG_NO_CREATE) != null;
        if (!alarmUp) {
            Intent i1 = new Intent(this, UploadReceiver.class);
            PendingIntent pi = PendingIntent.getBroadcast(this, 122713, i1, 0);
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.SECOND, 303);		    
            service.setRepeating(AlarmManager.RTC_WAKEUP,
                cal.getTimeInMillis(),REPEAT_TIME * 60, pi);
        }
   
	    Intent i1 = new Intent(MainActivity.this, LocationPoller.class);
	    Bundle bundle = new Bundle();
	    LocationPollerParameter parameter = new LocationPollerParameter(bundle);
	    parameter.setIntentToBroadcastOnCompletion(new Intent(this, LocationReceiver.class));
	    parameter.setProviders(new String[] {LocationManager.NETWORK_PROVIDER});
	    parameter.setTimeout(25 * 1000);

	    i1.putExtras(bundle);
	    
	    // If the alarm has been set, the pending intent will be non null
	    alarmUp = PendingIntent.getBroadcast(MainActivity.this, 
            122712, i1, PendingIntent.FLAG_NO_CREATE) != null;
	    if (!alarmUp) {
		    Intent i2 = new Intent(this, LocationPoller.class);
		    Bundle bundle1 = new Bundle();
		    LocationPollerParameter parameter1 = new LocationPollerParameter(bundle1);
		    parameter1.setIntentToBroadcastOnCompletion(new Intent(this, LocationReceiver.class));
		    parameter1.setProviders(new String[] {LocationManager.NETWORK_PROVIDER});

		    parameter1.setTimeout(25 * 1000);
		    i2.putExtras(bundle1);
		    PendingIntent pi = PendingIntent.getBroadcast(this, 122712, i2, 0);
		    Calendar cal = Calendar.getInstance();
		    cal.add(Calendar.SECOND, 5);		    
		    service.setRepeating(AlarmManager.RTC_WAKEUP,
		    		cal.getTimeInMillis(),REPEAT_TIME , pi);
	    }

       
    	// re-execute updateUserData();
    	updateUserData();
    		    
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        return true;
    }
      
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Opened without FLAG_ACTIVITY_REORDER_TO_FRONT, unlike the automatic redirects to
            // settings.
            case R.id.action_settings:

                // settings action clicked - call SettingsActivity which allows user to change settings

                Intent settingsIntent = new Intent(this, SettingsActivity.class);
        		startActivity(settingsIntent);
        		return true;
    
            default:
    
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);
                
        }
    }

    /**
     * The button stays disabled until the handler gets a successful result. AutoDataUploader receives
     * the reply channel under the key "MESSENGER".
     */
    public void uploadDataFiles (View v) {
    	
    	// disable button while this occurs
    	btnUpload.setEnabled(false);

    	// A tap on the upload notification reopens this activity; request code 0 with flags 0
    	// reuses any matching PendingIntent.
    	intentn = new Intent(this, MainActivity.class);
    	pIntentn = PendingIntent.getActivity(this, 0, intentn, 0);	
    	notificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

	// Timestamp 0 is passed as the notification time; FLAG_AUTO_CANCEL removes the notification
	// when tapped.
	notif = new Notification(R.drawable.ic_launcher, "Sydney Travel Diary uploading", 0);
	CharSequence notifStatText = "Uploading trips...";
	CharSequence notifAddInfo = "Uploading trips to server";

	notif.flags |= Notification.FLAG_AUTO_CANCEL;
	notif.setLatestEventInfo(this, notifStatText, notifAddInfo, pIntentn);
    notificationManager.notify(SIMPLE_NOTIFICATION_ID, notif);

        // Call the uploader service to upload data files
        Intent intent = new Intent(this, AutoDataUploader.class);
        // The handler is created with the activity on the main thread, so replies sent through
        // this Messenger run handleMessage there, where views can be changed.
        Messenger messenger = new Messenger(handler);
        intent.putExtra("MESSENGER", messenger);

        startService(intent);
    	
    }
    
    public void viewMaps (View v) {
    	// call viewMaps activity
        Intent intent = new Intent(this, MapActivity.class);
        // Opens the map screen on top of this one; nothing is passed to it.
        startActivity(intent); 
    }
    
    public void viewInfo (View v) {
    	// show user info activity
        Intent intent = new Intent(this, InfoActivity.class);
        startActivity(intent);
        
    }
    
    public void showDiary (View v) {
      	// open diary entry page in browser
        appPrefs = PreferenceManager.getDefaultSharedPreferences(this);

    	// uid and pkey are URL-encoded so characters such as & or spaces cannot break the query
    	// string; a missing preference sends an empty value.
    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.diary-site.example/cyclingDiary/entry.php?uid="+Uri.encode(appPrefs.getString("uid",""))+"&key="+Uri.encode(appPrefs.getString("pkey",""))));
    	startActivity(browserIntent);
    	
    }
    
}
