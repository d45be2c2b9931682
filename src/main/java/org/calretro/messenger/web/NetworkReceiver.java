/*
 * Listens for connectivity broadcasts and, only when an active network exists and is connected,
 * tells the app through onNetworkConnected; a broadcast for a lost or absent network does nothing.
 */
package org.calretro.messenger.web;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.calretro.messenger.MessengerApp;

public class NetworkReceiver extends BroadcastReceiver {
    
	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		if (network != null && network.isConnected()) {
			MessengerApp app = (MessengerApp)context.getApplicationContext();
			app.onNetworkConnected();
		}
	}
}
