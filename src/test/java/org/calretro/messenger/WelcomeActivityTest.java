package org.calretro.messenger;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WelcomeActivityTest extends MessengerTest {

   @Test public void freshInstallShowsCreate() {
      WelcomeActivity activity = Robolectric.setupActivity(WelcomeActivity.class);
      assertEquals(View.VISIBLE, activity.findViewById(R.id.create).getVisibility());
      assertEquals(View.GONE, activity.findViewById(R.id.connect).getVisibility());
   }
}
