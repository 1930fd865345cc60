/*
 * Settings screen that writes each option straight to the default shared preferences as it
 * changes. getSettings is the shared reader other screens use. It also manages a cropped header
 * background file, shows and clears the cache size, and signs the user out. Changing the night
 * theme or the header image sets needRestart, which makes onDestroy relaunch MainActivity.
 */
package com.nv95.fbchat;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.nv95.fbchat.components.AvatarView;
import com.nv95.fbchat.components.SimpleAnimator;
import com.nv95.fbchat.utils.ErrorReporter;

import java.io.File;

/**
 * Настройки
 */
public class SettingsActivity extends ThemedActivity {

    /**
     * Request codes that tell the two onActivityResult steps apart: picking an image, then
     * cropping it.
     */
    private final static int REQUEST_SELBG=1004;
    private final static int REQUEST_CROPBG=1006;

    /**
     * Snapshot of the preferences as getSettings read them; later preference writes do not update
     * an existing instance.
     */
    public static class Settings{
        public boolean keepScreenOn;
        public boolean nightTheme;
        public boolean showTime;
        public int popupNotify;
        /**
         * ник пользователя
         */
        protected String nickname;
    }


    private TextView textViewCache;
    private TextView textViewAbout;
    private TextView textViewAcc;
    private TextView textViewNotify;
    private ImageButton imageButtonClearbg;
    private SwitchCompat switchNight;
    private SwitchCompat switchTime;

    private String[] notifyOpts;

    private Settings settings;

    /**
     * Only checkNeedRestart sets this, and onDestroy acts on it.
     */
    private boolean needRestart=false;
    /**
     * Once set it is never cleared, so any header change keeps the restart pending even if it is
     * undone.
     */
    private boolean hbgchanged=false;

    /**
     * Sums the external cache and posts the text to the UI thread. Called directly from onCreate
     * it runs on the UI thread, where runOnUiThread runs the inner runnable at once.
     */
    Runnable cacheSizeCalulator= new Runnable() {
        @Override
        public void run() {
            final String result=getFolderSize(getExternalCacheDir());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    textViewCache.setText("Размер: "+result);
                }
            });
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SELBG && resultCode == RESULT_OK) {
            //кроппинг выбранной картинки
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            // The crop result is written straight into the header background file rather than
            // returned as data.
            Uri tmpUri = Uri.fromFile(getHeaderBackground(this));
            cropIntent.setData(data.getData());
            cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, tmpUri);
            cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            cropIntent.putExtra("crop", "true");
            cropIntent.putExtra("scale", "true");
            // A 16:9 crop; for example, a 1600-pixel-wide selection comes out 900 pixels tall.
            cropIntent.putExtra("aspectX", 16);
            cropIntent.putExtra("aspectY", 9);
            cropIntent.putExtra("return-data", false);
            startActivityForResult(cropIntent, REQUEST_CROPBG);
        }
        else if (requestCode == REQUEST_CROPBG && resultCode == RESULT_OK) {
            // Only a file the crop actually produced counts as a change; a cancelled or failed
            // crop leaves the flags untouched.
            if (getHeaderBackground(this).exists()){
                new SimpleAnimator(imageButtonClearbg).forceGravity(Gravity.RIGHT).show();
                hbgchanged=true;
                checkNeedRestart();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        textViewCache=(TextView)findViewById(R.id.textView_cache);
        textViewAbout=(TextView)findViewById(R.id.textView_about);
        textViewAcc=(TextView)findViewById(R.id.textView_acc);
        switchNight=(SwitchCompat) findViewById(R.id.item_night);
        switchTime=(SwitchCompat) findViewById(R.id.item_time);
        textViewNotify=(TextView)findViewById(R.id.textView_notif);
        imageButtonClearbg=(ImageButton)findViewById(R.id.imageButton_clearbg);

        // The clear button only appears when a header image exists.
        if (getHeaderBackground(this).exists()){
            new SimpleAnimator(imageButtonClearbg).forceGravity(Gravity.RIGHT).show();
        }

        notifyOpts=getResources().getStringArray(R.array.notify_opts);

        settings=getSettings(this);

        ((SwitchCompat) findViewById(R.id.item_keepscreen)).setChecked(settings.keepScreenOn);
        switchNight.setChecked(settings.nightTheme);
        textViewAcc.setText(settings.nickname);
        // popupNotify indexes the options array. It stays in range because notifyDialog only
        // stores indexes of that same array.
        textViewNotify.setText(notifyOpts[settings.popupNotify]);
        switchTime.setChecked(settings.showTime);

        cacheSizeCalulator.run();
        //version name
        String versionName="unknown";
        try {
            versionName=getPackageManager().getPackageInfo(getPackageName(),0).versionName;
        }catch (PackageManager.NameNotFoundException ignored){

        }
        textViewAbout.setText(String.format(getString(R.string.version),versionName));
    }

    /**
     * Handles clicks on the preference rows by view id. Switch cases read the state after the
     * toggle, so the stored value matches what is shown.
     */
    public void onPrefClick(View view){
        switch (view.getId()){
            case R.id.item_keepscreen:
                putPref("keep_screen_on",((SwitchCompat)view).isChecked());
                break;
            case R.id.item_night:
                putPref("night_theme",((SwitchCompat)view).isChecked());
                // Night theme is only applied in ThemedActivity.onCreate, so a change needs a
                // restart to take effect.
                checkNeedRestart();
                break;
            case R.id.item_notif:
                notifyDialog();
                break;
            case R.id.item_time:
                putPref("show_time",((SwitchCompat)view).isChecked());
                break;
            case R.id.item_headbg:
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setDataAndType(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,"vnd.android.cursor.dir/image");
                startActivityForResult(intent, REQUEST_SELBG);
                break;
            case R.id.imageButton_clearbg:
                // The UI and flags change only if the delete succeeds; a missing file does
                // nothing.
                if (getHeaderBackground(this).delete()){
                    new SimpleAnimator(imageButtonClearbg).forceGravity(Gravity.RIGHT).hide();
                    hbgchanged=true;
                    checkNeedRestart();
                }
                break;
            case R.id.item_acc:
                exitAccDialog();
                break;
            case R.id.item_cache:
                // Runs on the thread pool so cache deletion does not queue behind other
                // AsyncTasks.
                new CacheWiper().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case R.id.item_about:
                aboutDialog();
                break;
        }
    }

    private void checkNeedRestart(){
        // Compares the switch with the value loaded in onCreate, so turning night mode on and back
        // off clears the subtitle again unless the header also changed.
        needRestart=(switchNight.isChecked()!=settings.nightTheme) || hbgchanged;
        ActionBar actionBar=getSupportActionBar();
        if (actionBar!=null){
            actionBar.setSubtitle(needRestart?"Приложение будет перезапущено":null);
        }
    }

    /**
     * apply() writes asynchronously; callers do not wait for the disk write.
     */
    private void putPref(String key, boolean value){
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .edit()
                .putBoolean(key,value)
                .apply();
    }
    private void putPref(String key, int value){
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .edit()
                .putInt(key,value)
                .apply();
    }

    private void aboutDialog(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(R.string.about_content);
        alertDialogBuilder.setPositiveButton("Закрыть",null);
        alertDialogBuilder.setNeutralButton(R.string.bug_report, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ErrorReporter.sendLog(SettingsActivity.this);
            }
        })
                .setCancelable(true)
                .setTitle(R.string.about);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void notifyDialog(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setItems(notifyOpts, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stores the picked index, which onCreate later uses to pick the label.
                        putPref("popup_notify",which);
                        textViewNotify.setText(notifyOpts[which]);
                    }
                })
                .setCancelable(true);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private void exitAccDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.confirm_exit);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.cancel();
            }
        });
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //удаление токена пользовтеля
                SharedPreferences p= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // commit() writes synchronously, so the credentials are gone before MainActivity
                // starts and reads the preferences.
                p.edit().remove("login").remove("hash").remove("md5pass").commit();
                //новая активность
                Intent intent = new Intent(SettingsActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });
        builder.setCancelable(true);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Deletes cached files in the background, then resets the avatar cache and the size label on
     * the UI thread.
     */
    private class CacheWiper extends AsyncTask<Void, Integer, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            File dir;
            // Before Froyo there is no external cache directory, so the internal one is used.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                dir=getCacheDir();
            } else {
                dir=getExternalCacheDir();
            }
            if (dir != null) {
                // Only top-level entries are deleted; a non-empty subdirectory is not removed.
                for (File file : dir.listFiles()) {
                    file.delete();
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            textViewCache.setText(R.string.wait);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Shows zero directly instead of measuring the directory again.
            AvatarView.ClearCache();
            try{
                textViewCache.setText("Размер: 0 б");
            }catch (NullPointerException ignored){

            }
        }
    }
    @Override
    protected void onDestroy() {
        // Relaunches the main screen on exit so a theme or header change takes effect.
        if (needRestart){
            Intent mStartActivity = new Intent(this, MainActivity.class);
            mStartActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mStartActivity);
        }
        super.onDestroy();
    }

    /**
     * Totals the sizes of the top-level files only, ignoring subdirectories, and formats the sum
     * with integer division. For example, 1536 bytes gives "1 кб" and 3145728 bytes gives "3 Мб".
     * A null or unreadable directory gives "0 б".
     */
    public static String getFolderSize(File dir) {
        // внешний кэш может быть недоступен
        File[] fileList = dir != null ? dir.listFiles() : null;
        long sum=0;
        if (fileList != null) {
            for (File file: fileList){
                if (file.isFile()){
                    sum+=file.length();
                }
            }
        }
        String out;
        if (sum<1024){
            out=String.valueOf(sum)+" б";
        }
        else if (sum<1024*1024){
            out=String.valueOf(sum/1024)+" кб";
        }
        else {
            out=String.valueOf(sum/(1024*1024))+" Мб";
        }
        return out;
    }

    /**
     * Reads all options from the default preferences. Booleans default to false, except showTime,
     * which defaults to true; popupNotify defaults to 0, the first notify option.
     */
    public static Settings getSettings(Context context){
        Settings settings=new Settings();
        SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        settings.keepScreenOn= prefs.getBoolean("keep_screen_on",false);
        settings.nightTheme=prefs.getBoolean("night_theme",false);
        settings.nickname=prefs.getString("login","");
        settings.popupNotify=prefs.getInt("popup_notify",0);
        settings.showTime=prefs.getBoolean("show_time",true);
        return settings;
    }

    /**
     * One fixed path under the app's external files, so picking a new image overwrites the old
     * one, and its existence alone means a header is set.
     */
    public static File getHeaderBackground(Context context){
        return new File(context.getExternalFilesDir("user"),"header");
    }
}
