/*
 * Receives GCM callbacks for SENDER_ID and forwards each to the MessengerApp application object. A
 * push message only triggers onPush, with nothing from the intent passed on. Registration and
 * unregistration hand their registration ID to onRegister or onUnregister.
 */
package org.calretro.messenger.web;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;

import org.calretro.messenger.MessengerApp;

public class GCMIntentService extends GCMBaseIntentService {
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    
    public GCMIntentService() {
        // The base class is given the sender ID it registers with.
        super(SENDER_ID);
    }

    @Override
    protected void onError(Context context, String id) {
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        MessengerApp app = (MessengerApp)getApplication();
        app.onPush();
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        MessengerApp app = (MessengerApp)getApplication();
        app.onRegister(registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        MessengerApp app = (MessengerApp)getApplication();
        app.onUnregister(registrationId);
    }
}
