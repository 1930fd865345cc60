/*
 * Shows an incoming chat message as a long toast near the top of the screen, with the sender's
 * avatar, nick and text.
 */
package com.nv95.fbchat.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.nv95.fbchat.R;
import com.nv95.fbchat.components.AvatarView;
import com.nv95.fbchat.objects.ChatMessage;

/**
 * Модуль всплывающих сообщений
 */
public class PopupNotify {

	Context context; //главный контекст
	Toast toast;
	View view;
	
	/**
	 * One toast and one inflated view are created here and reused by every show call, each call
	 * filling the same view anew.
	 */
	public PopupNotify(Context _context) {
		context=_context;
		toast= new Toast(context);
		toast.setGravity(Gravity.TOP, 0, 50);
		toast.setDuration(Toast.LENGTH_LONG);
		view=View.inflate(context, R.layout.toast_message, null);
	}
	
	public void show(ChatMessage msg) {
		toast.setView(view);
		((AvatarView)view.findViewById(R.id.imageView_avatar)).setAvatarAsync(msg.usernick);
		((TextView)view.findViewById(R.id.textView_user)).setText(msg.usernick);
		((TextView)view.findViewById(R.id.textView_msg)).setText(msg.message);
		toast.show();
	}
}
