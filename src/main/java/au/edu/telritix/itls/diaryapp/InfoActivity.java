/*
 * Displays a fixed screen by inflating the activity_info layout, with no logic of its own.
 */
package au.edu.telritix.itls.diaryapp;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the study's information text.
 */
public class InfoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);
	}
}
