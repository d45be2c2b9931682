/*
 * Points the GCM library's receiver at GCMIntentService, by canonical name, as the service that
 * handles its intents.
 */
package org.calretro.messenger.web;

import android.content.Context;

public class GCMBroadcastReceiver extends com.google.android.gcm.GCMBroadcastReceiver {

	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		return GCMIntentService.class.getCanonicalName();
	}
}
