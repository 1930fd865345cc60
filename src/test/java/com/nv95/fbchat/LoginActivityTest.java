/*
 * Walks LoginActivity's sign-in wizard against the test site, from typing a name to reaching
 * MainActivity. Each step that needs the site waits with Site.waitFor until its result shows in
 * the views or a toast. The test covers name completion, an unknown name, case-insensitive
 * matching, a wrong and a right password, the stored md5pass, and the accept checkbox that unlocks
 * the last step.
 */
package com.nv95.fbchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.SiteStub;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so the site is ready before the activity makes its first request.
        Site.start();
    }

    @Test
    public void signIn() throws Exception {
        final LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        AutoCompleteTextView login = (AutoCompleteTextView) activity.findViewById(R.id.autoCompleteTextView);
        EditText password = (EditText) activity.findViewById(R.id.editText_pass);
        Button next = (Button) activity.findViewById(R.id.button_next);
        // Next stays disabled until a name is entered.
        assertFalse(next.isEnabled());

        login.setText("ма");
        // Completion results come back on another thread. Two names matching "ма" are expected, in
        // this order.
        Site.waitFor(() -> activity.completeAdapter.getCount() == 2);
        assertEquals("Марина", activity.completeAdapter.getItem(0));
        assertEquals("Макс", activity.completeAdapter.getItem(1));

        login.setText("Нет такого");
        next.performClick();
        Site.waitFor(() -> activity.getString(R.string.uset_not_exist).equals(ShadowToast.getTextOfLatestToast()));
        // A failed step gives the buttons back, so the user can try again or go back.
        assertTrue(next.isEnabled());

        // The name is checked without regard to case and then saved as the site spells it.
        login.setText("МАРИНА");
        next.performClick();
        Site.waitFor(() -> activity.findViewById(R.id.page_2).getVisibility() == View.VISIBLE);
        assertEquals("Марина", login.getText().toString());

        password.setText("wrong");
        next.performClick();
        // A wrong password keeps the wizard on the password page with both buttons usable.
        Site.waitFor(() -> activity.getString(R.string.login_error).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(activity.findViewById(R.id.page_2).getVisibility() == View.VISIBLE);
        assertTrue(next.isEnabled());
        assertTrue(activity.findViewById(R.id.button_back).isEnabled());

        password.setText("marina1");
        next.performClick();
        Site.waitFor(() -> activity.findViewById(R.id.page_3).getVisibility() == View.VISIBLE);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Only the hash of the password is stored, under md5pass, which FChat later sends with
        // each request.
        assertEquals(SiteStub.md5("marina1"), prefs.getString("md5pass", null));
        // The last page's Next waits for the checkbox below.
        assertFalse(next.isEnabled());

        activity.findViewById(R.id.checkBox_accept).performClick();
        next.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The wizard hands over to MainActivity and finishes, and the saved login now yields the
        // nickname.
        assertTrue(activity.isFinishing());
        assertEquals("Марина", LoginActivity.GetNickname(activity));
    }
}
