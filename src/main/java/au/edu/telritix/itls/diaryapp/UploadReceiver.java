/*
 * Turns each upload alarm broadcast into work for AutoDataUploader, marked with fromAlarm set to
 * true.
 */
package au.edu.telritix.itls.diaryapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.commonsware.cwac.wakeful.WakefulIntentService;

public class UploadReceiver extends BroadcastReceiver {
	private Handler handler;
	 
    public UploadReceiver() {
    	handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                msg.getData();
            }
    	};
    }
    @Override
    public void onReceive (Context context, Intent intent) {
        Intent upload_intent = new Intent (context, AutoDataUploader.class);
        upload_intent.putExtra("fromAlarm", true);
        // WakefulIntentService holds a wake lock while it hands the intent to the service, so the
        // device does not sleep before the upload starts.
        WakefulIntentService.sendWakefulWork(context, upload_intent);
    }
}
