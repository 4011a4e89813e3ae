/*
 * Opens the first Recent wallpaper in the viewer and checks its download, set, info and share
 * actions, with external storage mounted and the public Pictures folder placed under
 * FileProvider's root. Two tests replace the app's server with original(), a local HttpServer on
 * the same port. Its /pages/orsrc/ answers either fail with 500, or stall after 4096 bytes until a
 * latch opens, so that failure, cancel and a dropped connection can each be timed. saved() gives
 * the path a download is expected at, and downloads() reads the app's stored download count.
 */
package com.fenrotix.carwallpapers;

import static com.fenrotix.carwallpapers.AppRule.recentGrid;
import static com.fenrotix.carwallpapers.AppRule.waitUntil;
import static com.fenrotix.carwallpapers.PictureViewerTest.launchHome;
import static com.fenrotix.carwallpapers.PictureViewerTest.open;
import static com.fenrotix.carwallpapers.PictureViewerTest.pictureShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.fenrotix.carwallpapers.activities.PictureActivity;
import com.fenrotix.carwallpapers.model.VolleySingleton;
import com.fenrotix.carwallpapers.util.StorageHelper;
import com.fenrotix.carwallpapers.util.Utils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Must match the authority the app's FileProvider uses, so the URIs built here compare equal
     * to the ones the app sends.
     */
    private static final String AUTHORITY = "com.fenrotix.carwallpapers.fileprovider";

    @Rule
    public AppRule app = new AppRule();
    private PictureActivity pic;

    @Before
    public void openFirstRecent() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // As on a device, the public Pictures folder lies in external storage (FileProvider's root).
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // FileProvider keeps its roots statically; each test has new storage folders.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        pic = open(launchHome(), recentGrid(), 0);
        // The picture is shown and the ads are loaded (the interstitial is asked for first).
        waitUntil(() -> pictureShown(pic.findViewById(R.id.view_pager))
                && pic.findViewById(R.id.linearLayout).getVisibility() == View.VISIBLE);
    }

    /**
     * The expected file for an original with this id: Pictures/CarWallpapers plus the app's file
     * name prefix.
     */
    private static File saved(String id) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "CarWallpapers/fenrotix_cars_" + id);
    }

    /**
     * Completed downloads and reuses of a saved file raise this count; a cancel leaves it as it
     * was.
     */
    private int downloads() {
        return AppController.getPrefHelper(pic).getDownloadCount();
    }

    @Test
    public void downloadSavesOriginalReusesItAndEveryThirdShowsInterstitial() throws Exception {
        pic.findViewById(R.id.download_button).performClick();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The toast is awaited, not the file, since the copy runs off the main thread; by then the
        // progress dialog must be closed.
        waitUntil(() -> pic.getString(R.string.downloaded).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(progress.isShowing());
        // The file is the full original, 2560 pixels tall, not the 1280-pixel picture the viewer
        // shows.
        assertEquals(2560, BitmapFactory.decodeFile(saved("1041").getPath()).getHeight());
        assertEquals(1, downloads());

        // With the server down, the second download can only succeed from the file already saved:
        // the toast comes at once, the count still rises, and no new progress dialog appears.
        app.stopServer();
        ShadowToast.reset();
        pic.findViewById(R.id.download_button).performClick();
        assertEquals(pic.getString(R.string.downloaded), ShadowToast.getTextOfLatestToast());
        assertEquals(2, downloads());
        assertSame(progress, ShadowDialog.getLatestDialog());
        // At the third download a dialog other than the progress one, the interstitial, is shown.
        pic.findViewById(R.id.download_button).performClick();
        assertEquals(3, downloads());
        Dialog interstitial = ShadowDialog.getLatestDialog();
        assertNotSame(progress, interstitial);
        assertTrue(interstitial.isShowing());
    }

    /** A stand-in server for the original: 500 while fail[0], else a download that stalls until released. */
    private HttpServer original(boolean[] fail, CountDownLatch release) throws Exception {
        // The app's own server holds AppRule.PORT, so it is stopped before this one binds the same
        // address.
        app.stopServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", AppRule.PORT), 0);
        server.createContext("/pages/orsrc/", ex -> {
            if (fail[0]) {
                // A length of -1 sends the 500 with no body.
                ex.sendResponseHeaders(500, -1);
            } else try (OutputStream out = ex.getResponseBody()) {
                // Announces 100,000 bytes but sends only 4096 and flushes, so the app reports
                // progress 4096 and then blocks until release opens.
                ex.sendResponseHeaders(200, 100_000);
                out.write(new byte[4096]);
                out.flush();
                release.await();
                out.write(new byte[100_000 - 4096]);
            } catch (Exception ignored) {
            }
            // Reached on both branches and after a swallowed write error, which happens when the
            // app has hung up, so every exchange is closed.
            ex.close();
        });
        // A thread pool lets a stalled exchange hold its own thread while other requests to this
        // server are still answered.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    @Test
    public void serverErrorIsToldAndCancelRemovesPartialFile() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // An array, so the handler lambda sees the flag change to false later in the test.
        boolean[] fail = {true};
        HttpServer server = original(fail, release);
        try {
            pic.findViewById(R.id.download_button).performClick();
            waitUntil(() -> pic.getString(R.string.download_canceled).equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(saved("1041").exists());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());

            fail[0] = false;
            ShadowToast.reset();
            pic.findViewById(R.id.download_button).performClick();
            ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
            // Once 4096 bytes have arrived, the partial file already exists at the final path
            // while the server stalls.
            waitUntil(() -> progress.getProgress() == 4096);
            Thread.sleep(200); // the download now waits on the stalled server
            assertTrue(saved("1041").exists());
            // The cancel is pressed while the transfer is stalled; the file is awaited gone only
            // after release lets the stalled handler finish.
            progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            waitUntil(() -> !progress.isShowing());
            release.countDown();
            waitUntil(() -> !saved("1041").exists());
            assertEquals(pic.getString(R.string.download_canceled), ShadowToast.getTextOfLatestToast());
            // A cancelled download is not counted.
            assertEquals(0, downloads());
            // Apps may not send this protected broadcast: it throws on a device.
            assertTrue(shadowOf(pic).getBroadcastIntents().stream().noneMatch(i -> Intent.ACTION_MEDIA_MOUNTED.equals(i.getAction())));
        } finally {
            // Released again in case an assertion failed first, so the handler thread is not left
            // waiting; a second countDown has no effect.
            release.countDown();
            server.stop(0);
        }
    }

    @Test
    public void downloadBrokenOffIsToldAndLeavesNoPartialFile() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        HttpServer server = original(new boolean[]{false}, release);
        try {
            pic.findViewById(R.id.download_button).performClick();
            ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
            waitUntil(() -> progress.getProgress() == 4096);
            server.stop(0); // the connection drops part way
            waitUntil(() -> pic.getString(R.string.download_canceled).equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(progress.isShowing());
            // A transfer broken off halfway also leaves no partial file.
            assertFalse(saved("1041").exists());
        } finally {
            release.countDown();
            server.stop(0);
        }
    }

    @Test
    public void setAppliesHomeWallpaperOrOpensSetAsChooser() throws Exception {
        pic.findViewById(R.id.set_button).performClick();
        // Home sets the system wallpaper. The wait is for the activity the app starts afterwards,
        // which AppRule.next takes before the bitmap is read.
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_home).performClick();
        waitUntil(() -> shadowOf(pic).peekNextStartedActivity() != null);
        AppRule.next(pic);
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(pic)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        // The system wallpaper is the 2560-pixel original.
        assertEquals(2560, wallpaper.getHeight());
        assertEquals(pic.getString(R.string.wallpaper_set), ShadowToast.getTextOfLatestToast());

        pic.findViewById(R.id.set_button).performClick();
        // Other wraps an ATTACH_DATA intent in a chooser that points through FileProvider at the
        // saved original.
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_other).performClick();
        Intent chooser = shadowOf(pic).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals(FileProvider.getUriForFile(pic, AUTHORITY, saved("1041")), attach.getData());
    }

    @Test
    public void infoShowsSizeAndResolutionAndShareSendsShownPicture() throws Exception {
        pic.findViewById(R.id.info_button).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tvRatio) != null);
        Dialog info = ShadowDialog.getLatestDialog();
        // The expected size is the original's Content-Length as the server reports it, formatted
        // with the app's own helper.
        long length = new URL(VolleySingleton.PAGES_URL + "/orsrc/1041").openConnection().getContentLengthLong();
        assertEquals(Utils.humanReadableByteCount(length, true), ((TextView) info.findViewById(R.id.tvSize)).getText().toString());
        assertEquals("1440 x 2560 px", ((TextView) info.findViewById(R.id.tvRatio)).getText().toString());

        // Share sends the cached 1280-pixel picture the viewer shows, not the downloaded original.
        pic.findViewById(R.id.share_button).performClick();
        Intent send = shadowOf(pic).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        File shown = StorageHelper.getCacheImage(pic, "1041");
        assertEquals(1280, BitmapFactory.decodeFile(shown.getPath()).getHeight());
        assertEquals(FileProvider.getUriForFile(pic, AUTHORITY, shown), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
