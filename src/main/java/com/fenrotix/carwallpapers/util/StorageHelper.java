/*
 * Manages where images and temporary files live on the device. It finds or creates a Pictures
 * folder with an app-named subfolder, either through a persisted document-tree permission or in
 * the public Pictures directory, and asks the media scanner to index saved files. Bitmaps are
 * written as JPEG to a "sharing" folder in the external cache and found again by file name. The
 * cache routines measure the internal cache and that folder, empty both, and report the freed size
 * in a toast.
 */
package com.fenrotix.carwallpapers.util;

import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.fenrotix.carwallpapers.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class StorageHelper {
    private static final String TAG = StorageHelper.class.getSimpleName();

    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; a read-only mount returns false.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private static boolean grantedStorageUri(Context context) {
        return context.getContentResolver().getPersistedUriPermissions().size() > 0;
    }

    public static DocumentFile getAppSdDirectory(Context context) {
        // Uses the first persisted tree permission; with none granted it returns null.
        return (grantedStorageUri(context))
                ? getAppSdDirectory(context,
                context.getContentResolver().getPersistedUriPermissions()
                        .get(0).getUri())
                : null;
    }

    private static DocumentFile getAppSdDirectory(Context context, Uri treeUri) {

        DocumentFile externalStorageDirectory = DocumentFile.fromTreeUri(context, treeUri);
        DocumentFile documentFile = externalStorageDirectory.
                findFile("Pictures");

        // Each missing level is created; if Pictures cannot be made, the result is null rather
        // than a folder at the tree root.
        if (documentFile == null) {
            documentFile = externalStorageDirectory.createDirectory("Pictures");
        }

        DocumentFile appDirectory = null;
        if (documentFile != null) {
            appDirectory = documentFile.findFile(context.getString(R.string.directory_name));
            if (appDirectory == null) {
                appDirectory = documentFile.createDirectory(context.getString(R.string.directory_name));
            }
        }
        return appDirectory;
    }

    // update storage database in case photos
    public static void scanFile(Context context, File file) {
        // Asks the media scanner to index the file so it shows up in the media store and
        // galleries.
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanIntent.setData(Uri.fromFile(file));
        context.sendBroadcast(scanIntent);
    }

    public static File getAlbum(final Context context, final String albumName) {
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), albumName);
        // mkdirs returns false both when the folder already exists and when creation fails, so the
        // File is returned either way and only a fresh creation is logged.
        if (file.mkdirs()) {
            Log.w(TAG, String.format("Created directory: %s", file.getAbsolutePath()));
        }
        return file;
    }

    // Cache
    public static boolean canClearCache(final Context context) {
        final File cacheDir = context.getCacheDir();
        final File dir = getTemporaryDir(context);
        // True when either folder holds at least one byte of files.
        return getDirSize(cacheDir) + getDirSize(dir) > 0;
    }

    public static void clearCache(final Context context) {

        final File cacheDir = context.getCacheDir();
        final File dir = getTemporaryDir(context);

        // Sizes are taken before cleaning, because afterwards both would read zero and the toast
        // would report nothing freed.
        final long bCache = getDirSize(cacheDir);
        final long bTemp = getDirSize(dir);
        final long size = bCache + bTemp;

        cleanDir(cacheDir);
        cleanDir(dir);

        Toast.makeText(
                context,
                context.getString(R.string.message_cache_clear,
                        humanReadableByteCount(size, true)),
                Toast.LENGTH_SHORT)
                .show();
    }

    private static void cleanDir(final File dir) {
        // Deletes only the contents and keeps dir itself; listFiles is null when dir is not a
        // readable folder, and then nothing happens.
        final File[] files = dir.listFiles();
        if (files != null) {
            for (final File file : files) {
                deleteDir(file);
            }
        }
    }

    private static long getDirSize(File dir) {
        long size = 0;
        // Sums file lengths recursively through subfolders; an empty or unlistable folder adds 0.
        File[] files = dir.listFiles();
        if (files == null) {
            return size;
        }

        final int count = files.length;
        if (count > 0) {
            for (File file : files) {
                if (file.isFile()) {
                    size += file.length();
                } else
                    size += getDirSize(file);
            }
        }

        return size;
    }

    private static String humanReadableByteCount(long bytes, boolean si) {
        final int unit = si ? 1000 : 1024;
        if (bytes < unit)
            return bytes + " B";
        // exp is the power of unit just below bytes, e.g. 1500 with si gives exp 1, prefix k and
        // "1.5 kB"; 2048 without si gives "2.0 KiB".
        final int exp = (int) (Math.log(bytes) / Math.log(unit));
        final String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1)
                + (si ? "" : "i");
        return String.format(Locale.ENGLISH,
                "%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    private static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            // Children are removed depth-first; the first failed delete returns false and leaves
            // the rest in place.
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        return dir.delete();
    }

    public static void saveBitmapCache(Context context, Bitmap bitmap, String fileName) {
        final File dir = getTemporaryDir(context);
        final File image = new File(dir, fileName);
        // An old file of the same name is removed first; a failed write is only printed, so the
        // caller gets no signal.
        if (image.exists()) //noinspection ResultOfMethodCallIgnored
            image.delete();
        try (FileOutputStream fos = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static File getCacheImage(final Context context, final String fileName) {
        final File dir = getTemporaryDir(context);
        // Builds the same path that saveBitmapCache writes to for that name, without checking that
        // the file exists.
        return new File(dir, fileName);
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private static File getTemporaryDir(final Context context){
        // A "sharing" subfolder of the app's external cache, created on first use.
        final File dir = new File(context.getExternalCacheDir(), "sharing");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }
}
