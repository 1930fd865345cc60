/*
 * Shows a user's avatar, looked up by nickname. setAvatarAsync shows the image at once when the
 * shared in-memory cache has it; otherwise LoadTask fetches it on a worker thread. The image comes
 * from a file in the external cache directory, downloaded first when missing, and is then put in
 * the cache. All views share the cache and the loading lock, so a nickname is downloaded once
 * however many rows show it.
 */
package com.nv95.fbchat.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.nv95.fbchat.objects.FbAuthor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Аватар пользователя: downloaded once into the external cache directory and kept in memory.
 */
public class AvatarView extends ImageView {

    /**
     * Static and synchronized because every AvatarView and every LoadTask worker thread read and
     * write it.
     */
    private static final Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
    /**
     * Held while an avatar loads; the UI thread reads the cache without waiting for it.
     */
    private static final Object loading = new Object();

    private boolean square = true;
    /**
     * The nickname last asked for; a load that ends for another one is not shown.
     */
    private String nickname;

    public AvatarView(Context context) {
        super(context);
    }

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AvatarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Whether the height follows the width.
     */
    public void setSquare(boolean square) {
        this.square = square;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (square) {
            // Height is set to the measured width, so the avatar stays square in any row width.
            setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
        }
    }

    public void setAvatarAsync(String nickname) {
        this.nickname = nickname;
        Bitmap bitmap = cache.get(nickname);
        // Setting null when nothing is cached clears the previous image of a reused row rather
        // than showing another user's avatar while loading.
        setImageBitmap(bitmap);
        if (bitmap == null) {
            new LoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, nickname);
        }
    }

    /**
     * Empties only the memory cache. Files already saved stay on disk and are decoded again on the
     * next request.
     */
    public static void ClearCache() {
        cache.clear();
    }

    private class LoadTask extends AsyncTask<String, Void, Bitmap> {

        private String nick;

        @Override
        protected Bitmap doInBackground(String... params) {
            nick = params[0];
            // One load at a time, so an avatar that several rows ask for is fetched once.
            synchronized (loading) {
                // A task queued behind another one for the same nickname finds its result here and
                // skips the download.
                Bitmap bitmap = cache.get(nick);
                if (bitmap != null) {
                    return bitmap;
                }
                try {
                    // URL-encoding makes any nickname usable as a file name.
                    File file = new File(getContext().getExternalCacheDir(), URLEncoder.encode(nick, "UTF-8"));
                    if (!file.exists()) {
                        String url = new FbAuthor(nick).avatar_path;
                        // No avatar path for this author means nothing to show, so the view keeps
                        // the null image.
                        if (url == null) {
                            return null;
                        }
                        // Writing to a .tmp file and renaming afterwards means an interrupted
                        // download never sits under the final name, where exists() would skip it.
                        File tmp = new File(file.getPath() + ".tmp");
                        InputStream in = new URL(url).openStream();
                        OutputStream out = new FileOutputStream(tmp);
                        byte[] buffer = new byte[4096];
                        int n;
                        while ((n = in.read(buffer)) > 0) {
                            out.write(buffer, 0, n);
                        }
                        out.close();
                        in.close();
                        tmp.renameTo(file);
                    }
                    bitmap = BitmapFactory.decodeFile(file.getPath());
                    // An undecodable file is not cached, so the next request tries decoding it
                    // again.
                    if (bitmap != null) {
                        cache.put(nick, bitmap);
                    }
                    return bitmap;
                } catch (Exception e) {
                    return null;
                }
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // The view may since have been given another nickname, for example when a list row is
            // reused; a late result for the old one is dropped.
            if (nick.equals(nickname)) {
                setImageBitmap(bitmap);
            }
        }
    }
}
