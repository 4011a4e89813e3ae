/*
 * Reads the bitmap at the static uri_setwall through the content resolver and sets it only as the
 * system (home-screen) wallpaper. The uri must be set before the activity starts. The activity
 * finishes whether or not this worked.
 */
package com.fenrotix.carwallpapers.activities;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.fenrotix.carwallpapers.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * Sets the picture at uri_setwall as the home-screen wallpaper, tells the user and closes.
 */
public class SetWallpaperActivity extends AppCompatActivity {
    public static Uri uri_setwall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try (InputStream in = getContentResolver().openInputStream(uri_setwall)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            WallpaperManager.getInstance(this).setBitmap(bitmap, null, true, WallpaperManager.FLAG_SYSTEM);
            Toast.makeText(this, R.string.wallpaper_set, Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            // An unreadable uri or a failed setBitmap lands here and shows the failure message.
            Toast.makeText(this, R.string.wallpaper_not_set, Toast.LENGTH_SHORT).show();
        }
        finish();
    }
}
