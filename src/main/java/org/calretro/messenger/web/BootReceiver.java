/*
 * Hands any broadcast it receives to the MessengerApp application's onBootCompleted; the cast
 * fails if the application is another class.
 */
package org.calretro.messenger.web;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.calretro.messenger.MessengerApp;

public class BootReceiver extends BroadcastReceiver {
    
	@Override
	public void onReceive(Context context, Intent intent) {
		MessengerApp app = (MessengerApp)context.getApplicationContext();
		app.onBootCompleted();
	}
}
