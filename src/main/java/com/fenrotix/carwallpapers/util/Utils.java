/*
 * Gathers unrelated helpers: intents that open an email client, a share chooser or the store page,
 * a byte-size formatter, and a read of the display metrics. Two routines split a key into two
 * random-looking Base64 parts and join them back with XOR.
 */
package com.fenrotix.carwallpapers.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import java.security.SecureRandom;

public class Utils {

    public static final String TAG = Utils.class.getSimpleName();

    public static void launchEmailApp(Context context, String address, boolean premium)
 {
        // An empty address returns without starting anything.
        if (address.length() == 0) {
            return;
        }
        // The mailto subject gains a PRO tag when premium is true.
        String email = premium ? "mailto:" + address + "?subject=Feedback (deCar Wallpapers - PRO)"
                : "mailto:" + address + "?subject=Feedback (deCar Wallpapers)";
        try {
            Intent sendEmail = new Intent(Intent.ACTION_VIEW);
            sendEmail.setData(Uri.parse(email));
           context.startActivity(sendEmail);
        } catch (ActivityNotFoundException e) {
           // Without an app that handles mailto, startActivity throws and a toast is shown
           // instead.
           Toast.makeText(context, "There are no email applications installed.", Toast.LENGTH_SHORT).show();
        }
    }

    public static void shareApp(Context context, String appName) {

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT,
                "Hey! Checkout this amazing car wallpapers app https://play.google.com/store/apps/details?id=com.fenrotix.carwallpapers");
        sendIntent.putExtra(Intent.EXTRA_TITLE, appName);
        // createChooser shows the app picker every time instead of a remembered default.
        context.startActivity(Intent.createChooser(sendIntent, "Share this app:"));
    }

    public static void launchMarket(Context context) {

        // Points at this app's own package, read from the context.
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
        try {

            context.startActivity(marketIntent);

        } catch (ActivityNotFoundException e) {

            Toast.makeText(context, "Unable to find market app", Toast.LENGTH_SHORT).show();
        }
    }

    public static String humanReadableByteCount(long bytes, boolean si) {
        final int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        final int exp = (int) (Math.log(bytes) / Math.log(unit));
        final String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        // Unlike the StorageHelper copy, this format uses the default locale, so the decimal
        // separator can be a comma, e.g. "1,5 kB".
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * This method generates the two parts needed for a XOR based obfuscation of the API key.
     *
     * @param keyForHackers is the api key from a service
     * @return The generated parts
     */
    public static String[] generateKeyXorParts(String keyForHackers) {
        byte[] y1 = new byte[keyForHackers.length()];
        byte[] y2 = new byte[keyForHackers.length()];
        byte[] x = keyForHackers.getBytes();
        SecureRandom random = new SecureRandom();

        for (int i = 0; i < keyForHackers.length(); i++) {
            // y1 is a random byte for each position and y2 is the key byte XOR y1, so each part
            // alone looks random; e.g. key byte 0x41 with pad 0x0F gives 0x4E.
            y1[i] = (byte) random.nextInt(256);
            y2[i] = (byte) (x[i] ^ y1[i]);
        }

        String[] keys = new String[2];
        // Both parts are encoded as Base64 text and written to the log at info level.
        keys[0] = Base64.encodeToString(y1, Base64.DEFAULT);
        keys[1] = Base64.encodeToString(y2, Base64.DEFAULT);

        Log.i(TAG, "XOR Key Part 0: " + keys[0]);
        Log.i(TAG, "XOR Key Part 1: " + keys[1]);

        return keys;
    }

    /**
     * This method combines XORd Base64encoded parts to obtain the byte[] [API key].
     *
     * @param myCompositeKey contains the myCompositeKey XORd
     * @return the API key as a byte array
     */
    public static byte[] xorKey(String[] myCompositeKey) {
        // XOR undoes the split because (k ^ r) ^ r = k, e.g. 0x0F ^ 0x4E gives back 0x41; part 0
        // fixes the output length.
        byte[] d0 = Base64.decode(myCompositeKey[0], Base64.DEFAULT);
        byte[] d1 = Base64.decode(myCompositeKey[1], Base64.DEFAULT);

        byte[] x = new byte[d0.length];

        for (int i = 0; i < d1.length; i++) {
            x[i] = (byte) (d0[i] ^ d1[i]); // The API Key as byte[] array
        }

        return x;
    }

    /**
     * Get information about the display when DisplayMetrics
     *
     * @param activity Activity where the {@link DisplayMetrics} will be used
     */
    public static DisplayMetrics getScreenMetric(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        // Fills the metrics from the default display of the activity's window.
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

}
