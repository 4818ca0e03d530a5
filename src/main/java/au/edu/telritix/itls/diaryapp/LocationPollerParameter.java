/*
 * Wraps a Bundle with typed getters and setters under fixed keys, so the sender of the alarm and
 * LocationPoller agree on the names. The bundle is kept, not copied, so setters write straight
 * into the one passed in.
 */
package au.edu.telritix.itls.diaryapp;

import android.content.Intent;
import android.os.Bundle;

/**
 * Reads and writes LocationPoller's settings in a bundle, which callers put into the alarm's
 * intent.
 */
public class LocationPollerParameter {
	private static final String KEY_INTENT_TO_BROADCAST = "intentToBroadcastOnCompletion";
	private static final String KEY_PROVIDERS = "providers";
	private static final String KEY_TIMEOUT = "timeout";

	private Bundle bundle;

	public LocationPollerParameter(Bundle bundle) {
		this.bundle = bundle;
	}

	public Intent getIntentToBroadcastOnCompletion() {
		return bundle.getParcelable(KEY_INTENT_TO_BROADCAST);
	}

	public void setIntentToBroadcastOnCompletion(Intent intent) {
		bundle.putParcelable(KEY_INTENT_TO_BROADCAST, intent);
	}

	public String[] getProviders() {
		return bundle.getStringArray(KEY_PROVIDERS);
	}

	public void setProviders(String[] providers) {
		bundle.putStringArray(KEY_PROVIDERS, providers);
	}

	public long getTimeout() {
		// An absent timeout reads as 0, and LocationPoller then posts its timeout with no delay.
		return bundle.getLong(KEY_TIMEOUT);
	}

	public void setTimeout(long timeout) {
		bundle.putLong(KEY_TIMEOUT, timeout);
	}
}
