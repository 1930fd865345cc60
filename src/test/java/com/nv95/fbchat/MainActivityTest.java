package com.nv95.fbchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.nv95.fbchat.components.SmartListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        Site.start();
    }

    @Test
    public void startWithoutLoginOpensWizard() {
        // A finish() in onCreate skips onStart and onResume.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void readRoom() throws Exception {
        Site.send("Макс", "maks2", 1, "Марина, привет");
        Site.signIn("Марина", "marina1");
        final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        final SmartListView list = (SmartListView) activity.findViewById(R.id.listView);
        Site.waitFor(() -> list.getAdapter().getCount() > 1);
        assertEquals("Общий", activity.getSupportActionBar().getTitle());
        android.view.View row = list.getChildAt(list.getChildCount() - 1);
        assertEquals("Марина, привет", ((TextView) row.findViewById(R.id.textView_msg)).getText().toString());
    }
}
