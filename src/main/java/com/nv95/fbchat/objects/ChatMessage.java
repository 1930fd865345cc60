/*
 * Builds one chat message from a raw server row, deriving its display time, ownership and
 * highlight flags from that row and the current user's nick. smilify then swaps the text for a
 * version with emoji images.
 */
package com.nv95.fbchat.objects;

import android.content.Context;

import com.nv95.fbchat.utils.Emoji;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class ChatMessage {

    public static final int MSGID_LAST_GROUP = -1;
    public static final int MSGID_LAST_TOTAL = -2;
    public static final int MAX_LENGTH = 400;

    public long id;
    public CharSequence message;
    public String usernick;
    public String time;
    public long timestamp;
    public boolean isMy;
    public boolean isBold;

    public boolean anim;
    public int flag;

    /**
     * Expects input[0] as the sender nick, input[2] as Unix seconds and input[3] as the text. A
     * fifth element, if present, is parsed as the message id.
     */
    public ChatMessage(Object[] input, String myNick) {
        message = input[3].toString();
        usernick = input[0].toString();
        timestamp = Long.parseLong(input[2].toString());
        try {
            time = timestampToTime(timestamp);
        } catch (Exception e) {
            time = "";

        }
        // Only rows with an id get flag 1, and anim is true only for flag 0, so rows without an id
        // are the animated ones.
        if (input.length > 4) {
            id = Long.parseLong(input[4].toString());
            flag = 1;
        } else {
            id = 0;
            flag = 0;
        }
        anim = flag == 0;
        isMy = usernick.equals(myNick);
        // Bold when the text addresses the user: for example, myNick "ann" matches "ann, hi".
        isBold =  message.toString().contains(myNick + ", ");
    }

    public ChatMessage smilify(Context c) {
        message = Emoji.smilify(c, message);
        return this;
    }


    /**
     * Multiplies Unix seconds by 1000 and formats the instant as 24-hour "kk:mm", where k runs
     * 1–24, so midnight prints as 24:00.
     */
    public static String timestampToTime(long timestamp) {
        Timestamp stamp = new Timestamp(timestamp * 1000);
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Europe/Moscow"));
        calendar.setTimeInMillis(stamp.getTime());
        calendar.setTimeZone(TimeZone.getDefault());
        return new SimpleDateFormat("kk:mm", Locale.getDefault()).format(calendar.getTime());
    }
}
