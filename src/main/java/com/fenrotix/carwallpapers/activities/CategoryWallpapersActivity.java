/*
 * Shows one category's wallpaper previews in a paged grid, fetched with Volley from the wallpapers
 * API and parsed with Gson. onCreate reads the category id and title from the intent, sizes the
 * preview cells from the screen, builds the grid and requests the first page. The shared listener
 * makes that first page replace the adapter's items. Scrolling near the end requests further
 * pages, which are appended, while swipe-to-refresh and the retry button start again from page 1.
 * Failures end in the same error layout, whether the device is offline, Volley reports an error or
 * the body cannot be parsed; the message and toast depend on connectivity and on the kind of
 * error.
 */
package com.fenrotix.carwallpapers.activities;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.fenrotix.carwallpapers.Const;
import com.fenrotix.carwallpapers.R;
import com.fenrotix.carwallpapers.adapter.EndlessRecyclerViewScrollListener;
import com.fenrotix.carwallpapers.adapter.HomeGridAdapter;
import com.fenrotix.carwallpapers.model.VolleySingleton;
import com.fenrotix.carwallpapers.model.enums.PREVIEW_TYPE;
import com.fenrotix.carwallpapers.model.responses.PreviewsResponse;
import com.fenrotix.carwallpapers.util.PrefHelper;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The activity is the swipe refresh target and the Volley error listener for every request it
 * queues, so all request failures arrive in onErrorResponse.
 */
public class CategoryWallpapersActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, Response.ErrorListener {

    /**
     * Shared by the first-page listener and the load-more callback to parse PreviewsResponse
     * bodies.
     */
    private static final Gson GSON = new Gson();
    /**
     * Used both as the intent extra key for the title and as the query parameter name for the
     * category id.
     */
    private static final String CATEGORY = "category";
    private static final String ACTION = "action";
    private static final String PAGE = "page";
    private static final String LIMIT = "limit";
    private static final String TYPE = "type";
    private static final String TEXT = "text";
    private static final String PREVIEWS = "previews";
    private static final String OPENED = "opened";
    Toolbar toolbar;
    private static final String TAG = "CategoryWallpapersActivity";

    private CharSequence query;
    private boolean opened;
    private PREVIEW_TYPE smallType;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Page requested by the first load and by refresh. It starts at 1 unless the restored bundle
     * holds another value, and refreshPreviews resets it to 1. Later pages come from the scroll
     * listener's own counter, not from this field.
     */
    private int page;
    private RecyclerView recyclerView;
    private HomeGridAdapter adapter;
    private EndlessRecyclerViewScrollListener scrollListener;
    /**
     * Cell width in pixels handed to the adapter, padding included; together with previewHeight it
     * is computed once per creation from the current orientation.
     */
    private int previewWidth;
    private int orientation;
    private int previewHeight;
    private ProgressBar progressBarBottom;
    /**
     * Page size sent as the limit parameter. onLoadMore also compares the loaded count against it
     * to decide whether paging may continue.
     */
    private int limit = 24;
    private int resolution;
    private RelativeLayout mErrorLayout;
    private TextView tvErrorMsg;
    private LinearLayout mLoaderContainer;
    /**
     * Category id from the intent extra, 0 when absent, sent as the category parameter on every
     * request.
     */
    int categoryid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_wallpapers);
        getWindow().setNavigationBarColor(getResources().getColor(R.color.navigation_color));
        categoryid = getIntent().getIntExtra("categoryid", 0);
        String category = getIntent().getStringExtra(CATEGORY);
        // Without saved state an empty bundle is used, so createFields falls back to page 1, no
        // text and not opened.
        Bundle extras = savedInstanceState != null ? savedInstanceState : new Bundle();
        // Must run before initGrid, because the adapter is built with the preview sizes computed
        // here.
        createFields(extras);
        mErrorLayout = findViewById(R.id.layout_error_connection);
        Button retryButton = findViewById(R.id.error_button_retry);
        tvErrorMsg = findViewById(R.id.error_message);
        // The error text is preset from current connectivity before the layout is hidden. A later
        // failure that shows the layout without setting new text displays this one.
        if (Const.isNetworkAvailable(this)) {
            tvErrorMsg.setText(getString(R.string.server_down));
        } else {
            tvErrorMsg.setText(getString(R.string.message_error_connection));
        }
        showErrorLayout(false);
        retryButton.setOnClickListener(view -> refreshPreviews());

        initToolbar(category);
        initGrid();
        initSwipeRefreshLayout();

    }

    private void initToolbar(String category)
    {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setSupportActionBar has just installed the toolbar, so getSupportActionBar returns it
        // here.
        getSupportActionBar().setTitle(category);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void createFields(Bundle extras) {
        orientation = getResources().getConfiguration().orientation;
        // Landscape asks the server for horizontal icons and portrait for vertical ones. The enum
        // name, lowercased, becomes the type parameter.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            smallType = PREVIEW_TYPE.ICO_H;
        } else {
            smallType = PREVIEW_TYPE.ICO_V;
        }
        page = extras.getInt(PAGE, 1);
        query = extras.getCharSequence(TEXT, null);
        opened = extras.getBoolean(OPENED, false);
        initPreviewSizes(orientation);
    }

    private void initPreviewSizes(int orientation) {
        Resources resources = getResources();
        int columnsCount = resources.getInteger(R.integer.columns_count);
        int sidePadding = resources.getDimensionPixelSize(R.dimen.side_padding);
        int halfSidePadding = resources.getDimensionPixelSize(R.dimen.half_side_padding);
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        // Divides the width left after the outer padding and one half padding per column equally
        // among the columns. For example, 1080 px wide, side padding 16, half padding 8 and 3
        // columns give (1080 - 32 - 24) / 3 = 341 with integer division.
        int iconSize = (displayMetrics.widthPixels - sidePadding * 2
                - (halfSidePadding * columnsCount)) / columnsCount;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            previewWidth = iconSize;
            // A 16:9 landscape cell, so 341 * 9 / 16 = 191 after truncation.
            previewHeight = iconSize * 9 / 16;
        } else {
            previewWidth = iconSize;
            // A 9:16 portrait cell, so 341 * 16 / 9 = 606. Multiplying first means the value is
            // truncated only once.
            previewHeight = iconSize * 16 / 9;
        }
        // Both sizes grow by a half padding on each side, so the portrait example becomes 357 by
        // 622.
        previewWidth += halfSidePadding * 2;
        previewHeight += halfSidePadding * 2;
    }

    private void initSwipeRefreshLayout() {
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        // The refresh layout wraps the content. Error paths hide it with showAllContent(false),
        // and a response with previews shows it again.
        showAllContent(true);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.menu_background),
                getResources().getColor(R.color.gradient_center));
        swipeRefreshLayout.setDistanceToTriggerSync(20);
        swipeRefreshLayout.setSize(SwipeRefreshLayout.DEFAULT);
    }

    private void initGrid() {
        mLoaderContainer = findViewById(R.id.loader_container);
        recyclerView = findViewById(R.id.recycler_grid);
        progressBarBottom = findViewById(R.id.progressBottom);
        progressBarBottom.setVisibility(View.GONE);
        // Tapping a preview clears the scroll listener's loading state and opens PictureActivity
        // at that position with the previews JSON. backFrom is set to 0 so that onResume here acts
        // on PictureActivity.gotoPosition. The lambda reads scrollListener only when a tap
        // happens, after the field is assigned below.
        adapter = new HomeGridAdapter(this,
                previewWidth, previewHeight, (position, url, previewsJson) -> {
            scrollListener.setLoading(false);
            PictureActivity.backFrom = 0;
            PictureActivity.start(this, url, previewsJson, position);
        });
        recyclerView.setAdapter(adapter);
        final GridLayoutManager layoutManager = new GridLayoutManager(this,
                getResources().getInteger(R.integer.columns_count));
        layoutManager.setInitialPrefetchItemCount(12);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Non-preview items span the whole row
                if (adapter != null && adapter.getItemViewType(position) != 0) {
                    return getResources().getInteger(R.integer.columns_count);
                }
                return 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        (scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // Paging continues only after a full first page and only while fewer items are
                // loaded than the server count. With limit 24 and a server count of 60, 24 or 48
                // loaded items request page + 1; 60 loaded items, or a first page of 10, stop it.
                if (totalItemsCount >= limit) {
                    if (totalItemsCount < adapter.getServerPreviewCount()) {
                        progressBarBottom.setVisibility(View.VISIBLE);
                        // The bottom spinner marks this append, and the central loader stays
                        // hidden so the current grid remains visible.
                        showLoader(false);
                        Map<String, String> apiParams = getApiParams(smallType.name().toLowerCase(),
                                limit, page + 1, categoryid, String.valueOf(query));
                        if (Const.isNetworkAvailable(CategoryWallpapersActivity.this)) {
                            // Goes through the three-argument loadPreviews with its own callback.
                            // That callback appends rather than clearing the adapter and does not
                            // touch the refresh spinner.
                            loadPreviews(String.format("%s?%s", VolleySingleton.WALLPAPERS_API_URL,
                                    paramsToString(apiParams)), json -> {
                                showLoader(false);
                                progressBarBottom.setVisibility(View.GONE);
                                try {
                                    PreviewsResponse response =
                                            GSON.fromJson(json, PreviewsResponse.class);
                                    // The server count is updated on every page, so the next
                                    // onLoadMore check uses the latest total.
                                    adapter.setServerPreviewCount(response.getCount());
                                    adapter.addItems(response.getPreviews());
                                } catch (JsonSyntaxException | NullPointerException e) {
                                    // Parse failures and nulls from the body are reported as a
                                    // ParseError through the common error path.
                                    onErrorResponse(new ParseError(e));
                                }
                            });
                        } else {
                            // When offline, the error layout replaces the content and both
                            // spinners are hidden. The message and toast are chosen by a second
                            // connectivity check.
                            showErrorLayout(true);
                            showAllContent(false);
                            showLoader(false);
                            progressBarBottom.setVisibility(View.GONE);
                            if (Const.isNetworkAvailable(CategoryWallpapersActivity.this)) {
                                tvErrorMsg.setText(getString(R.string.server_down));
                                Toast.makeText(CategoryWallpapersActivity.this, R.string.server_downT, Toast.LENGTH_SHORT).show();
                            } else {
                                tvErrorMsg.setText(getString(R.string.message_error_connection));
                                Toast.makeText(CategoryWallpapersActivity.this, R.string.bad_connection, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
        }).setVisibleThreshold(9);
        recyclerView.addOnScrollListener(scrollListener);
        // The grid stays hidden until the first successful response calls showGridContent(true).
        showGridContent(false);
        loadPreviews();
    }

    /**
     * Builds the five query parameters for one preview page. HashMap keeps no fixed order, so the
     * query string does not follow insertion order.
     */
    private Map<String, String> getApiParams(String type, int limit, int page, int category,
            String text) {
        Map<String, String> params = new HashMap<>(5);
        params.put(ACTION, PREVIEWS);
        params.put(PAGE, String.valueOf(page));
        params.put(TYPE, type);
        params.put(LIMIT, String.valueOf(limit));
        params.put(CATEGORY, String.valueOf(category));
        return params;
    }

    /**
     * Requests the page held in the page field, normally 1, as a full replacement of the grid.
     */
    private void loadPreviews() {
        String url = String.format("%s?%s", VolleySingleton.WALLPAPERS_API_URL,
                paramsToString(getApiParams(smallType.name().toLowerCase(), limit, page, categoryid, String.valueOf(query))));
        loadPreviews(url);
    }

    private void loadPreviews(String url) {
        // Clears the items and scrolls to the top before the request, so the shared listener fills
        // an empty grid from position 0.
        adapter.clearItems();
        showLoader(true);
        progressBarBottom.setVisibility(View.GONE);
        recyclerView.scrollToPosition(0);
        loadPreviews(url, listener);
    }

    /**
     * Common request path. It appends the quality parameter from the RESOLUTION preference,
     * expires any cached copy and queues a GET. Success goes to previewsListener and failure to
     * onErrorResponse. When offline nothing is queued and the error layout is shown at once.
     */
    private void loadPreviews(String url, Response.Listener<String> previewsListener) {
        if (Const.isNetworkAvailable(this)) {
            resolution = PrefHelper.getSharedPreferenceInt(this, "RESOLUTION", 0);
            // Only 2400 and 3200 add quality; the default 0 and any other value leave the URL as
            // built.
            if (resolution == 2400) {
                url = url + "&quality=2400";
            } else if (resolution == 3200) {
                url = url + "&quality=3200";
            }
            StringRequest jsonRequest = new StringRequest(Request.Method.GET,
                    url, previewsListener, this);
            Cache cache = VolleySingleton.getInstance(this).getCache();
            // The key comes from the request itself, so it covers this exact URL, quality
            // included.
            String cacheKey = jsonRequest.getCacheKey();
            // Force a fresh fetch instead of serving a cached response
            cache.invalidate(cacheKey, true);
            // A 20 second initial timeout, one retry and a backoff multiplier of 1.
            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0F));
            VolleySingleton.getInstance(this).addToRequestQueue(jsonRequest);
        } else {
            progressBarBottom.setVisibility(View.GONE);
            showLoader(false);
            showErrorLayout(true);
            showAllContent(false);
            if (Const.isNetworkAvailable(this)) {
                tvErrorMsg.setText(getString(R.string.server_down));
                Toast.makeText(this, R.string.server_downT, Toast.LENGTH_SHORT).show();
            } else {
                tvErrorMsg.setText(getString(R.string.message_error_connection));
                Toast.makeText(this, R.string.bad_connection, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Handles first-page and refresh responses. The result replaces the adapter's contents, sets
     * the server total that onLoadMore checks, and reveals the grid.
     */
    private final Response.Listener<String> listener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            try {
                PreviewsResponse answer = GSON.fromJson(response, PreviewsResponse.class);
                // A null answer shows the error layout here and then makes answer.getCount()
                // throw. The catch turns that into a ParseError, which leaves the error text just
                // set in place.
                processPreviewResponse(answer);
                // Clearing again makes this page replace, not append to, whatever the adapter
                // holds when the response arrives.
                if (adapter.getItemCount() > 0) {
                    adapter.clearItems();
                }
                adapter.setServerPreviewCount(answer.getCount());
                adapter.addItems(answer.getPreviews());
                showLoader(false);
                progressBarBottom.setVisibility(View.GONE);
                showGridContent(true);
                // Ends a swipe refresh if one started this request.
                stopRefreshing();
            } catch (Exception e) {
                Log.i(TAG, "response was: " + response);
                Log.d(TAG, "onResponse: " + e.getMessage());
                onErrorResponse(new ParseError(e));
            }
        }
    };

    private void showLoader(boolean show) {
        showView(mLoaderContainer, show);
    }

    /**
     * Null views are ignored. This covers swipeRefreshLayout while initGrid runs before
     * initSwipeRefreshLayout has looked it up.
     */
    private void showView(View view, boolean show) {
        if (view != null) {
            try {
                if (show) {
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.GONE);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    private void showErrorLayout(boolean show) {
        showView(mErrorLayout, show);
    }

    private void showGridContent(boolean show) {
        showView(recyclerView, show);
    }

    private void showAllContent(boolean show) {
        showView(swipeRefreshLayout, show);
    }

    /**
     * Only changes visibility. A null answer shows the error layout and message, and a non-empty
     * previews array shows the refresh layout and grid. An empty array changes nothing here.
     */
    private void processPreviewResponse(PreviewsResponse answer) {
        if (answer == null) {
            hideGrid();
            showErrorLayout(true);
            showAllContent(false);
            if (Const.isNetworkAvailable(this)) {
                tvErrorMsg.setText(getString(R.string.server_down));
                Toast.makeText(this, R.string.server_downT, Toast.LENGTH_SHORT).show();
            } else {
                tvErrorMsg.setText(getString(R.string.message_error_connection));
                Toast.makeText(this, R.string.bad_connection, Toast.LENGTH_SHORT).show();
            }
        } else if (answer.getPreviews().length > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            showAllContent(true);
            showGridContent(true);
        }
    }

    private void hideGrid() {
        recyclerView.setVisibility(View.GONE);
    }

    private void stopRefreshing() {
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Joins the entries as key=value pairs separated by &, in the map's iteration order. For
     * example {page=1, limit=24} may give page=1&limit=24, and an empty map gives an empty string.
     */
    private static String paramsToString(Map<String, String> parameters) {
        Set<Map.Entry<String, String>> entries = parameters.entrySet();
        String[] pairs = new String[entries.size()];
        int i = 0;
        for (Map.Entry<String, String> entry : entries) {
            pairs[i] = String.format("%s=%s", entry.getKey(), entry.getValue());
            i++;
        }
        return TextUtils.join("&", pairs);
    }

    @Override
    public void onRefresh() {
        refreshPreviews();
    }

    /**
     * Shared failure handler for Volley errors and for the parse failures both response callbacks
     * report. It stops a running refresh, hides both loaders and the content, and shows the error
     * layout.
     */
    public void onErrorResponse(VolleyError error) {
        try {
            if (this.swipeRefreshLayout.isRefreshing()) {
                stopRefreshing();
            }
            showErrorLayout(true);
            showAllContent(false);
            showLoader(false);
            progressBarBottom.setVisibility(View.GONE);
            if (error != null) {
                error.printStackTrace();
                // The message text and toast change for a timeout, a lost connection or an error
                // that carries a network response. Otherwise tvErrorMsg keeps its last text, while
                // the error layout is still shown.
                if (error.networkResponse != null || error instanceof TimeoutError || error instanceof NoConnectionError) {
                    if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                        tvErrorMsg.setText(getString(R.string.message_error_connection));
                        Toast.makeText(CategoryWallpapersActivity.this, R.string.bad_connection, Toast.LENGTH_SHORT).show();
                    } else if (Const.isNetworkAvailable(this)) {
                        tvErrorMsg.setText(getString(R.string.server_down));
                        Toast.makeText(this, R.string.server_downT, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows the same request sequence as loadPreviews(url) through the shared listener. It first
     * resets page to 1 and hides the error layout, so a retry starts from the first page.
     */
    private void refreshPreviews() {
        if (Const.isNetworkAvailable(this)) {
            page = 1;
            showErrorLayout(false);
            String url = String.format("%s?%s", VolleySingleton.WALLPAPERS_API_URL,
                    paramsToString(getApiParams(smallType.name().toLowerCase(), limit, page, categoryid, String.valueOf(query))));
            resolution = PrefHelper.getSharedPreferenceInt(this, "RESOLUTION", 0);
            if (resolution == 2400) {
                url = url + "&quality=2400";
            } else if (resolution == 3200) {
                url = url + "&quality=3200";
            }
            adapter.clearItems();
            progressBarBottom.setVisibility(View.GONE);
            showLoader(true);
            recyclerView.scrollToPosition(0);
            StringRequest jsonRequest = new StringRequest(Request.Method.GET,
                    url, listener, this);
            Cache cache = VolleySingleton.getInstance(this).getCache();
            String cacheKey = jsonRequest.getCacheKey();
            // Expires the cached entry as loadPreviews does, so the queue goes to the network.
            cache.invalidate(cacheKey, true);
            jsonRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0F));
            VolleySingleton.getInstance(this).addToRequestQueue(jsonRequest);
        } else {
            progressBarBottom.setVisibility(View.GONE);
            showLoader(false);
            showErrorLayout(true);
            showAllContent(false);
            if (Const.isNetworkAvailable(this)) {
                tvErrorMsg.setText(getString(R.string.server_down));
                Toast.makeText(this, R.string.server_downT, Toast.LENGTH_SHORT).show();
            } else {
                tvErrorMsg.setText(getString(R.string.message_error_connection));
                Toast.makeText(this, R.string.bad_connection, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The toolbar's up arrow, enabled in initToolbar, acts like the back button.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // After returning from a PictureActivity opened from this grid (backFrom 0), the grid
        // scrolls to the position it reports. A position of 0 or below causes no scroll.
        if (PictureActivity.gotoPosition > 0 && PictureActivity.backFrom == 0)
            Objects.requireNonNull(recyclerView.getLayoutManager()).scrollToPosition(PictureActivity.gotoPosition);
    }
}
