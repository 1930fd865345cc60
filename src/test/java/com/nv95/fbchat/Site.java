package com.nv95.fbchat;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.nv95.fbchat.objects.FbAuthor;

import org.robolectric.RuntimeEnvironment;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import stubs.SiteStub;

/**
 * The site's stand-in, started once for all tests, and what the tests do with it.
 */
final class Site {

    static SiteStub stub;

    /**
     * Starts the stand-in and points the app at it before FbAuthor reads the setting.
     */
    static synchronized void start() throws Exception {
        if (stub == null) {
            stub = new SiteStub(Path.of("stubs/site.txt"), 0);
            System.setProperty("fbchat.server", stub.address());
        }
    }

    /**
     * Saves a login as LoginActivity does after the site took the password.
     */
    static void signIn(String nickname, String password) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("login", nickname)
                .putInt("hash", nickname.hashCode())
                .putString("md5pass", SiteStub.md5(password))
                .commit();
    }

    /**
     * Sends a message as another user, the way FChat does; "" when the site refused it.
     */
    static String send(String nickname, String password, int room, String message) {
        return FbAuthor.postAjax(FbAuthor.SITE + "/ajax/chat/send", new String[]{"login", nickname,
                "md5pass", SiteStub.md5(password), "room", String.valueOf(room), "message", message});
    }

    /**
     * Runs the UI thread until the condition holds, while the site answers on other threads.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
