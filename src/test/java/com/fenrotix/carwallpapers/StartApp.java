/*
 * Uses Robolectric's native graphics and a 360 by 640 dp xhdpi screen, so the window can be drawn
 * into a real bitmap. The test waits until the grid's last attached cell has an image, draws the
 * decor view into an ARGB_8888 bitmap and saves it as PNG. It then prints the toolbar title, the
 * selected tab's title from AppRule.tabs() and the adapter's item count. Nothing is asserted, so
 * the run fails only if a step throws.
 */
package com.fenrotix.carwallpapers;

import static com.fenrotix.carwallpapers.AppRule.waitUntil;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command (not a test): starts the stub server, launches the app through its
 * launcher intent, waits for the first page, writes target/screenshot-home.png and prints what the
 * screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Rule
    public AppRule app = new AppRule();

    @Test
    public void start() throws Exception {
        AppCompatActivity activity = AppRule.launch();
        RecyclerView grid = AppRule.recentGrid();
        // Waiting on the last attached cell rather than the first means the bottom row on screen
        // has its image before the capture.
        waitUntil(() -> grid.getChildCount() > 0 && ((ImageView) grid.getChildAt(grid.getChildCount() - 1)
                .findViewById(R.id.image)).getDrawable() != null);
        View decor = activity.getWindow().getDecorView();
        // xhdpi scales dp by 2, so a full-screen decor of 360 by 640 dp gives a bitmap of about
        // 720 by 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or the stream throws.
        try (FileOutputStream out = new FileOutputStream("target/screenshot-home.png")) {
            // PNG is lossless, so Bitmap.compress ignores the quality value 100 here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        System.out.println("Toolbar title: " + activity.getSupportActionBar().getTitle());
        System.out.println("Selected tab: " + AppRule.tabs().getTitle(tabs.getSelectedTabPosition()));
        System.out.println("Wallpapers in the grid: " + grid.getAdapter().getItemCount());
        System.out.println("Screenshot: target/screenshot-home.png");
    }
}
