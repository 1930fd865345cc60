package com.nv95.fbchat;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.nv95.fbchat.objects.ChatMessage;
import com.nv95.fbchat.objects.ChatRoom;
import com.nv95.fbchat.objects.FbAuthor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Соединение с чатом: the site's chat calls, made off the UI thread with the login and md5pass
 * that LoginActivity saved, their results handed back on the UI thread. While a room is joined it
 * asks for new messages every few seconds, until stop().
 */
public class FChat {

    public interface OnChatListener {
        void onRoomsLoaded(ArrayList<ChatRoom> rooms);

        /**
         * @param beforeId ChatMessage.MSGID_LAST_GROUP for the room's latest group, else the id
         *                 that the messages came before; empty when none are left
         */
        void onHistoryLoaded(ArrayList<ChatMessage> messages, long beforeId);

        void onNewMessages(ArrayList<ChatMessage> messages);

        void onMessageSent(boolean sent);
    }

    private static final int UPDATE_INTERVAL = 3000;

    private final Context context;
    private final String nickname;
    private final String md5pass;
    private final OnChatListener listener;
    private final Handler handler = new Handler();
    private ChatRoom room;
    private boolean admin = false;
    private boolean stopped = false;

    private final Runnable updater = new Runnable() {
        @Override
        public void run() {
            update();
        }
    };

    public FChat(Context context, String nickname, OnChatListener listener) {
        this.context = context;
        this.nickname = nickname;
        this.listener = listener;
        md5pass = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString("md5pass", "");
        new Request("admin") {
            @Override
            void onResult(String result) {
                try {
                    admin = new JSONObject(result).getBoolean("admin");
                } catch (JSONException ignored) {

                }
            }
        }.start();
    }

    public boolean isAdmin() {
        return admin;
    }

    public ChatRoom getRoom() {
        return room;
    }

    /**
     * Joins the room and loads its latest group of messages; new ones are asked for after that.
     */
    public void setRoom(ChatRoom room) {
        this.room = room;
        handler.removeCallbacks(updater);
        loadHistory(ChatMessage.MSGID_LAST_GROUP);
    }

    public void loadRooms() {
        new Request("rooms") {
            @Override
            void onResult(String result) {
                ArrayList<ChatRoom> rooms = new ArrayList<>();
                try {
                    JSONArray array = new JSONArray(result);
                    for (int i = 0; i < array.length(); i++) {
                        rooms.add(new ChatRoom(array.getJSONObject(i)));
                    }
                } catch (JSONException ignored) {

                }
                listener.onRoomsLoaded(rooms);
            }
        }.start();
    }

    /**
     * The group of messages before the given id, or the latest one for MSGID_LAST_GROUP.
     */
    public void loadHistory(final long beforeId) {
        final ChatRoom target = room;
        new Request("messages", "room", String.valueOf(room.id), "before", String.valueOf(beforeId)) {
            @Override
            void onResult(String result) {
                // A room switched away from meanwhile gets nothing.
                if (target == room) {
                    if (beforeId == ChatMessage.MSGID_LAST_GROUP) {
                        handler.postDelayed(updater, UPDATE_INTERVAL);
                    }
                    listener.onHistoryLoaded(messages(result), beforeId);
                }
            }
        }.start();
    }

    /**
     * Asks for the messages sent since the last call, then again after UPDATE_INTERVAL.
     */
    private void update() {
        handler.removeCallbacks(updater);
        final ChatRoom target = room;
        new Request("new", "room", String.valueOf(room.id)) {
            @Override
            void onResult(String result) {
                if (target == room) {
                    handler.postDelayed(updater, UPDATE_INTERVAL);
                    listener.onNewMessages(messages(result));
                }
            }
        }.start();
    }

    public void send(String message) {
        new Request("send", "room", String.valueOf(room.id), "message", message) {
            @Override
            void onResult(String result) {
                listener.onMessageSent(result.length() != 0);
                update();
            }
        }.start();
    }

    /**
     * Bans the user for the given hours; the site refuses it unless this user is an admin.
     */
    public void bannhammer(String nickname, int hours) {
        new Request("ban", "nickname", nickname, "hours", String.valueOf(hours)) {
            @Override
            void onResult(String result) {
            }
        }.start();
    }

    public void stop() {
        stopped = true;
        handler.removeCallbacks(updater);
    }

    private ArrayList<ChatMessage> messages(String json) {
        ArrayList<ChatMessage> list = new ArrayList<>();
        try {
            JSONArray rows = new JSONArray(json);
            for (int i = 0; i < rows.length(); i++) {
                JSONArray row = rows.getJSONArray(i);
                Object[] fields = new Object[row.length()];
                for (int j = 0; j < fields.length; j++) {
                    fields[j] = row.get(j);
                }
                list.add(new ChatMessage(fields, nickname).smilify(context));
            }
        } catch (JSONException ignored) {

        }
        return list;
    }

    /**
     * POSTs to the site's /ajax/chat/ACTION with the login, md5pass and the given pairs.
     */
    private abstract class Request extends AsyncTask<Void, Void, String> {

        private final String action;
        private final String[] data;

        Request(String action, String... params) {
            this.action = action;
            data = new String[params.length + 4];
            data[0] = "login";
            data[1] = nickname;
            data[2] = "md5pass";
            data[3] = md5pass;
            System.arraycopy(params, 0, data, 4, params.length);
        }

        void start() {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        @Override
        protected String doInBackground(Void... params) {
            return FbAuthor.postAjax(FbAuthor.SITE + "/ajax/chat/" + action, data);
        }

        @Override
        protected void onPostExecute(String result) {
            if (!stopped) {
                onResult(result);
            }
        }

        /**
         * On the UI thread; result is "" when the call failed.
         */
        abstract void onResult(String result);
    }
}
