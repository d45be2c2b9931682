/*
 * Stand-in for Google's GCM client library (see GCMRegistrar): turns each GCM intent into the
 * matching callback.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
	
	/**
	 * The sender ids are dropped in this stub, unlike the GCM library, which keeps them.
	 */
	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}
	
	@Override
	protected final void onHandleIntent(Intent intent) {
		if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction()))
			onMessage(this, intent);
		else if (intent.hasExtra("registration_id"))
			onRegistered(this, intent.getStringExtra("registration_id"));
		else if (intent.hasExtra("unregistered"))
			onUnregistered(this, intent.getStringExtra("unregistered"));
		else if (intent.hasExtra("error"))
			onError(this, intent.getStringExtra("error"));
	}
	
	protected abstract void onMessage(Context context, Intent intent);
	protected abstract void onRegistered(Context context, String registrationId);
	protected abstract void onUnregistered(Context context, String registrationId);
	protected abstract void onError(Context context, String errorId);
}
