/*
 * Shows a swipeable full-screen pager of wallpaper previews, with buttons to download, set as
 * wallpaper, share, show image info and toggle a favourite. The preview list arrives as JSON
 * through the intent that start() builds, and initViewPager parses it and opens at the requested
 * index. Download and set go through onDownload and onSet: they check storage and write
 * permission, then either reuse a file already in the album or run AsyncDownloader, whose
 * onPostExecute passes the file to successDownload or to the wallpaper flow picked by goTo. Info
 * runs MyDownloadTask to read the image's byte size and then a Volley request for its dimensions,
 * which is answered by listener or onErrorResponse. Favourite state is read and toggled on the
 * AppExecutors disk thread, and the like button is updated back on the UI thread.
 */
package com.fenrotix.carwallpapers.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.fenrotix.carwallpapers.R;
import com.fenrotix.carwallpapers.adapter.DetailPagerAdapter;
import com.fenrotix.carwallpapers.database.AppDatabase;
import com.fenrotix.carwallpapers.database.AppExecutors;
import com.fenrotix.carwallpapers.database.Favourite;
import com.fenrotix.carwallpapers.fragments.FavouriteFragment;
import com.fenrotix.carwallpapers.model.VolleySingleton;
import com.fenrotix.carwallpapers.model.entities.Preview;
import com.fenrotix.carwallpapers.model.enums.PREVIEW_TYPE;
import com.fenrotix.carwallpapers.util.PermissionManager;
import com.fenrotix.carwallpapers.util.StorageHelper;
import com.fenrotix.carwallpapers.util.Utils;
import com.fenrotix.carwallpapers.util.filters.OrRequestFilter;
import com.fenrotix.carwallpapers.util.filters.TagRequestFilter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.like.LikeButton;
import com.like.OnLikeListener;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;

public class PictureActivity extends AdActivity implements View.OnClickListener, Response.ErrorListener {

    /**
     * Intent extra keys shared by start() and initViewPager; the two must agree or the pager gets
     * no previews.
     */
    public static final String CURRENT_POSITION = "current_position";
    public static final String ID = "id";
    public static final String PREVIEWS = "previews";
    private static final String DOWNLOAD = "download";
    private static final String IMAGE_JPEG = "image/jpeg";
    private static final String IMAGE_PNG = "image/png";
    private static final String TAG = "PictureActivity";
    /**
     * Set to the pager's current index whenever the screen closes through onClose or the back key,
     * so another screen can read where the user stopped.
     */
    public static int gotoPosition;
    public static int backFrom;
    AppDatabase appDatabase;
    RelativeLayout relativeLayout;
    RelativeLayout relTopBar;
    private ViewPager viewPager;
    private DetailPagerAdapter adapter;
    private Preview firstItem;
    private AlertDialog dialog;
    View downloadButton;
    View closeButton;
    View setButton;
    private LinearLayout favouriteButton;
    private ArrayList<RequestQueue.RequestFilter> filters = new ArrayList<>();
    private FrameLayout adContainerView;
    private AdView adView;
    private boolean initialLayoutComplete = false;
    /**
     * Whether the overlay controls are showing; the pager callback checks it so a long press only
     * hides them and a tap only brings them back.
     */
    boolean isVisibleButton = true;
    Animation myAnim;
    MyBounceInterpolator interpolator;
    ProgressDialog progressDialog;
    /**
     * The download in flight; the Cancel button of progressDialog calls cancel(true) on it.
     */
    AsyncDownloader myTask;
    /**
     * The last file saved by AsyncDownloader or found by onDownload; the snackbar's OPEN action
     * opens this file.
     */
    File savedFile;
    ActivityResultLauncher<Intent> activityResultLauncher;
    LikeButton likeButtonFav;
    SharedPreferences preferences;
    AppCompatTextView tvTags;
    LinearLayout progressBar;
    String requestUrl;
    String imagesize;
    /**
     * Set to 1 when the home option of the set dialog is chosen and left at 0 for the other
     * option. onSet and AsyncDownloader.onPostExecute read it to choose between
     * SetWallpaperActivity and the system chooser, then set it back to 0.
     */
    int goTo = 0;
    /**
     * The ID extra is the text after the last '/' of url: "a/b/123.jpg" gives "123.jpg", and a url
     * with no '/' is kept whole because lastIndexOf returns -1. The preview JSON and start index
     * are passed through unchanged for initViewPager to parse.
     */
    public static void start(Context context, String url, String imagesStringJson, int currentPosition) {
        Intent starter = new Intent(context, PictureActivity.class);
        starter.putExtra(ID, url.substring(url.lastIndexOf("/") + 1));
        starter.putExtra(PREVIEWS, imagesStringJson);
        starter.putExtra(CURRENT_POSITION, currentPosition);
        context.startActivity(starter);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    void doBeforeOnCreate() {
        super.doBeforeOnCreate();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The favourite lookups and toggles below use this database from the disk executor.
        appDatabase = AppDatabase.getInstance(this);

        progressBar = findViewById(R.id.llProgressBar);
        adContainerView = findViewById(R.id.linearLayout);
        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.banner_ad));
        adContainerView.addView(adView);

        // When mIsPremium is set, no banner is loaded. The window draws under translucent bars,
        // and the ad container keeps the buttons_bottom minimum height so the bottom controls keep
        // their place.
        if (mIsPremium) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            // setDecorFitsSystemWindows exists only from API level R, so older devices get the
            // legacy fullscreen layout flag instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                getWindow().setDecorFitsSystemWindows(false);
            } else {
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
            adContainerView.setMinimumHeight((int) getResources().getDimension(R.dimen.buttons_bottom));
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().setNavigationBarColor(getResources().getColor(R.color.navigation_color));

            // The adaptive banner size depends on display metrics, so loading waits for the first
            // layout pass. The flag makes later layout passes return early, so loadBanner runs
            // once per activity instance.
            adContainerView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                if (initialLayoutComplete) {
                    return;
                }
                initialLayoutComplete = true;
                // If an ad is loaded and the activity is resumed before the next ad loads, the container will be empty while
                // the download occurs. This is OK in practice because reloading an ad that the user has recently already
                // viewed (when navigating the app quickly) is unlikely. However, if you wish you could alternatively change
                // the visibility to GONE and then the previous ad would stay visible and become in "stale" state instead.
                loadBanner();
            });
        }
        // The download button plays this bounce animation on each tap; see MyBounceInterpolator
        // for the curve.
        myAnim = AnimationUtils.loadAnimation(this, R.anim.bounce);
        // Use bounce interpolator with amplitude 0.1 and frequency 20
        interpolator = new MyBounceInterpolator(0.1, 20);
        myAnim.setInterpolator(interpolator);
        // One dialog is reused for every download. It cannot be dismissed by touch, so Cancel is
        // the only way the user can stop a download.
        progressDialog = new ProgressDialog(this, R.style.DialogStyle);
        progressDialog.setMessage("Downloading...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        // Cancel dismisses the dialog and interrupts the task. AsyncDownloader's read loop sees
        // isCancelled and deletes the partial file; AsyncTask then skips onPostExecute, so
        // successDownload is not called.
        progressDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", (di, i) -> {
            progressDialog.dismiss();
            Toast.makeText(PictureActivity.this, R.string.download_canceled, Toast.LENGTH_SHORT).show();
            myTask.cancel(true);
        });

        relTopBar = findViewById(R.id.relTop);
        relativeLayout = findViewById(R.id.relativeLayout);
        // The system's status_bar_height dimension is looked up by name. If it is missing, the id
        // is 0 and the size stays 0, so the top bar keeps its layout.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusBarSize = 0;
        if (resourceId > 0)
        {
            statusBarSize = getResources().getDimensionPixelSize(resourceId);
        }
        // The top bar is pushed down only when the status bar is taller than 24dp. With densityDpi
        // 480, 24dp is 72px, so a 96px status bar moves the bar 96px down.
        if (statusBarSize > convertDpToPixel(24))
        {
            final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, statusBarSize, 0, 0);
            relTopBar.setLayoutParams(params);
        }

        initButtons();
        initViewPager();
        // registerForActivityResult has to be called before the activity is started, which is why
        // this runs in onCreate; setAsWallpaper launches through it later.
        activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // The result is not used
        });
    }

    /**
     * Converts with the system's density ratio densityDpi / 160: at 480 dpi the factor is 3, so
     * 24dp rounds to 72px.
     */
    public static int convertDpToPixel(float dp)
    {
        return Math.round(dp * ((float) Resources.getSystem().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Called once from the layout listener in onCreate, and only for non-premium users.
     */
    private void loadBanner() {
        // Create an ad request.
        AdRequest adRequest = new AdRequest.Builder().build();

        AdSize adSize = getAdSize();
        // Set the adaptive ad size to the ad view.
        adView.setAdSize(adSize);

        // Start loading the ad in the background.
        adView.loadAd(adRequest);
        // The container is made visible only once an ad has loaded, so a failed load leaves it as
        // the layout set it.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {

            }

            @Override
            public void onAdOpened() {

            }

            @Override
            public void onAdLoaded() {
                adContainerView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * The banner width in dp is the screen width in pixels divided by density. For example, 1080px
     * at density 2.75 gives 392dp; the cast drops the fraction.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Return the optimal size depends on the orientation and width.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }
    /**
     * Caches the overlay views that the pager callback hides and shows, and sends taps on close,
     * set, download, info and share to onClick.
     */
    private void initButtons() {
        downloadButton = findViewById(R.id.download_button);
        closeButton = findViewById(R.id.close_button);
        setButton = findViewById(R.id.set_button);
        favouriteButton = findViewById(R.id.linearLayoutFav);
        likeButtonFav = findViewById(R.id.likeButtonFav);
        tvTags = findViewById(R.id.tvTags);

        closeButton.setOnClickListener(this);
        setButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        findViewById(R.id.info_button).setOnClickListener(this);
        findViewById(R.id.share_button).setOnClickListener(this);
        // Liking and unliking both call doFavourite, which toggles the row according to the
        // database rather than the button state. checkIfInFavourites then makes the button match
        // the stored state.
        likeButtonFav.setOnLikeListener(new OnLikeListener() {
            @Override
            public void liked(LikeButton likeButton) {
                likeButtonFav.setLiked(true);
                doFavourite();
            }

            @Override
            public void unLiked(LikeButton likeButton) {
                likeButtonFav.setLiked(false);
                doFavourite();
            }
        });
    }

    /**
     * If the current item has no favourite row, one is inserted with its id, url, tags and the
     * current time; otherwise the row is deleted. This runs on the disk executor because Room
     * calls must stay off the main thread.
     */
    private void doFavourite() {
        AppExecutors.getInstance().diskIO().execute(() -> {
            if (appDatabase.favouriteDao().checkFavourite(currentItem().getId()) == 0) {
                Favourite favourite = new Favourite(currentItem().getId(), currentItem().getUrl(), currentItem().getTags(), System.currentTimeMillis());
                appDatabase.favouriteDao().insertFavourite(favourite);
            } else {
                appDatabase.favouriteDao().delFavourite(currentItem().getId());
                // Removing a favourite moves FavouriteFragment's saved position back by one, so it
                // stays in range of the shorter list; it never goes below 0.
                if (FavouriteFragment.gotoPosition > 0) {
                    FavouriteFragment.gotoPosition--;
                }
            }
        });
        // Queues a second disk task that reads the favourite state and pushes it to the like
        // button. It also resets the tags text for the current item.
        checkIfInFavourites();
    }

    /**
     * Builds the adapter with a callback for gestures on a page, fills it from the intent JSON,
     * then jumps to the start index.
     */
    private void initViewPager() {

        viewPager = findViewById(R.id.view_pager);
        adapter = new DetailPagerAdapter(this, R.layout.activity_wallpaper, action -> {
            // A long press hides every overlay view, including the ad container and tags. Each
            // branch checks the current flag, so repeated gestures of the same kind do nothing.
            if (isVisibleButton && TextUtils.equals(action, "long")) {
                downloadButton.setVisibility(View.INVISIBLE);
                closeButton.setVisibility(View.INVISIBLE);
                setButton.setVisibility(View.INVISIBLE);
                favouriteButton.setVisibility(View.INVISIBLE);
                adContainerView.setVisibility(View.INVISIBLE);
                relTopBar.setVisibility(View.INVISIBLE);
                tvTags.setVisibility(View.INVISIBLE);
                isVisibleButton = false;
            } else if (!isVisibleButton && TextUtils.equals(action, "click")) {
                downloadButton.setVisibility(View.VISIBLE);
                closeButton.setVisibility(View.VISIBLE);
                setButton.setVisibility(View.VISIBLE);
                favouriteButton.setVisibility(View.VISIBLE);
                relTopBar.setVisibility(View.VISIBLE);
                isVisibleButton = true;
                tvTags.setVisibility(View.VISIBLE);
                // For premium users the container's visibility is left as it is and only its
                // minimum height is set again. Others get the ad container back.
                if (mIsPremium) {
                    adContainerView.setMinimumHeight((int) getResources().getDimension(R.dimen.buttons_bottom));
                } else {
                    adContainerView.setVisibility(View.VISIBLE);
                }
            }
        });

        Type listType = new TypeToken<Preview[]>() {
        }.getType();
        // requireNonNull makes the activity fail at once if it was started without extras; start()
        // always adds them.
        String idsJson = Objects.requireNonNull(getIntent().getExtras()).getString(PREVIEWS);
        Preview[] previewFiles = new Gson().fromJson(idsJson, listType);
        // An index outside the array leaves firstItem null, so checkFirstItem then does nothing
        // and the tags and like state wait for the first page settle.
        try {
            firstItem = previewFiles[getIntent().getIntExtra(CURRENT_POSITION, 0)];
        } catch (ArrayIndexOutOfBoundsException e) {

        }
        adapter.addItems(previewFiles);
        viewPager.setAdapter(adapter);
        // The page listener only refreshes on scroll-state changes, so the starting item's tags
        // and like state are set here directly.
        checkFirstItem();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            // Tags and the like state are refreshed only once the pager has settled on a page.
            @Override
            public void onPageScrollStateChanged(int state) {
                isVisibleButton = true;
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    checkIfInFavourites();
                }
            }
        });
        // The same CURRENT_POSITION extra chose firstItem above, so the page shown matches what
        // checkFirstItem displayed.
        viewPager.setCurrentItem(getIntent().getIntExtra(CURRENT_POSITION, 0));
    }

    /**
     * Fills the tags text at once and reads the favourite flag on the disk executor; the like
     * button is set on the UI thread because views may only be touched there.
     */
    private void checkFirstItem() {
        if (firstItem != null) {
            tvTags.setText(firstItem.getTags());
            AppExecutors.getInstance().diskIO().execute(() -> {
                final boolean isFavourite = appDatabase.favouriteDao().checkFavourite(firstItem.getId()) != 0;
                runOnUiThread(() -> likeButtonFav.setLiked(isFavourite));

            });
        }
    }

    /**
     * Works on whatever page is current when it runs, so it also serves as the refresh after a
     * favourite toggle.
     */
    private void checkIfInFavourites() {
        tvTags.setText(currentItem().getTags());
        AppExecutors.getInstance().diskIO().execute(() -> {
            final boolean isFavourite = appDatabase.favouriteDao().checkFavourite(currentItem().getId()) != 0;
            runOnUiThread(() -> likeButtonFav.setLiked(isFavourite));
        });
    }

    /**
     * The type argument is not used; only the id decides the file name.
     */
    private boolean albumContainsImage(PREVIEW_TYPE type, String id) {
        File album = StorageHelper.getAlbum(this, getResources().getString(R.string.directory_name));
        // listFiles returns null when the album path is not a readable directory, and
        // Arrays.asList cannot take that null.
        List<File> files = Arrays.asList(album.listFiles());
        // The album entry is named "fenrotix_cars_" plus the id, with no extension added. An id of
        // "123.jpg" therefore looks for "fenrotix_cars_123.jpg". downloadWithAsync and onDownload
        // build the same name, so a file saved once is found again here.
        return files.contains(new File(album, String.format("%s_%s", "fenrotix_cars", id)));
    }

    /**
     * Receives the outcome of onDownload or AsyncDownloader. It closes any permission dialog,
     * registers the file with the media scanner, and tells the user the result.
     */
    private void successDownload(boolean success, String pathSavedFile) {
        hidePopup();
        if (success) {
            if (pathSavedFile != null) {
                performScan(pathSavedFile);
            }

            // If storage is not writable, no message is shown, but the interstitial check and the
            // download count still run.
            if (StorageHelper.isExternalStorageWritable()) {
                // Premium users get a snackbar with an OPEN action and return here, so the
                // interstitial and incrementDownloadCount are skipped on this path.
                if (mIsPremium) {
                    Snackbar snackbar = Snackbar
                            .make(relativeLayout, R.string.downloaded, Snackbar.LENGTH_SHORT)
                            .setAction("OPEN", view -> {
                                // The file is shared as a content URI through the app's
                                // FileProvider authority, and the viewer gets a read grant. This
                                // only works if savedFile lies in a path the provider exposes.
                                Uri photoURI = FileProvider.getUriForFile(PictureActivity.this, "com.fenrotix.carwallpapers.fileprovider", savedFile);
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                MimeTypeMap myMime = MimeTypeMap.getSingleton();
                                String mimeType;
                                if (myMime.hasExtension(MimeTypeMap.getFileExtensionFromUrl(photoURI.toString()))) {
                                    mimeType = myMime.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(photoURI.toString()));
                                } else {
                                    mimeType = "*/*";
                                }
                                intent.setDataAndType(photoURI, mimeType);
                                startActivity(intent);
                            });
                    snackbar.setActionTextColor(getResources().getColor(R.color.loading_animation));
                    View sbView = snackbar.getView();
                    TextView textView = sbView.findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.WHITE);
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackbar.getView().getLayoutParams();
                    // Anchoring to R.id.view places the snackbar above that view instead of at the
                    // screen bottom.
                    snackbar.setAnchorView(R.id.view);
                    snackbar.getView().setLayoutParams(params);
                    snackbar.getView().setBackgroundColor(getResources().getColor(R.color.snackbar_background));
                    snackbar.show();
                    return;
                } else {
                    Toast.makeText(this, getResources().getString(R.string.downloaded), Toast.LENGTH_SHORT).show();
                }
            }
            // shouldShowInterstitialAd and showInterstitialAd come from AdActivity. The current
            // item's id is counted only after a successful, non-premium result.
            if (shouldShowInterstitialAd()) {
                showInterstitialAd();
            }
            incrementDownloadCount(currentItem().getId());
        } else {
            Toast.makeText(this, R.string.download_canceled, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The file is handed to the media scanner with both PNG and JPEG types so it can appear in
     * gallery apps. The completion callback does nothing.
     */
    private void performScan(final String path) {
        MediaScannerConnection.scanFile(this, new String[]{path}, new String[]{IMAGE_PNG, IMAGE_JPEG}, new MyOnScanCompletedListener());
    }

    /**
     * Closes the permission explanation dialog if it is still open, and clears the field so a
     * later call does nothing.
     */
    private void hidePopup() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onPause() {
        // Cancels queued Volley requests that match any tag filter collected by downloadWithAsync.
        // The OrRequestFilter matches a request if one of its filters does.
        VolleySingleton.getInstance(this).cancelAll(new OrRequestFilter(filters.toArray(new RequestQueue.RequestFilter[0])));
        super.onPause();
    }

    /**
     * Asks where to apply the wallpaper. Both options call onSet with the same id; only the home
     * option sets goTo to 1 first, and that changes what onSet does with the file.
     */
    private void showDialog(String id) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_layout);
        dialog.setTitle("Apply to");
        LinearLayout tvHome = dialog.findViewById(R.id.txt_home);
        LinearLayout tvOther = dialog.findViewById(R.id.txt_other);

        tvHome.setOnClickListener(view -> {
            goTo = 1;
            onSet(id);
            dialog.dismiss();
        });
        tvOther.setOnClickListener(view -> {
            onSet(id);
            dialog.dismiss();
        });
        dialog.show();
    }

    /**
     * Does nothing when external storage is not writable. Without write permission, it shows an
     * explanation or asks for permission with request code 1000, and onRequestPermissionsResult
     * calls onSet again for the item then on screen.
     */
    public void onSet(String id) {
        if (StorageHelper.isExternalStorageWritable()) {
            if (PermissionManager.writePermissionAllowed(this)) {
                PREVIEW_TYPE sourceType = PREVIEW_TYPE.orsrc;

                // A file already saved in the album is reused, so setting a wallpaper that was
                // downloaded before needs no network.
                if (albumContainsImage(sourceType, id)) {
                    File album = StorageHelper.getAlbum(this, getResources().getString(R.string.directory_name));
                    final File file = new File(album, String.format("%s_%s", "fenrotix_cars", id));
                    if (goTo == 0) {
                        setAsWallpaper(file);
                    } else {
                        SetWallpaperActivity.uri_setwall = Uri.fromFile(file);
                        Intent intent = new Intent(PictureActivity.this, SetWallpaperActivity.class);
                        startActivity(intent);
                        goTo = 0;
                    }
                } else {
                    // saveForCrop true makes AsyncDownloader.onPostExecute go on to the wallpaper
                    // flow instead of successDownload.
                    downloadWithAsync(id, true, sourceType);
                }
            } else if (PermissionManager.shouldShowExplanation(PictureActivity.this)) {
                showPermissionExplanation((dialogInterface, i) -> PermissionManager.requestWriteStoragePermission(PictureActivity.this, 1000));
            } else {
                PermissionManager.requestWriteStoragePermission(PictureActivity.this, 1000);
            }
        }
    }

    /**
     * Shows the inline progress bar. listener.onResponse or onErrorResponse hides it once the
     * dimension request ends.
     */
    public void onInfo(String id) {
        progressBar.setVisibility(View.VISIBLE);
        downloadWithAsyncForInfo(id);
    }

    /**
     * The url is built from PAGES_URL, the lowercase enum name and the id, as in
     * downloadWithAsync. It is stored in requestUrl for MyDownloadTask to read.
     */
    private void downloadWithAsyncForInfo(String id) {
        PREVIEW_TYPE sourceType = PREVIEW_TYPE.orsrc;
        String addPath = sourceType.name().toLowerCase();
        requestUrl = String.format("%s/%s/%s", VolleySingleton.PAGES_URL, addPath, id);
        new MyDownloadTask().execute();
    }

    /**
     * Asks the wallpapers API for the current item's info by its Preview id, which is not the
     * url-derived id used for file names.
     */
    void requestInfo() {

        StringRequest stringRequest = new StringRequest(
                com.android.volley.Request.Method.GET,
                VolleySingleton.WALLPAPERS_API_URL + "?action=info&id=" + currentItem().getId(),
                listener,
                this);

        String cacheKey = stringRequest.getCacheKey();
        // Invalidating the cache entry with fullExpire true makes Volley fetch fresh data rather
        // than serving a cached reply.
        VolleySingleton.getInstance(PictureActivity.this).getCache().invalidate(cacheKey, true);
        VolleySingleton.getInstance(PictureActivity.this).addToRequestQueue(stringRequest);
    }

    /**
     * Expects a JSON array of objects with width and height. The loop keeps the last element's
     * values, so an empty array shows the dialog with empty width and height.
     */
    private Response.Listener<String> listener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            String width = "";
            String height = "";
            try {
                JSONArray obj = new JSONArray(response);
                for (int i = 0; i < obj.length(); i++) {
                    JSONObject innerObj = obj.getJSONObject(i);
                    width = innerObj.getString("width");
                    height = innerObj.getString("height");
                }
                showInfo(width, height);
                progressBar.setVisibility(View.GONE);
            } catch (Exception ex) {
                Log.i(TAG, "response was: " + response);
                Log.d(TAG, "onResponse: " + ex.getMessage());
                onErrorResponse(new ParseError(ex));
            }
        }
    };

    /**
     * Mirrors onSet but uses request code 1001. If the file is already in the album, success is
     * reported at once without downloading again.
     */
    public void onDownload(String id) {
        if (StorageHelper.isExternalStorageWritable()) {

            if (PermissionManager.writePermissionAllowed(this)) {
                PREVIEW_TYPE sourceType = PREVIEW_TYPE.orsrc;
                if (albumContainsImage(sourceType, id)) {
                    File album = StorageHelper.getAlbum(this, getResources().getString(R.string.directory_name));
                    savedFile = new File(album, String.format("%s_%s", "fenrotix_cars", id));
                    successDownload(true, savedFile.getAbsolutePath());
                } else {
                    downloadWithAsync(id, false, sourceType);
                }
            } else if (PermissionManager.shouldShowExplanation(PictureActivity.this)) {
                showPermissionExplanation((dialogInterface, i) -> PermissionManager.requestWriteStoragePermission(PictureActivity.this, 1001));
            } else {
                PermissionManager.requestWriteStoragePermission(PictureActivity.this, 1001);
            }
        }
    }

    /**
     * The file name joins a fixed prefix and the id with "_", the same name albumContainsImage
     * looks for. The dialog is shown before the task starts so progress updates have somewhere to
     * appear.
     */
    private void downloadWithAsync(String id, boolean saveForCrop, PREVIEW_TYPE sourceType) {
        String fileName = String.format("%s_%s", "fenrotix_cars", id);
        progressDialog.show();
        String addPath = sourceType.name().toLowerCase();
        String url = String.format("%s/%s/%s", VolleySingleton.PAGES_URL, addPath, id);
        myTask = new AsyncDownloader(url, fileName, saveForCrop);
        myTask.execute();
        // Adds a tag filter for this id so that onPause can cancel matching Volley requests.
        filters.add(new TagRequestFilter(DOWNLOAD + id));
    }

    /**
     * Stores the pager position, then takes the back path, which stores it again and finishes.
     */
    public void onClose() {
        gotoPosition = viewPager.getCurrentItem();
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // finish() is called directly, so the default back handling of the superclass is not run.
        gotoPosition = viewPager.getCurrentItem();
        finish();
    }


    /**
     * Shares the cached copy named by the last url segment. A missing file reports length 0
     * through File.length, so share does nothing until the image is cached.
     */
    public void onShare() {
        File file = StorageHelper.getCacheImage(this, currentItem().getUrl().substring(currentItem().getUrl().lastIndexOf('/') + 1));
        if (file.length() > 0) {
            Uri photoURI = FileProvider.getUriForFile(getApplicationContext(), "com.fenrotix.carwallpapers.fileprovider", file);
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_STREAM, photoURI);
            sendIntent.setType(IMAGE_JPEG);
            startActivity(sendIntent);
        }
    }

    /**
     * Keeps the shown dialog in the dialog field so hidePopup can close it when a download
     * finishes.
     */
    private void showPermissionExplanation(DialogInterface.OnClickListener listener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(PictureActivity.this);
        builder.setCancelable(true);
        builder.setPositiveButton("OK", listener);
        LayoutInflater inflater = LayoutInflater.from(PictureActivity.this);
        View dialogLayout = inflater.inflate(R.layout.dialog_permission, null);
        builder.setView(dialogLayout);
        dialog = builder.show();
    }

    /**
     * Only a grant of the first permission retries an action. Request code 1001 retries download
     * and 1000 retries set, each for the item now on screen, which can differ from the one tapped
     * if the user swiped.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 1001) {
                onDownload(currentId());
            } else if (requestCode == 1000) {
                onSet(currentId());
            }
        }
    }

    /**
     * Routes the overlay taps. Every action works on the item the pager currently shows.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.close_button) {
            onClose();
        } else if (id == R.id.set_button) {
            showDialog(currentId());
        } else if (id == R.id.download_button) {
            // The animation is cancelled first so that rapid taps restart the bounce from the
            // beginning.
            myAnim.cancel();
            downloadButton.startAnimation(myAnim);
            onDownload(currentId());
        } else if (id == R.id.info_button) {
            onInfo(currentId());
        } else if (id == R.id.share_button) {
            onShare();
        }
    }

    /**
     * Shared error path for Volley failures, parse failures and MyDownloadTask IO errors. It logs
     * what is known, hides the progress bar and shows the bad-connection message.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e(TAG, String.format("VOLLEY ERROR: %s", error));
        progressBar.setVisibility(View.GONE);

        if (error != null) {
            error.printStackTrace();
            Log.e(TAG, String.format("Error message: %s", error.getMessage()));

            NetworkResponse response = error.networkResponse;
            if (response != null) {
                Log.e(TAG, String.format("Error code: %d", response.statusCode));
                Log.e(TAG, String.format("Error headers:%s", response.headers));
                // The response body is decoded with the platform default charset, for logging
                // only.
                Log.e(TAG, String.format("Error data:%s", new String(response.data)));
            } else {
                Log.e(TAG, "NETWORK RESPONSE IN ERROR IS NULL");
            }
        } else {
            Log.e(TAG, "VOLLEY_ERROR IS NULL");
        }

        Toast.makeText(PictureActivity.this, R.string.bad_connection, Toast.LENGTH_SHORT).show();
    }

    // Reads the content length of the original image, then requests its dimensions
    class MyDownloadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
        }

        /**
         * Opens a connection to the image url only to read its Content-Length, formats it into
         * imagesize for showInfo, then queues the dimension request.
         */
        @Override
        public Void doInBackground(Void... param) {
            try {
                URL url = new URL(requestUrl);
                URLConnection connection = url.openConnection();
                connection.connect();
                // getContentLength returns -1 when the server sends no length, and that value is
                // what gets formatted.
                long lengthOfFile = connection.getContentLength();
                imagesize = Utils.humanReadableByteCount(lengthOfFile, true);
                requestInfo();
            } catch (IOException e) {
                // The error handler touches views, so it is posted to the UI thread from this
                // background thread.
                runOnUiThread(() -> onErrorResponse(new VolleyError(e)));
            }
            return null;
        }

        protected void onPostExecute(String file_url) {
        }
    }

    /**
     * Shows the dimensions as "W x H px" and the size text last stored in imagesize by
     * MyDownloadTask.
     */
    public void showInfo(String width, String height) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_info);
        final TextView tvRatio = dialog.findViewById(R.id.tvRatio);
        final TextView tvSize = dialog.findViewById(R.id.tvSize);
        tvRatio.setText(String.format("%s x %s px", width, height));
        tvSize.setText(imagesize);
        dialog.show();
        // The window layout is set after show() so the full-width size applies to the dialog as
        // shown.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
    }

    /**
     * Uses the text after the last '/' of the current url, which is the id that download, set and
     * the album file name use.
     */
    private String currentId() {
        String urlCur = currentItem().getUrl();
        return urlCur.substring(urlCur.lastIndexOf("/") + 1);
    }

    /**
     * Reads the adapter item at the pager's current index, so the result changes as the user
     * swipes.
     */
    private Preview currentItem() {
        return (Preview) adapter.getItem(viewPager.getCurrentItem());
    }

    /**
     * Offers the image through ACTION_ATTACH_DATA with a FileProvider URI and a read grant, so any
     * app that accepts image data, such as a wallpaper picker, can receive it.
     */
    private void setAsWallpaper(File file) {
        Uri uri = FileProvider.getUriForFile(this, "com.fenrotix.carwallpapers.fileprovider", file);
        Intent attachIntent = new Intent(Intent.ACTION_ATTACH_DATA);
        attachIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        attachIntent.addCategory(Intent.CATEGORY_DEFAULT);
        attachIntent.setDataAndType(uri, "image/*");
        attachIntent.putExtra("mimeType", "image/*");
        // Launched through the launcher from onCreate; its callback ignores the result.
        activityResultLauncher.launch(Intent.createChooser(attachIntent, "Set As"));
    }

    /**
     * Callback required by scanFile; nothing happens when a scan finishes.
     */
    private static class MyOnScanCompletedListener implements MediaScannerConnection.OnScanCompletedListener {

        @Override
        public void onScanCompleted(String path, Uri uri) {

        }
    }

    /**
     * A dialog still showing when the activity is destroyed would leak its window, so it is
     * dismissed here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * onCreate looks up its views by id after super.onCreate, so they must exist in this layout.
     */
    @Override
    protected int getContentView() {
        return R.layout.activity_picture;
    }

    /**
     * Damped cosine easing used for the download button bounce; amplitude sets how quickly the
     * swing dies out and frequency sets how fast it oscillates.
     */
    static class MyBounceInterpolator implements Interpolator {
        private double mAmplitude = 1;
        private double mFrequency = 10;

        MyBounceInterpolator(double amplitude, double frequency) {
            mAmplitude = amplitude;
            mFrequency = frequency;
        }

        /**
         * Computes 1 - e^(-t/amplitude)·cos(frequency·t). With amplitude 0.1 and frequency 20, t=0
         * gives 0, t=0.1 gives about 1 + 0.368·0.416 ≈ 1.15 (an overshoot), and t=1 gives about
         * 1.0.
         */
        public float getInterpolation(float time) {
            return (float) (-1 * Math.pow(Math.E, -time / mAmplitude) *
                    Math.cos(mFrequency * time) + 1);
        }
    }

    /**
     * Downloads one image into the album on a background thread, reports byte progress to
     * progressDialog, and returns the saved file or null.
     */
    private class AsyncDownloader extends AsyncTask<Void, Long, File> {

        private File album;
        private String fileName;
        private String url;
        private boolean saveForCrop;

        private AsyncDownloader(String url, String fileName, boolean saveForCrop) {
            this.url = url;
            // The album is resolved when the task is built, so the file goes to the directory that
            // existed when the download was requested.
            this.album = StorageHelper.getAlbum(getApplicationContext(), getResources().getString(R.string.directory_name));
            this.fileName = fileName;
            this.saveForCrop = saveForCrop;
        }

        @Override
        protected File doInBackground(Void... params) {
            // Connect and read timeouts are each 50 seconds.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(50000, TimeUnit.MILLISECONDS)
                    .readTimeout(50000, TimeUnit.MILLISECONDS).build();

            Request request = new Request.Builder()
                    .url(url)
                    .build();

            okhttp3.Response response;

            try {
                response = client.newCall(request).execute();

                // Any status other than 200 closes the response and returns null, which
                // onPostExecute reports as a canceled download.
                if (response.code() != 200) {
                    response.close();
                    return null;
                }
            } catch (IOException exc) {
                exc.printStackTrace();
                return null;
            }

            InputStream in = null;
            BufferedOutputStream out = null;

            try {
                in = response.body().byteStream();
                // Copies in 4096-byte chunks. Progress is published once with 0 before the loop
                // and after every chunk with the running total.
                byte[] buff = new byte[4096];
                long size = response.body().contentLength();
                File targetFile = new File(album, fileName);

                out = new BufferedOutputStream(new FileOutputStream(targetFile));

                long downloaded = 0;

                publishProgress(downloaded, size);

                int currentRead;

                while ((currentRead = in.read(buff)) != -1) {
                    out.write(buff, 0, currentRead);
                    downloaded = downloaded + currentRead;
                    publishProgress(downloaded, size);

                    // Checked after each chunk so cancel takes effect within one read. The partial
                    // file is deleted and the scanner is told so no broken entry stays visible.
                    if (isCancelled()) {
                        targetFile.delete();
                        StorageHelper.scanFile(PictureActivity.this, targetFile);
                        return null;
                    }
                }

                // Flush and close come before returning so the file is complete when onPostExecute
                // uses it; the finally block closes again.
                out.flush();
                out.close();
                return targetFile;
            } catch (IOException e) {
                e.printStackTrace();
                // A download broken off part way leaves no partial file for albumContainsImage.
                new File(album, fileName).delete();
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        return null;
                    }
                }
            }

            return null;
        }

        /**
         * Values arrive as (downloaded, total) and are cut to int for the dialog. The label shows
         * both as byte counts formatted by Utils.
         */
        @Override
        protected void onProgressUpdate(Long... currentValue) {
            progressDialog.setMax(currentValue[1].intValue());
            progressDialog.setProgress(currentValue[0].intValue());
            progressDialog.setProgressNumberFormat(String.format("%s / %s", Utils.humanReadableByteCount(currentValue[0], true), Utils.humanReadableByteCount(currentValue[1], true)));
        }

        /**
         * Runs on the UI thread after a normal finish only; cancel skips it.
         */
        @Override
        protected void onPostExecute(File file) {
            if (file != null) {
                // Resets the shared dialog to 0 of 100 so the next download does not start with
                // stale numbers.
                progressDialog.setProgress(0);
                progressDialog.setMax(100);
                progressDialog.setProgressNumberFormat(String.format("%s / %s", Utils.humanReadableByteCount(0, true), Utils.humanReadableByteCount(100, true)));
                savedFile = file;
                StorageHelper.scanFile(PictureActivity.this, file);
                // Set requests hand the file to the wallpaper flow chosen by goTo, the same choice
                // onSet makes for files already saved. Download requests go to successDownload.
                if (saveForCrop) {
                    progressDialog.dismiss();
                    if (goTo == 0) {
                        setAsWallpaper(file);
                    } else {
                        SetWallpaperActivity.uri_setwall = Uri.fromFile(file);
                        Intent intent = new Intent(PictureActivity.this, SetWallpaperActivity.class);
                        startActivity(intent);
                        goTo = 0;
                    }
                } else {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    successDownload(true, file.getAbsolutePath());
                }
            } else {
                progressDialog.dismiss();
                successDownload(false, null);
            }
        }
    }
}
