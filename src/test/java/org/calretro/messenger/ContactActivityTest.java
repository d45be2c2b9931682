package org.calretro.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ContactActivityTest extends MessengerTest {

   private ContactActivity open(long userId) {
      Intent intent = new Intent(app, ContactActivity.class).putExtra(ContactActivity.Contact, app.getStore().getContact(userId));
      return Robolectric.buildActivity(ContactActivity.class, intent).setup().get();
   }

   @Test public void disconnectForgetsPushAndReopensWelcome() throws Exception {
      long userId = createUser();
      app.connect();
      runStartedService();
      waitFor(() -> settings.getBoolean(Constants.UserConnected));
      assertEquals(1, relay.pushIds(userId).size());

      final ContactActivity activity = open(userId);
      assertEquals(View.VISIBLE, activity.findViewById(R.id.actions2).getVisibility());
      activity.onClickDisconnect(null);
      runStartedService();
      waitFor(() -> activity.isFinishing());

      assertFalse(settings.getBoolean(Constants.UserConnected));
      assertTrue(relay.pushIds(userId).isEmpty());
      assertEquals(WelcomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
   }
}
