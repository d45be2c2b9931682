/*
 * Stand-in for Google's GCM client library, which no package registry serves; push itself is
 * Google's service and is not rebuilt. Registering hands the app a new registration id through the
 * REGISTRATION broadcast, as GCM does; unregistering hands the kept id back the same way.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
	private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	
	public static void checkDevice(Context context) { }
	
	public static void checkManifest(Context context) { }
	
	public static boolean isRegisteredOnServer(Context context) {
		return false;
	}
	
	public static void register(Context context, String... senderIds) {
		String registrationId = UUID.randomUUID().toString();
		preferences(context).edit().putString("registration_id", registrationId).commit();
		broadcast(context, "registration_id", registrationId);
	}
	
	public static void unregister(Context context) {
		broadcast(context, "unregistered", preferences(context).getString("registration_id", ""));
	}
	
	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences("gcm", Context.MODE_PRIVATE);
	}
	
	private static void broadcast(Context context, String key, String value) {
		Intent intent = new Intent(REGISTRATION);
		intent.setPackage(context.getPackageName());
		intent.putExtra(key, value);
		context.sendBroadcast(intent);
	}
}
