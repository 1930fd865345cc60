/*
 * Holds a chat room's id, name and length, built directly, from a JSON object, or restored from
 * saved preferences.
 */
package com.nv95.fbchat.objects;

import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Модель чат-комнаты чатов
 */
public class ChatRoom {
	public static final ChatRoom DEVEL=new ChatRoom(12,"Development");

	public int id;
	public String name;
	public int length;

	public ChatRoom(int _id,String _name) {
		id=_id;
		name=_name;
		length=0;
	}

	/**
	 * The JSON carries id and length as strings, so non-numeric values throw
	 * NumberFormatException.
	 */
	public ChatRoom(JSONObject input) throws JSONException {
		id=Integer.parseInt(input.getString("id"));
		length=Integer.parseInt(input.getString("length"));
		name=input.getString("name");
	}

	private ChatRoom() {

	}
	@Override
	public String toString() {
		return name+" ["+length+"]";
	}

	@Nullable
	public static ChatRoom FromPrefs(SharedPreferences prefs) {
		int id = prefs.getInt("room_id", -1);
		// -1 marks that no room is saved, which yields null; a saved room comes back with length
		// 0.
		if (id == -1) {
			return null;
		} else {
			ChatRoom room = new ChatRoom();
			room.id = id;
			room.name = prefs.getString("room_name", "Unknown");
			room.length = 0;
			return room;
		}
	}
}
