/*
 * Runs the same check as RunCheck, with the same code. If either alarm is missing, it schedules a
 * 5-minute repeating broadcast to UploadReceiver and a 5-second repeating broadcast to
 * LocationPoller, with a network-provider request, a 25000 ms timeout and LocationReceiver as the
 * completion target. Because both receivers use the same request codes, 122713 and 122712, an
 * alarm created by either one is found by the other's FLAG_NO_CREATE lookup. The two receivers
 * therefore never stack duplicate alarms.
 */
package au.edu.telritix.itls.diaryapp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.util.Calendar;

public class RunCheckPower extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
	    // Get shared preferences object
	    PreferenceManager.getDefaultSharedPreferences(context);
	    AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    
	    // check an upload alarm isn't already running
	    Intent upload = new Intent(context, UploadReceiver.class);
	    // A null result means no upload alarm with this request code exists, which triggers the
	    // scheduling below.
	    PendingIntent strTest2 = PendingIntent.getBroadcast(context, 122713, upload, PendingIntent.FLAG_NO_CREATE);
	    boolean alarmUp2 = (strTest2 != null);
	    if (!alarmUp2) {
		    Intent upload2 = new Intent(context, UploadReceiver.class);
		    PendingIntent pi = PendingIntent.getBroadcast(context, 122713, upload2, 0);
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.SECOND, 303);
		    // The first upload fires 303 seconds from now and then every 300000 ms. RTC_WAKEUP
		    // wakes the device for each firing.
		    mgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 300000, pi);
	    }
	    
	    // check a location alarm isn't already running
	    Intent locpoll = new Intent(context, LocationPoller.class);
	    Bundle extras = new Bundle();
	    LocationPollerParameter parameter=new LocationPollerParameter(extras);

	    parameter.setIntentToBroadcastOnCompletion(new Intent(context,
	                                                          LocationReceiver.class));

	    String[] networkProvider = {LocationManager.NETWORK_PROVIDER};

	    parameter.setProviders(networkProvider);

	    parameter.setTimeout(25000L);
	    locpoll.putExtras(extras);

	    // Extras are not part of PendingIntent matching, so this lookup depends only on the
	    // LocationPoller target and request code 122712.
	    PendingIntent strTest = PendingIntent.getBroadcast(context, 122712, locpoll, PendingIntent.FLAG_NO_CREATE);
	    boolean alarmUp = (strTest != null);
	    if (!alarmUp) {
	        // Set an alarm to trip the requests
	        Intent poll = new Intent(context, LocationPoller.class);
	        extras = new Bundle();
	        parameter=new LocationPollerParameter(extras);

	        parameter.setIntentToBroadcastOnCompletion(new Intent(context,
	                                                              LocationReceiver.class));
	        parameter.setProviders(networkProvider);
	        parameter.setTimeout(25000L);
	        poll.putExtras(extras);
	        PendingIntent pi = PendingIntent.getBroadcast(context, 122712, poll, 0);
	        // Update frequency is every 5 seconds, first request in 5 seconds
	        Calendar calendar = Calendar.getInstance();
	        calendar.add(Calendar.SECOND, 5);
	        // Polls every 5000 ms, beginning 5 seconds from now.
	        mgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 5000, pi);
	    }
  }
}
