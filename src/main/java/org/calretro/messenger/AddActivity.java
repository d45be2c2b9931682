/*
 * Adds a contact either by a typed base-36 user id, which only sends a contact request through the
 * app, or by scanning a QR code with the external ZXing scanner. The scanned JSON text gives
 * userId, name and a Base64 public key, which go straight into the contact store. Both paths close
 * the screen on success.
 */
package org.calretro.messenger;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Toast;

import org.json.JSONObject;

public class AddActivity extends BaseActivity {
   @Override protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_add);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
   }
   @Override public void refreshUI() { }
   public void onClickOK(View view) {
      String userIdStr = getCtrlText(R.id.userId);
      // Empty input is ignored and the screen stays open; otherwise the digits are read in base
      // 36, so "a1" gives 10*36+1 = 361, and input that isn't such an id is shown as a toast.
      if (userIdStr.length() > 0) {
         try {
            Long userId = Long.parseLong(userIdStr, 36);
            app.sendContact(userId);
            Toast.makeText(getApplicationContext(), R.string.app_request_sent, Toast.LENGTH_SHORT).show();
            finish();
         } catch (NumberFormatException ex) {
            Toast.makeText(this, ex.toString(), Toast.LENGTH_SHORT).show();
         }
      }
   }
   public void onClickScan(View view) {
      try {
         Intent intent = new Intent("com.google.zxing.client.android.SCAN");
         intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
         intent.putExtra("CHARACTER_SET", "ISO-8859-1");
         startActivityForResult(intent, 0);
      } catch(Exception ex) {
         ex.printStackTrace();
         Toast.makeText(this, R.string.app_needs_zxing, Toast.LENGTH_LONG).show();
      }
   }
   @Override public void onActivityResult(int requestCode, int resultCode, Intent intent) {
      if (resultCode != RESULT_OK)
         return;
      try {
         // Any parse or decode failure below, such as a missing JSON field, is shown as a toast
         // and leaves the screen open.
         byte[] data = intent.getStringExtra("SCAN_RESULT").getBytes("ISO-8859-1");
         JSONObject json = new JSONObject(new String(data));
         long userId = json.getLong("userId");
         String name = json.getString("name");
         byte[] publicKey = Base64.decode(json.getString("publicKey"), Base64.DEFAULT);
         getStore().addContact(userId, name, publicKey);
         Toast.makeText(this, R.string.app_contact_qr_scanned, Toast.LENGTH_LONG).show();
         finish();
      } catch (Exception ex) {
         Toast.makeText(this, ex.toString(), Toast.LENGTH_SHORT).show();
      }
   }
}
