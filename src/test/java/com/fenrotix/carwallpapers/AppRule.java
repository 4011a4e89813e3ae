package com.fenrotix.carwallpapers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrotix.carwallpapers.adapter.TabAdapter;
import com.fenrotix.carwallpapers.fragments.TabFragment;
import com.fenrotix.carwallpapers.model.VolleySingleton;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.WallpaperServer;

/**
 * Runs the stub wallpaper server on the port the app is set to, and starts the app as its launcher
 * does. Robolectric's main looper is paused: waiting idles it until a condition holds.
 */
public class AppRule extends ExternalResource {
    public static final int PORT = URI.create(VolleySingleton.SERVER_URL).getPort();
    private WallpaperServer server;
    private static Activity launched;

    @Override
    protected void before() throws IOException {
        server = WallpaperServer.start(PORT);
    }

    @Override
    protected void after() {
        stopServer();
    }

    public void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The manifest's launcher activity, started through its launcher intent. */
    public static <T extends Activity> T launch() throws ClassNotFoundException {
        return AppRule.<T>launchController().get();
    }

    /** Like launch(), but keeps the controller to pause, resume or focus the activity. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> launchController() throws ClassNotFoundException {
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        launched = controller.get();
        return controller;
    }

    /** The tabs' pages in the launched home screen. */
    public static TabAdapter tabs() {
        return ((TabFragment) ((FragmentActivity) launched).getSupportFragmentManager().findFragmentById(R.id.frame_layout)).viewPagerAdapter;
    }

    /** The Recent tab's grid, once its first page is shown. */
    public static RecyclerView recentGrid() {
        RecyclerView grid = tabs().getItem(1).requireView().findViewById(R.id.recycler_grid);
        waitUntil(() -> grid.getAdapter().getItemCount() == 24 && grid.findViewHolderForAdapterPosition(0) != null);
        return grid;
    }

    /** Starts the activity that the last startActivity call asked for. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> next(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    public static void waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not reached in time");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
