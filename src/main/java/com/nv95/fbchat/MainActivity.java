/*
 * Ties the chat connection to the screen. FChat's callbacks fill the message list and the room
 * drawer on the UI thread. Joining a room clears the list before FChat.setRoom, so the first
 * history result arrives into an empty list, and later results are prepended (older groups) or
 * appended (new messages). The last room joined is saved to preferences and joined again on the
 * next start. Settings are read in onResume, so changes made in SettingsActivity apply on return.
 */
package com.nv95.fbchat;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.nv95.fbchat.adapters.ChatAdapter;
import com.nv95.fbchat.adapters.DrawerAdapter;
import com.nv95.fbchat.components.SmartListView;
import com.nv95.fbchat.objects.ChatMessage;
import com.nv95.fbchat.objects.ChatRoom;
import com.nv95.fbchat.utils.PopupNotify;

import java.io.File;
import java.util.ArrayList;

/**
 * Окно чата: the messages of the joined room, the input to send one, and a drawer of the site's
 * rooms. Without a valid saved login it finishes, as GetNickname has opened the sign-in wizard.
 */
public class MainActivity extends ThemedActivity implements FChat.OnChatListener, View.OnClickListener,
        SmartListView.OnScrolledListener, AdapterView.OnItemClickListener {

    /**
     * Null only when onCreate finished early for want of a login.
     */
    private FChat chat;
    /**
     * Backs chatAdapter. The first entry is the oldest message shown, and its id is the point
     * older history is asked for from.
     */
    private final ArrayList<ChatMessage> messages = new ArrayList<>();
    /**
     * Backs drawerAdapter and is replaced as a whole on each onRoomsLoaded.
     */
    private final ArrayList<ChatRoom> rooms = new ArrayList<>();
    private ChatAdapter chatAdapter;
    private DrawerAdapter drawerAdapter;
    private SmartListView listView;
    private EditText editTextMessage;
    private DrawerLayout drawerLayout;
    private PopupNotify popupNotify;
    /**
     * Null until the first onResume, which runs before any FChat result can reach onNewMessages.
     */
    private SettingsActivity.Settings settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String nickname = LoginActivity.GetNickname(this);
        // With no valid login GetNickname has already started the sign-in wizard, so this activity
        // just ends without building its views.
        if (nickname == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Opening the drawer refreshes the room list, so the rooms in it are current each time.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.open_rooms, R.string.close_rooms) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                chat.loadRooms();
            }
        };
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        // The header picture is optional, and nothing is decoded unless the file is there.
        File header = SettingsActivity.getHeaderBackground(this);
        if (header.exists()) {
            ((ImageView) findViewById(R.id.imageView_header)).setImageBitmap(BitmapFactory.decodeFile(header.getPath()));
        }
        ListView listViewRooms = (ListView) findViewById(R.id.listView_rooms);
        drawerAdapter = new DrawerAdapter(this, rooms);
        listViewRooms.setAdapter(drawerAdapter);
        listViewRooms.setOnItemClickListener(this);

        // The click listener belongs to a view inside a row. getPositionForView maps that view
        // back to its list position, header included, and getItemAtPosition then gives that row's
        // message.
        chatAdapter = new ChatAdapter(this, messages, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatMessage msg = (ChatMessage) listView.getItemAtPosition(listView.getPositionForView(v));
                new ProfileSheet(MainActivity.this, chat).show(msg.usernick);
            }
        });
        listView = (SmartListView) findViewById(R.id.listView);
        listView.setProgressHeader(R.layout.header_progress);
        listView.setAdapter(chatAdapter);
        listView.setOnScrolledListener(this);

        editTextMessage = (EditText) findViewById(R.id.editText_msg);
        // Caps typed text at ChatMessage.MAX_LENGTH. Longer text, pasted or set, is cut to that
        // length.
        editTextMessage.setFilters(new InputFilter[]{new InputFilter.LengthFilter(ChatMessage.MAX_LENGTH)});
        findViewById(R.id.button_send).setOnClickListener(this);
        popupNotify = new PopupNotify(this);

        // Must exist before joinRoom, which hands the room to chat.
        chat = new FChat(this, nickname, this);
        ChatRoom room = ChatRoom.FromPrefs(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));
        // With no saved room nothing is joined yet. onRoomsLoaded then joins the first room of the
        // list.
        if (room != null) {
            joinRoom(room);
        }
        chat.loadRooms();
    }

    @Override
    protected void onResume() {
        super.onResume();
        settings = SettingsActivity.getSettings(this);
        // Re-applied on every resume so a keep-screen-on change takes effect without a restart.
        listView.setKeepScreenOn(settings.keepScreenOn);
        // The adapter re-reads its display settings, and the refresh redraws rows already on
        // screen, for example hiding the time when show_time was turned off.
        chatAdapter.updateSettings();
        chatAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        // chat is null when onCreate returned early. stop() also cancels the polling FChat posts
        // to its handler.
        if (chat != null) {
            chat.stop();
        }
        super.onDestroy();
    }

    /**
     * Remembers the room for the next start and shows its latest messages.
     */
    private void joinRoom(ChatRoom room) {
        // Saved before switching so FromPrefs restores this room on the next start.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .putInt("room_id", room.id)
                .putString("room_name", room.name)
                .apply();
        getSupportActionBar().setTitle(room.name);
        // Clearing first keeps the old room's messages out of the new one. setRoom's result for
        // the latest group then fills the empty list.
        messages.clear();
        chatAdapter.notifyDataSetChanged();
        // Resets the list's loading state, so scrolling to the top can ask for history again in
        // the new room.
        listView.reset();
        chat.setRoom(room);
    }

    @Override
    public void onRoomsLoaded(ArrayList<ChatRoom> list) {
        rooms.clear();
        rooms.addAll(list);
        drawerAdapter.notifyDataSetChanged();
        // Joins a room automatically only on a first start with nothing saved, and only when the
        // site returned at least one room.
        if (chat.getRoom() == null && !rooms.isEmpty()) {
            joinRoom(rooms.get(0));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        drawerLayout.closeDrawers();
        joinRoom(drawerAdapter.getItem(position));
    }

    @Override
    public void onHistoryLoaded(ArrayList<ChatMessage> list, long beforeId) {
        // History is always older than what is shown, so it goes in front.
        messages.addAll(0, list);
        chatAdapter.notifyDataSetChanged();
        if (beforeId == ChatMessage.MSGID_LAST_GROUP) {
            listView.scrollToBottom();
        } else if (list.isEmpty()) {
            listView.failLoading();
        } else {
            // The message that was at the top stays there, with the older ones above it.
            listView.smartScroll(list.size() + listView.getHeaderViewsCount());
            listView.doneLoading();
        }
    }

    @Override
    public boolean onScrolledToTop() {
        // Returning false tells the list nothing is loading, since there is no oldest id to load
        // before.
        if (messages.isEmpty()) {
            return false;
        }
        chat.loadHistory(messages.get(0).id);
        return true;
    }

    @Override
    public void onNewMessages(ArrayList<ChatMessage> list) {
        if (list.isEmpty()) {
            return;
        }
        // Checked before adding, because the new rows push the footer out of view.
        boolean atBottom = listView.isFooterVisible();
        messages.addAll(list);
        chatAdapter.notifyDataSetChanged();
        if (atBottom) {
            listView.scrollToBottom();
        } else {
            // popupNotify: 0 never, 1 only messages addressed to me, 2 all
            for (ChatMessage msg : list) {
                // Own messages never pop up. With setting 1, only messages shown bold (addressed
                // to this user) do.
                if (!msg.isMy && (settings.popupNotify == 2 || (settings.popupNotify == 1 && msg.isBold))) {
                    popupNotify.show(msg);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Whitespace-only input counts as empty and is not sent.
        String text = editTextMessage.getText().toString().trim();
        // Without a room there is no room id to send to.
        if (text.length() != 0 && chat.getRoom() != null) {
            chat.send(text);
        }
    }

    @Override
    public void onMessageSent(boolean sent) {
        // The input is cleared only once the site accepted the message, so failed text stays for
        // another try.
        if (sent) {
            editTextMessage.setText("");
        } else {
            Toast.makeText(this, R.string.send_error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
