package com.nv95.fbchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private ActivityController<SettingsActivity> controller;
    private SettingsActivity activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Site.signIn("Макс", "maks2");
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        activity = controller.get();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private AlertDialog click(int id) {
        activity.findViewById(id).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertRestartsChat() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
    }

    @Test
    public void switchesAndPopupsAreStored() {
        assertEquals("Макс", text(R.id.textView_acc));
        assertEquals(activity.getResources().getStringArray(R.array.notify_opts)[0], text(R.id.textView_notif));
        activity.findViewById(R.id.item_keepscreen).performClick();
        activity.findViewById(R.id.item_time).performClick();
        assertTrue(prefs.getBoolean("keep_screen_on", false));
        assertFalse(prefs.getBoolean("show_time", true));

        click(R.id.item_notif).getListView().performItemClick(null, 2, 2);
        assertEquals(2, prefs.getInt("popup_notify", 0));
        assertEquals(activity.getResources().getStringArray(R.array.notify_opts)[2], text(R.id.textView_notif));
    }

    @Test
    public void nightThemeRestartsTheChat() {
        activity.findViewById(R.id.item_night).performClick();
        assertTrue(prefs.getBoolean("night_theme", false));
        controller.pause().stop().destroy();
        assertRestartsChat();
    }

    @Test
    public void headerImagePickedCroppedAndCleared() throws Exception {
        View clear = activity.findViewById(R.id.imageButton_clearbg);
        assertEquals(View.GONE, clear.getVisibility());
        activity.findViewById(R.id.item_headbg).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/images/1")));
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop writes the header file itself.
        File header = SettingsActivity.getHeaderBackground(activity);
        new FileOutputStream(header).close();
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, clear.getVisibility());

        clear.performClick();
        assertFalse(header.exists());
        assertEquals(View.GONE, clear.getVisibility());
    }

    @Test
    public void cacheIsMeasuredAndCleared() throws Exception {
        FileOutputStream out = new FileOutputStream(new File(activity.getExternalCacheDir(), "avatar"));
        out.write(new byte[2048]);
        out.close();
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        activity = controller.get();
        assertEquals("Размер: 2 кб", text(R.id.textView_cache));
        activity.findViewById(R.id.item_cache).performClick();
        Site.waitFor(() -> text(R.id.textView_cache).equals("Размер: 0 б"));
        assertEquals(0, activity.getExternalCacheDir().listFiles().length);
    }

    @Test
    public void signOutLeadsToTheWizard() {
        click(R.id.item_acc).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(prefs.getString("login", null));
        assertNull(prefs.getString("md5pass", null));
        assertFalse(prefs.contains("hash"));
        assertRestartsChat();
        assertNull(LoginActivity.GetNickname(activity));
    }

    @Test
    public void aboutSendsABugReport() {
        assertEquals("Версия 1.0", text(R.id.textView_about));
        click(R.id.item_about).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Версия 1.0\nAndroid "));
    }
}
