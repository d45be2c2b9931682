package org.calretro.messenger;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.calretro.common.Settings;
import org.calretro.messenger.db.Contact;
import org.calretro.messenger.db.Store;
import org.calretro.messenger.web.GCMIntentService;
import org.calretro.messenger.web.WebClient;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import relay.RelayServer;

/** Starts the relay replacement for each test and plays the host's part where a test needs it. */
@RunWith(RobolectricTestRunner.class)
public abstract class MessengerTest {
   protected RelayServer relay;
   protected MessengerApp app;
   protected Settings settings;

   @Before public void startRelay() throws Exception {
      relay = new RelayServer(0);
      System.setProperty("messenger.server", "http://localhost:" + relay.getPort() + "/");
      app = (MessengerApp) RuntimeEnvironment.getApplication();
      settings = new Settings(app);
   }

   @After public void stopRelay() {
      relay.stop();
   }

   /** Idles the main looper until the condition holds, for work on the app's own threads. */
   protected static void waitFor(Callable<Boolean> condition) throws Exception {
      long end = System.currentTimeMillis() + 20000;
      while (!condition.call()) {
         assertTrue("timed out", System.currentTimeMillis() < end);
         shadowOf(Looper.getMainLooper()).idle();
         Thread.sleep(20);
      }
   }

   /** Clicks the shown button with that label. */
   protected static void click(Activity activity, int label) {
      ArrayList<View> found = new ArrayList<View>();
      activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(label), View.FIND_VIEWS_WITH_TEXT);
      found.get(0).performClick();
   }

   /** Long-presses a list row and picks the context menu item with that title. */
   protected static void longPress(ListView list, int position, int title) {
      shadowOf(list).populateItems();
      list.showContextMenuForChild(list.getChildAt(position));
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      for (int i = 0; i < dialog.getListView().getCount(); i++)
         if (((MenuItem) dialog.getListView().getItemAtPosition(i)).getTitle().equals(list.getContext().getString(title)))
            shadowOf(dialog).clickOnItem(i);
   }

   /** The user's identity, made as WelcomeActivity's create button makes it. */
   protected long createUser() {
      app.createIdentity();
      return settings.getLong(Constants.UserId);
   }

   /** Runs the GCM intent service on the intent that was started last, as the host would. */
   protected void runStartedService() throws Exception {
      shadowOf(Looper.getMainLooper()).idle();
      Intent intent = shadowOf(app).getNextStartedService();
      Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
   }

   /** A second user of the relay, with its own settings and store on this device. */
   protected class Party {
      final String partyName;
      final Context context = new ContextWrapper(app) {
         @Override public SharedPreferences getSharedPreferences(String name, int mode) {
            return super.getSharedPreferences(partyName + name, mode);
         }
         @Override public File getDatabasePath(String name) {
            return super.getDatabasePath(partyName + name);
         }
      };
      final Store store = new Store();
      final WebClient client = new WebClient();
      final long userId;

      Party(String partyName, long contactId) {
         this.partyName = partyName;
         store.init(context);
         client.init(store, new Settings(context), partyName);
         client.createIdentity();
         userId = client.getUserId();
         store.addContact(contactId, "", app.getStore().getContact(contactId).getPublicKey());
      }

      Contact contact() {
         return new Contact(userId, partyName, client.getPublicKey().getEncoded());
      }
   }
}
