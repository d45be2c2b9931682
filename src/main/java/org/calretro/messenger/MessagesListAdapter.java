/*
 * Rows of a conversation: a picture for an image message, else its text; the user's own messages
 * lean right and the contact's left.
 */
package org.calretro.messenger;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.calretro.messenger.db.Message;

public class MessagesListAdapter extends ArrayAdapter<Message> {
   /**
    * Id of the device's user; a message whose sender equals it is drawn on the right.
    */
   private long userId;
   
   public MessagesListAdapter(Context context, long userId) {
      super(context, R.layout.row_message);
      this.userId = userId;
   }
   
   /**
    * Replaces every row at once; clear runs first, so old messages never mix with the new list.
    */
   public void setItems(List<Message> messages) {
      clear();
      addAll(messages);
   }
   
   @Override public View getView(int position, View view, ViewGroup parent) {
      if (view == null)
         view = LayoutInflater.from(getContext()).inflate(R.layout.row_message, parent, false);
      
      // The row's root must be a LinearLayout, since its gravity is set below to place the message
      // by sender.
      Message message = getItem(position);
      ((LinearLayout)view).setGravity(message.getFrom() == userId ? Gravity.RIGHT : Gravity.LEFT);
      
      TextView text = (TextView)view.findViewById(R.id.text);
      ImageView image = (ImageView)view.findViewById(R.id.image);
      // Both visibilities are set on every call because a recycled row may have shown the other
      // kind of message.
      text.setVisibility(message.isImage() ? View.GONE : View.VISIBLE);
      image.setVisibility(message.isImage() ? View.VISIBLE : View.GONE);
      // An image row shows the message's bitmap; any other message gets its text through the app,
      // shown in the text view.
      if (message.isImage()) {
         image.setImageBitmap(message.getBitmap());
      } else {
         MessengerApp app = (MessengerApp)getContext().getApplicationContext();
         text.setText(app.getText(message));
      }
      return view;
   }
}
