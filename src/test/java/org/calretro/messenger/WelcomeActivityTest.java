/*
 * Drives WelcomeActivity under Robolectric through each welcome case: a fresh install shows only
 * the create button, creating an identity swaps it for connect, connecting opens ContactsActivity,
 * and an already connected user is sent straight on. The relay, app, settings and helpers such as
 * waitFor and createUser come from MessengerTest. Steps that finish later are polled with waitFor
 * instead of being asserted at once.
 */
package org.calretro.messenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WelcomeActivityTest extends MessengerTest {

   @Test public void freshInstallShowsCreate() {
      WelcomeActivity activity = Robolectric.setupActivity(WelcomeActivity.class);
      assertEquals(View.VISIBLE, activity.findViewById(R.id.create).getVisibility());
      assertEquals(View.GONE, activity.findViewById(R.id.connect).getVisibility());
   }

   @Test public void createRegistersIdentityThenShowsConnect() throws Exception {
      relay.stop();
      // The identity is made while the relay is down, and no contact exists under id 0 until
      // create is clicked.
      app.createIdentity();
      assertNull(app.getStore().getContact(0));
      startRelay();

      final WelcomeActivity activity = Robolectric.setupActivity(WelcomeActivity.class);
      activity.findViewById(R.id.create).performClick();
      // The create work finishes after the click returns, so the test polls until connect shows.
      waitFor(() -> activity.findViewById(R.id.connect).getVisibility() == View.VISIBLE);

      long userId = settings.getLong(Constants.UserId);
      assertNotEquals(0, userId);
      byte[] publicKey = Base64.decode(settings.getString(Constants.UserPublicKey), Base64.DEFAULT);
      // The user's own contact must hold the same key that settings keep Base64-encoded.
      assertArrayEquals(publicKey, app.getStore().getContact(userId).getPublicKey());
      assertEquals(View.GONE, activity.findViewById(R.id.create).getVisibility());
   }

   @Test public void connectRegistersPushThenOpensContacts() throws Exception {
      long userId = createUser();
      final WelcomeActivity activity = Robolectric.setupActivity(WelcomeActivity.class);
      activity.findViewById(R.id.connect).performClick();
      waitFor(() -> shadowOf(app).peekNextStartedService() != null);
      // Clicking connect only records a started service, so the test waits for it and then runs it
      // before contacts can open.
      runStartedService();

      waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
      assertEquals(ContactsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
      assertTrue(settings.getBoolean(Constants.UserConnected));
      // Exactly one push id reaches the relay for this user.
      assertEquals(1, relay.pushIds(userId).size());
   }

   @Test public void connectedUserContinuesAndBootReconnects() throws Exception {
      createUser();
      settings.setBoolean(Constants.UserConnected, true);
      WelcomeActivity activity = Robolectric.setupActivity(WelcomeActivity.class);
      // With UserConnected already true, the activity forwards at once and finishes itself.
      assertEquals(ContactsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
      assertTrue(activity.isFinishing());
      // get, unlike peek, consumes this launch's service, so the wait after the boot broadcast
      // sees only the one that broadcast starts.
      waitFor(() -> shadowOf(app).getNextStartedService() != null);

      app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
      waitFor(() -> shadowOf(app).peekNextStartedService() != null);
      // An intent with registration_id is dispatched to onRegistered by GCMBaseIntentService.
      assertTrue(shadowOf(app).getNextStartedService().hasExtra("registration_id"));
   }
}
