/*
 * Base for the messenger screens that binds each activity to the MessengerApp. The login observer
 * stays registered from create to destroy, and the general observer only while the activity is
 * resumed. Subclasses also get the user id from settings and the shared store from here.
 */
package org.calretro.messenger;

import android.os.Bundle;

import org.calretro.messenger.db.Store;

public abstract class BaseActivity extends org.calretro.common.BaseActivity implements MessengerApp.Observer {   
   protected MessengerApp app;
   
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      app = (MessengerApp)getApplication();
      app.addLoginObserver(this);
   }
   
   @Override
   protected void onDestroy() {
      app.removeLoginObserver(this);
      super.onDestroy();
   }
   
   @Override
   protected void onResume() {
      super.onResume();
      app.addObserver(this);
   }

   @Override
   protected void onPause() {
      app.removeObserver(this);
      super.onPause();
   }
   
   /** Named apart from ContextWrapper's hidden getUserId(), which gives the Android user. */
   protected long getOwnUserId() {
      return settings.getLong(Constants.UserId);
   }
   
   protected Store getStore() { 
      return app.getStore();
   }

   /**
    * Marshals refreshUI onto the UI thread so subclasses may touch views whatever thread fired the
    * callback.
    */
   @Override public void onRefesh() {
      runOnUiThread(new Runnable() {
         @Override public void run() {
            refreshUI();
         }
      });
   }

   @Override public void onDisconnected() {
      finish();
   }
   
   public abstract void refreshUI();
}
