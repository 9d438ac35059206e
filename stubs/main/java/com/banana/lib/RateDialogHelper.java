/*
 * Small replacement for the app-rating library, which is not available here:
 * once the app has been started often enough, asks the user one time to rate
 * it in the store or to send feedback by mail.
 */
package com.banana.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public final class RateDialogHelper {

    private static final String KEY_RATE_SHOWN = "RATE_SHOWN";

    private RateDialogHelper() {
    }

    // Shows the rate dialog if it was never shown and the app was started minStarts times
    public static boolean showIfNeeded(final Activity activity, int minStarts,
            final String email, final String appName) {
        final SharedPreferences prefs = activity.getSharedPreferences(
                LibInitializer.PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs.getBoolean(KEY_RATE_SHOWN, false)) {
            return false;
        }
        if (prefs.getInt(LibInitializer.KEY_START_COUNT, 0) < minStarts) {
            return false;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Rate " + appName);
        builder.setMessage("If you enjoy " + appName + ", please take a moment to rate it.");

        // Open the app's page in the store, or in the browser without a store app
        builder.setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String packageName = activity.getPackageName();
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + packageName)));
                } catch (ActivityNotFoundException e) {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                                "https://play.google.com/store/apps/details?id=" + packageName)));
                    } catch (ActivityNotFoundException e2) {
                        // Nothing can show the store page
                    }
                }
            }
        });

        // Write a mail to the developer
        builder.setNeutralButton("Send feedback", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
                intent.putExtra(Intent.EXTRA_SUBJECT, appName + " feedback");
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No mail app
                }
            }
        });

        // Just close the dialog
        builder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
        prefs.edit().putBoolean(KEY_RATE_SHOWN, true).commit();
        return true;
    }
}
