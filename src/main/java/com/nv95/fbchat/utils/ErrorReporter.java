/*
 * Builds a plain-text bug report and hands it to an app the user chooses through the share
 * chooser. The report starts with the app's version name, the Android release and the device maker
 * and model, followed by the last lines of the log. A failure in either lookup leaves the report
 * with the rest of its contents rather than stopping it.
 */
package com.nv95.fbchat.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.nv95.fbchat.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Отчёт об ошибке: the app's version, the Android version, the device and the app's recent log,
 * handed to whatever app the user picks to send it.
 */
public class ErrorReporter {

    public static void sendLog(Context context) {
        // Kept when the package lookup fails, so the version line is always present.
        String versionName = "unknown";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {

        }
        StringBuilder report = new StringBuilder();
        // The version string resource takes the version name as its one format argument.
        report.append(String.format(context.getString(R.string.version), versionName))
                .append("\nAndroid ").append(Build.VERSION.RELEASE)
                .append("\n").append(Build.MANUFACTURER).append(" ").append(Build.MODEL)
                .append("\n\n");
        try {
            // An app reads only its own process's log.
            Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-t", "300"});
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                report.append(line).append('\n');
            }
            reader.close();
        } catch (Exception ignored) {

        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + ": " + context.getString(R.string.bug_report));
        intent.putExtra(Intent.EXTRA_TEXT, report.toString());
        // The chooser lets the user pick any app that accepts plain text, every time.
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.bug_report)));
    }
}
