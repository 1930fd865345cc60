/*
 * Runs MainActivity in Robolectric against the test site. Each test seeds messages with Site.send,
 * opens the chat as one user through open(), then drives views and waits for results with
 * Site.waitFor. poll() idles the main looper for three seconds, FChat's update interval, so the
 * posted request for new messages runs. The chat list has a progress header at position 0, so the
 * number of messages is getCount() - 1 and row() searches from position 1 up.
 */
package com.nv95.fbchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nv95.fbchat.components.AvatarView;
import com.nv95.fbchat.components.BubbleDrawable;
import com.nv95.fbchat.components.SmartListView;
import com.nv95.fbchat.objects.ChatMessage;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private SmartListView list;

    @Before
    public void setUp() throws Exception {
        Site.start();
    }

    /**
     * Starts the chat as this user and waits until the room's messages are shown.
     */
    private void open(String nickname, String password) throws Exception {
        // Sign-in happens before the activity starts, since onCreate finishes without a valid
        // login.
        Site.signIn(nickname, password);
        // As on a phone, not as Robolectric starts a window.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // setup() runs create, start and resume, so settings are read before FChat's first results
        // arrive.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        list = (SmartListView) activity.findViewById(R.id.listView);
        // More than one item means at least one message besides the header row.
        Site.waitFor(() -> list.getCount() > 1);
    }

    private View row(String text) {
        // Searches from the newest row, skipping position 0, the header, whose item is not a
        // ChatMessage.
        for (int i = list.getCount() - 1; i > 0; i--) {
            if (((ChatMessage) list.getItemAtPosition(i)).message.toString().equals(text)) {
                return list.getViewByPosition(i);
            }
        }
        return null;
    }

    private void poll() throws Exception {
        // Three seconds matches FChat's UPDATE_INTERVAL, so one poll for new messages is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    @Test
    public void startOpensWizardWithoutValidLogin() {
        // A finish() in onCreate skips onStart and onResume.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // A login whose saved hash does not match counts as none.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("login", "Макс").putInt("hash", 1).commit();
        // GetNickname returns null when the saved hash does not match the login.
        assertNull(LoginActivity.GetNickname(activity));
    }

    @Test
    public void readRoom() throws Exception {
        Site.send("Макс", "maks2", 1, "Марина, привет \u2E17");
        Site.send("Марина", "marina1", 1, "моё");
        open("Марина", "marina1");
        // No room saved, so onRoomsLoaded joined the first one the site lists.
        assertEquals("Общий", activity.getSupportActionBar().getTitle());

        ViewGroup other = (ViewGroup) row("Марина, привет \u2E17");
        // Another user's row has its avatar first; the own row below has it second.
        assertTrue(other.getChildAt(0) instanceof AvatarView);
        assertTrue(other.findViewById(R.id.block_msg).getBackground() instanceof BubbleDrawable);
        TextView text = (TextView) other.findViewById(R.id.textView_msg);
        // A message addressing the reader is bold; smilify turns part of its text into exactly one
        // image span.
        assertEquals(Typeface.DEFAULT_BOLD, text.getTypeface());
        assertEquals(1, ((Spanned) text.getText()).getSpans(0, text.length(), ImageSpan.class).length);
        assertTrue(((TextView) other.findViewById(R.id.textView_time)).getText().toString().matches("\\d\\d:\\d\\d"));

        ViewGroup own = (ViewGroup) row("моё");
        assertTrue(own.getChildAt(1) instanceof AvatarView);
        assertEquals(Typeface.DEFAULT, ((TextView) own.findViewById(R.id.textView_msg)).getTypeface());

        // A show-time setting changed meanwhile shows on return.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("show_time", false).commit();
        // A pause and resume reruns onResume, which reloads settings and redraws the rows.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, row("моё").findViewById(R.id.textView_time).getVisibility());
    }

    @Test
    public void receiveAndSend() throws Exception {
        Site.send("Макс", "maks2", 1, "первое");
        open("Марина", "marina1");
        Site.send("Макс", "maks2", 1, "второе");
        poll();
        Site.waitFor(() -> row("второе") != null);
        // The reader was at the bottom, so the list followed the new message and no popup was
        // shown.
        assertTrue(list.isFooterVisible());
        assertNull(ShadowToast.getLatestToast());

        EditText input = (EditText) activity.findViewById(R.id.editText_msg);
        // Ten characters over the limit are cut by the length filter to exactly MAX_LENGTH.
        input.setText(new String(new char[ChatMessage.MAX_LENGTH + 10]).replace('\0', 'а'));
        assertEquals(ChatMessage.MAX_LENGTH, input.length());
        // Whitespace-only input is trimmed to nothing and never sent, so no row for it appears.
        input.setText("   ");
        activity.findViewById(R.id.button_send).performClick();
        input.setText("ответ");
        activity.findViewById(R.id.button_send).performClick();
        Site.waitFor(() -> row("ответ") != null);
        // The input is emptied only after the site accepted the message.
        assertEquals("", input.getText().toString());
        assertNull(row("   "));
    }

    @Test
    public void popupsFollowTheSetting() throws Exception {
        for (int i = 0; i < 15; i++) {
            Site.send("Макс", "maks2", 1, "сообщение " + i);
        }
        // Setting 1 pops up only messages shown bold, those that address the reader.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("popup_notify", 1).commit();
        open("Марина", "marina1");
        // Scrolling up away from the bottom makes new messages go to popups rather than scrolling
        // the list.
        list.smartScroll(list.getCount() - 12);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(list.isFooterVisible());

        Site.send("Макс", "maks2", 1, "не мне");
        poll();
        Site.waitFor(() -> row("не мне") != null);
        // A message not addressing Марина gives no popup under setting 1.
        assertNull(ShadowToast.getLatestToast());

        Site.send("Макс", "maks2", 1, "Марина, смотри");
        poll();
        Site.waitFor(() -> ShadowToast.getLatestToast() != null);
        // The popup is checked as a toast whose view shows the message text.
        assertEquals("Марина, смотри", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textView_msg)).getText().toString());
    }

    @Test
    public void loadHistoryAtTheTop() throws Exception {
        for (int i = 1; i <= 25; i++) {
            Site.send("Макс", "maks2", 2, "история " + i);
        }
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("room_id", 2).putString("room_name", "Флуд").commit();
        open("Ольга", "olga3");
        assertEquals("Флуд", activity.getSupportActionBar().getTitle());
        // Of the 25 messages, the first group holds 20.
        assertEquals(20, list.getCount() - 1);

        list.setSelection(0);
        Site.waitFor(() -> list.getCount() - 1 == 25);
        assertEquals("история 1", ((ChatMessage) list.getItemAtPosition(1)).message.toString());
        // The reader stays at the message that was at the top.
        assertEquals(6, list.getFirstVisiblePosition());
        assertTrue(list.canLoad());

        list.setSelection(0);
        // The next load returns nothing, so failLoading turns loading off and hides the header's
        // progress.
        Site.waitFor(() -> !list.canLoad() && list.findViewById(android.R.id.progress).getVisibility() != View.VISIBLE);
        assertEquals(25, list.getCount() - 1);
    }

    @Test
    public void switchRoomsInTheDrawer() throws Exception {
        Site.send("Макс", "maks2", 1, "в общем");
        // An empty file at the header path makes exists() true, so the header picture branch runs.
        new FileOutputStream(SettingsActivity.getHeaderBackground(RuntimeEnvironment.getApplication())).close();
        open("Макс", "maks2");
        assertNotNull(((ImageView) activity.findViewById(R.id.imageView_header)).getDrawable());
        final ListView rooms = (ListView) activity.findViewById(R.id.listView_rooms);
        // Opening the chat also loaded the rooms; two are expected.
        Site.waitFor(() -> rooms.getCount() == 2);
        assertEquals("Общий", ((TextView) rooms.getChildAt(0).findViewById(android.R.id.text1)).getText());
        // The second line of the first room holds a number of at least 1, with at least one
        // message seeded in it.
        assertTrue(Integer.parseInt(((TextView) rooms.getChildAt(0).findViewById(android.R.id.text2)).getText().toString()) >= 1);

        rooms.performItemClick(rooms.getChildAt(1), 1, 1);
        assertEquals("Флуд", activity.getSupportActionBar().getTitle());
        // A fresh activity restores the room saved by joinRoom.
        MainActivity again = Robolectric.setupActivity(MainActivity.class);
        assertEquals("Флуд", again.getSupportActionBar().getTitle());
    }

    @Test
    public void profileAndBan() throws Exception {
        Site.send("Ольга", "olga3", 1, "привет от Ольги");
        open("Марина", "marina1");
        // The FChat instance is private, so it is read by reflection to wait for the admin check
        // its constructor starts.
        Field chat = MainActivity.class.getDeclaredField("chat");
        chat.setAccessible(true);
        final FChat fChat = (FChat) chat.get(activity);
        // The test expects Марина to be an admin; the ban button below relies on that.
        Site.waitFor(fChat::isAdmin);

        row("привет от Ольги").findViewById(R.id.imageView_avatar).performClick();
        assertEquals("Ольга", ((TextView) activity.findViewById(R.id.textView_nickname)).getText());
        final TextView info = (TextView) activity.findViewById(R.id.textView_info);
        Site.waitFor(() -> "Люблю длинные истории.".equals(info.getText().toString()));
        activity.findViewById(R.id.button_full).performClick();
        // The full-profile button opens the author's page on the site, with Ольга as author 3.
        assertEquals(Site.stub.address() + "/authors/3", shadowOf(activity).getNextStartedActivity().getDataString());

        activity.findViewById(R.id.button_bann).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the first ban length in the dialog.
        dialog.getListView().performItemClick(null, 0, 0);
        // Repeats until a message from the banned user gives an empty result from Site.send.
        Site.waitFor(() -> Site.send("Ольга", "olga3", 1, "после бана").isEmpty());

        activity.findViewById(R.id.button_close).performClick();
        // Closing the sheet removes its view, so its nickname field is gone from the window.
        assertNull(activity.findViewById(R.id.textView_nickname));
    }
}
