package com.nv95.fbchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.nv95.fbchat.components.AvatarView;
import com.nv95.fbchat.objects.ChatMessage;
import com.nv95.fbchat.utils.Emoji;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * Avatars, folder sizes, message rows and smiles: the parts the screens rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PartsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static Bitmap bitmap(AvatarView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void avatarIsDownloadedOnceAndKeptInMemory() throws Exception {
        Site.start();
        final AvatarView view = new AvatarView(context);
        view.setAvatarAsync("Макс");
        // Reused for another user before the first load ends: only the newer one shows.
        view.setAvatarAsync("Ольга");
        final AvatarView other = new AvatarView(context);
        Site.waitFor(() -> {
            other.setAvatarAsync("Макс");
            return bitmap(other) != null && bitmap(view) != null;
        });
        assertNotSame(bitmap(other), bitmap(view));
        other.setAvatarAsync("Ольга");
        assertSame(bitmap(other), bitmap(view));
        assertEquals(2, context.getExternalCacheDir().listFiles().length);

        // Out of memory, the avatar comes back from the file.
        AvatarView.ClearCache();
        other.setAvatarAsync("Ольга");
        assertNull(bitmap(other));
        Site.waitFor(() -> bitmap(other) != null);
        assertEquals(2, context.getExternalCacheDir().listFiles().length);
    }

    @Test
    public void folderSizeCountsTopLevelFiles() throws Exception {
        File dir = Files.createTempDirectory("size").toFile();
        assertEquals("0 б", SettingsActivity.getFolderSize(null));
        assertEquals("0 б", SettingsActivity.getFolderSize(dir));
        FileOutputStream out = new FileOutputStream(new File(dir, "a"));
        out.write(new byte[1536]);
        out.close();
        new File(dir, "sub").mkdir();
        assertEquals("1 кб", SettingsActivity.getFolderSize(dir));
        out = new FileOutputStream(new File(dir, "b"));
        out.write(new byte[3 * 1024 * 1024]);
        out.close();
        assertEquals("3 Мб", SettingsActivity.getFolderSize(dir));
    }

    @Test
    public void messageRows() {
        ChatMessage history = new ChatMessage(new Object[]{"Макс", "2", "0", "Марина, привет", "7"}, "Марина");
        assertEquals(7, history.id);
        assertFalse(history.anim);
        assertTrue(history.isBold);
        assertFalse(history.isMy);
        ChatMessage live = new ChatMessage(new Object[]{"Марина", "1", "0", "Марина привет"}, "Марина");
        assertEquals(0, live.id);
        assertTrue(live.anim);
        assertFalse(live.isBold);
        assertTrue(live.isMy);
    }

    @Test
    public void smilesWithoutAPictureStayText() {
        Spanned text = (Spanned) Emoji.smilify(context, "a" + Emoji.getSmileChar(0) + Emoji.getSmileChar(Emoji.count) + "b");
        ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
        assertEquals(1, spans.length);
        assertEquals(1, text.getSpanStart(spans[0]));
        assertNotNull(spans[0].getDrawable());
        assertEquals(4, text.length());
    }
}
