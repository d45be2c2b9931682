/*
 * Rows of the contact list: the contact's name, or its base-36 id in brackets when it has none,
 * over the text of its last message.
 */
package org.calretro.messenger;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import org.calretro.messenger.db.Contact;
import org.calretro.messenger.db.Message;

public class ContactsListAdapter extends ArrayAdapter<Contact> {
   
   public ContactsListAdapter(Context context) {
      super(context, R.layout.row_contact);
   }
   
   /**
    * Replaces the whole list: clear drops the old rows before addAll, so a repeated call never
    * leaves duplicates or stale contacts.
    */
   public void setItems(List<Contact> contacts) {
      clear();
      addAll(contacts);
   }
   
   @Override public View getView(int position, View view, ViewGroup parent) {
      // A recycled row is reused as is and only a null view is inflated, so every field below must
      // be set on each call.
      if (view == null)
         view = LayoutInflater.from(getContext()).inflate(R.layout.row_contact, parent, false);
      
      Contact contact = getItem(position);
      String name = contact.getName();
      // A null or empty name falls back to the id in base 36, e.g. id 3 gives "[3]" and id 361
      // gives "[a1]".
      if (name == null || name.length() == 0) {
         name = "[" + Long.toString(contact.getUserId(), 36) + "]";
      }
      ((TextView)view.findViewById(R.id.name)).setText(name);
      
      // With no last message the row shows empty text, which also clears text left on a recycled
      // row.
      Message last = contact.getLastMessage();
      MessengerApp app = (MessengerApp)getContext().getApplicationContext();
      ((TextView)view.findViewById(R.id.message)).setText(last == null ? "" : app.getText(last));
      return view;
   }
}
