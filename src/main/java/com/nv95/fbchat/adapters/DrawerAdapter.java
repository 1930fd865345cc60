/*
 * Shows chat rooms as drawer rows, each with the room name and, in a second text view, its length
 * as a number, left blank when the length is zero.
 */
package com.nv95.fbchat.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.nv95.fbchat.R;
import com.nv95.fbchat.objects.ChatRoom;

import java.util.ArrayList;

public class DrawerAdapter extends ArrayAdapter<ChatRoom> {

	public DrawerAdapter(Context context, ArrayList<ChatRoom> objects) {
		super(context, R.layout.item_drawer, android.R.id.text1, objects);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Passing null makes the base adapter inflate a new row every time, so recycled rows are
		// never reused.
		View view = super.getView(position, null/*не используем переиспользование*/, parent);
		ChatRoom room = getItem(position);
		((TextView) view.findViewById(android.R.id.text1)).setText(room.name);
		((TextView) view.findViewById(android.R.id.text2)).setText(room.length == 0 ? "" : String.valueOf(room.length));
		return view;
	}

}
