/*
 * Shows a paged grid of wallpaper previews from the wallpapers API and lets the user open one in
 * PictureActivity. onCreateView sizes each cell from the screen width, sets up pull-to-refresh,
 * the grid and an endless-scroll listener, then requests the first page. The first page and
 * refreshes go through the shared listener, which replaces the grid's contents; later pages are
 * fetched in onLoadMore and appended. All requests report failures to onErrorResponse, which swaps
 * the grid for an error layout. onResume reacts to static flags set by PictureActivity and
 * HomeActivity to restore the scroll position or refetch.
 */
package com.fenrotix.carwallpapers.fragments;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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
import com.fenrotix.carwallpapers.activities.HomeActivity;
import com.fenrotix.carwallpapers.activities.PictureActivity;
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
 * The fragment is itself the Volley error listener for every request it sends and the refresh
 * listener of its SwipeRefreshLayout.
 */
public class RandomFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, Response.ErrorListener{

    /**
     * Sent as the category query parameter on every request.
     */
    int categoryid = 0;
    /**
     * Page size sent as the limit parameter; onLoadMore also treats fewer than this many loaded
     * items as meaning there is no further page.
     */
    private int limit = 24;
    private static final String TAG = "RandomFragment";
    /**
     * Page number for the first request, restored from the saved-state bundle (default 1) and
     * reset to 1 by refreshPreviews.
     */
    private int page;
    private int orientation;
    private CharSequence query;
    /**
     * Cell size in pixels computed by initPreviewSizes and handed to the adapter.
     */
    private int previewWidth;
    private int previewHeight;
    /**
     * ICO_H in landscape, ICO_V otherwise; its lowercased name becomes the type parameter, e.g.
     * "ico_v".
     */
    private PREVIEW_TYPE smallType;
    private SwipeRefreshLayout swipeRefreshLayout;
    private HomeGridAdapter adapter;
    private RecyclerView recyclerView;
    private ProgressBar progressBarBottom;
    private LinearLayout mLoaderContainer;
    private boolean opened;
    private EndlessRecyclerViewScrollListener scrollListener;
    private  RelativeLayout mErrorLayout;
    private TextView tvErrorMsg;
    /**
     * Last value read from the RESOLUTION preference; only 2400 and 3200 add a quality parameter
     * to the URL.
     */
    private int resolution;


    /**
     * These keys name the URL query parameters; PAGE, TEXT and OPENED are also read as keys from
     * the saved-state bundle.
     */
    private static final String LIMIT = "limit";
    private static final String PAGE = "page";
    private static final String ACTION = "action";
    private static final String TYPE = "type";
    private static final String PREVIEWS = "previews";
    private static final String TEXT = "text";
    private static final String CATEGORY = "category";
    private static final String OPENED = "opened";

    /**
     * One shared Gson instance parses every previews response.
     */
    private static final Gson GSON = new Gson();

    public static RandomFragment newInstance() {

        return new RandomFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_thumbnails, container, false);
        // A missing saved state is replaced by an empty bundle so createFields falls back to its
        // defaults: page 1, no query, not opened.
        Bundle bundle = savedInstanceState;
        if (bundle == null) {
            bundle = new Bundle();
        }
        createFields(bundle);

        mErrorLayout = root.findViewById(R.id.layout_error_connection);
        Button retryButton = root.findViewById(R.id.error_button_retry);
        tvErrorMsg = root.findViewById(R.id.error_message);

        // Picks the error text in advance; onErrorResponse keeps this text for errors it does not
        // classify.
        if (Const.isNetworkAvailable(requireActivity())) {
            tvErrorMsg.setText(getString(R.string.server_down));
        } else {
            tvErrorMsg.setText(getString(R.string.message_error_connection));}

        showErrorLayout(false);
        // The retry button runs the same path as a swipe refresh.
        retryButton.setOnClickListener(v -> refreshPreviews());

        // The swipe layout must be set up before initGrid, because initGrid starts a request whose
        // offline and response paths hide the swipe layout and stop its spinner.
        initSwipeRefreshLayout(root);
        initGrid(root);

        return root;
    }

    /**
     * Must run before initGrid, which passes the cell size and reads smallType when building
     * request parameters.
     */
    private void createFields(Bundle bundle) {
        orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            smallType = PREVIEW_TYPE.ICO_H;
        } else {
            smallType = PREVIEW_TYPE.ICO_V;
        }
        page = bundle.getInt(PAGE, 1);
        query = bundle.getCharSequence(TEXT, null);
        opened = bundle.getBoolean(OPENED, false);
        initPreviewSizes(orientation);
    }
    /**
     * Example with 3 columns, side_padding 8, half_side_padding 4 and a 1080 px screen: width =
     * 1080 - 16 - 12 = 1052, column 350; portrait height 350*16/9 = 622, landscape 350*9/16 = 196;
     * adding 2*4 gives a 358 x 630 portrait cell.
     */
    private void initPreviewSizes(int orientation) {
        Resources resources = getResources();
        int columnsCount = resources.getInteger(R.integer.columns_count);
        int sidePadding = resources.getDimensionPixelSize(R.dimen.side_padding) * 2;
        int inset = resources.getDimensionPixelSize(R.dimen.half_side_padding);

        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        // Subtracts the padding on both screen edges and one inset per column before dividing the
        // remaining width among the columns.
        int width = screenWidth - sidePadding - (columnsCount * inset);

        int columnWidth = width / columnsCount;
        int ratio = 16;   //  we use 16:9 ratio
        int inverseRatio = 9;
        int columnHeight;
        // Integer division truncates, so heights round down.
        columnHeight = (orientation == Configuration.ORIENTATION_LANDSCAPE) ? (columnWidth * inverseRatio) / ratio
                : (columnWidth * ratio) / inverseRatio;

        int doubleInset = inset * 2;

        // The inset is added back on both sides so the cell includes its own spacing.
        previewWidth = columnWidth + doubleInset;
        previewHeight = columnHeight + doubleInset;
    }

    private void initSwipeRefreshLayout(View root) {
        swipeRefreshLayout = root.findViewById(R.id.swipe_refresh_layout);
        showAllContent(true);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeColors(
                getResources().getColor(R.color.menu_background),
                getResources().getColor(R.color.gradient_center));
        swipeRefreshLayout.setDistanceToTriggerSync(20);
        swipeRefreshLayout.setSize(SwipeRefreshLayout.DEFAULT);
    }

    private void initGrid(View root) {
        mLoaderContainer = root.findViewById(R.id.loader_container);
        recyclerView = root.findViewById(R.id.recycler_grid);
        progressBarBottom = root.findViewById(R.id.progressBottom);
        progressBarBottom.setVisibility(View.GONE);
        // Click handler: resets the scroll listener's loading state and sets backFrom to 3 so
        // onResume knows the picture was opened from this grid and may scroll back to
        // gotoPosition.
        adapter = new HomeGridAdapter(requireActivity(), previewWidth, previewHeight, (position, url, previewsJson) -> {
            scrollListener.setLoading(false);
            PictureActivity.backFrom = 3;
            PictureActivity.start(getContext(), url, previewsJson, position);
        });
        recyclerView.setAdapter(adapter);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), getResources().getInteger(R.integer.columns_count));
        gridLayoutManager.setInitialPrefetchItemCount(12);

        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // non-item rows span the whole width
                return (adapter != null && adapter.getItemViewType(position) != 0)
                        ? getResources().getInteger(R.integer.columns_count) : 1;
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        (scrollListener = new EndlessRecyclerViewScrollListener(gridLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {

                // Example with limit 24 and a server count of 50: at 24 or 48 loaded items the
                // next page is fetched, and at 50 nothing happens; a first page shorter than 24
                // also stops paging.
                if (totalItemsCount < limit || totalItemsCount >= adapter.getServerPreviewCount()) {
                    //  Do nothing.
                } else {
                    progressBarBottom.setVisibility(View.VISIBLE);
                    showLoader(false);
                    // The page number from the scroll listener is incremented before being sent as
                    // the page parameter.
                    Map<String, String> params = getApiParams(smallType.name().toLowerCase(), limit,
                            page + 1, categoryid, String.valueOf(query));

                    if (Const.isNetworkAvailable(requireActivity())) {
                        // Uses the two-argument loadPreviews directly, so existing items are kept
                        // and the new previews are appended instead of the grid being cleared.
                        loadPreviews(String.format("%s?%s", VolleySingleton.WALLPAPERS_API_URL, paramsToString(params)), responseText -> {
                            showLoader(false);
                            progressBarBottom.setVisibility(View.GONE);
                            try {
                                PreviewsResponse response = GSON.fromJson(responseText, PreviewsResponse.class);
                                adapter.setServerPreviewCount(response.getCount());
                                adapter.addItems(response.getPreviews());
                            } catch (JsonSyntaxException | NullPointerException e) {
                                Log.d(TAG, "onResponse: " + e.getMessage());
                                onErrorResponse(new ParseError(e));
                            }
                        });
                    } else {
                        // With no network the whole content is replaced by the error layout, and a
                        // fresh network check chooses the message.
                        showErrorLayout(true);
                        showAllContent(false);
                        showLoader(false);
                        progressBarBottom.setVisibility(View.GONE);

                        if (Const.isNetworkAvailable(getActivity())) {
                            tvErrorMsg.setText(getString(R.string.server_down));
                            Toast.makeText(getContext(),R.string.server_downT,Toast.LENGTH_SHORT).show();

                        } else {
                            tvErrorMsg.setText(getString(R.string.message_error_connection));
                            Toast.makeText(getContext(),R.string.bad_connection ,Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }).setVisibleThreshold(9);
        // Registered after the layout manager is set, since the listener was built around that
        // same manager.
        recyclerView.addOnScrollListener(scrollListener);
        // The grid stays hidden until the first page arrives; the listener makes it visible again.
        showGridContent(false);
        loadPreviews();
    }

    /**
     * Builds five entries: action, page, type, limit and category, all as strings.
     */
    private Map<String, String> getApiParams(String type, int limit, int page, int category, String query) {
        Map<String, String> params = new HashMap<>(5);
        params.put(ACTION, PREVIEWS);
        params.put(PAGE, String.valueOf(page));
        params.put(TYPE, type);
        params.put(LIMIT, String.valueOf(limit));
        params.put(CATEGORY, String.valueOf(category));
        return params;
    }

    /**
     * Requests the page held in the page field using the current preview type.
     */
    private void loadPreviews() {
        Map<String, String> params = getApiParams(smallType.name().toLowerCase(), limit, page, categoryid, String.valueOf(query));
        loadPreviews(String.format("%s?%s", VolleySingleton.WALLPAPERS_API_URL, paramsToString(params)));
    }

    /**
     * First-page path: clears the grid, shows the central loader and scrolls to the top before
     * sending, so the shared listener's response replaces the contents.
     */
    private void loadPreviews(String url) {
        adapter.clearItems();
        showLoader(true);
        progressBarBottom.setVisibility(View.GONE);
        recyclerView.scrollToPosition(0);
        loadPreviews(url, listener);
    }

    /**
     * Shared sender for first and later pages; the listener passed in decides whether results
     * replace or extend the grid, and errors always go to onErrorResponse.
     */
    private void loadPreviews(String url, Response.Listener<String> listener) {


        if (Const.isNetworkAvailable(requireActivity())) {
            // The preference is read on each request, so a changed resolution takes effect on the
            // next load.
            resolution = PrefHelper.getSharedPreferenceInt(requireActivity(), "RESOLUTION", 0);
            if (resolution == 2400) {
                url = url + "&quality=2400";
            } else if (resolution == 3200) {
                url = url + "&quality=3200";
            }

            StringRequest request = new StringRequest(Request.Method.GET, url, listener, this);

            String cacheKey = request.getCacheKey();
            // Fully expires any cached copy for this URL so the response comes from the server
            // rather than the Volley cache.
            VolleySingleton.getInstance(getContext()).getCache().invalidate(cacheKey, true);
            // 20 second timeout with one retry.
            request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
            VolleySingleton.getInstance(getContext()).addToRequestQueue(request);
        } else {
            progressBarBottom.setVisibility(View.GONE);
            showLoader(false);
            showErrorLayout(true);
            showAllContent(false);
            if (Const.isNetworkAvailable(getActivity())) {
                tvErrorMsg.setText(getString(R.string.server_down));
                Toast.makeText(getContext(), R.string.server_downT, Toast.LENGTH_SHORT).show();

            } else {
                tvErrorMsg.setText(getString(R.string.message_error_connection));
                Toast.makeText(getContext(), R.string.bad_connection, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Field initializer, so it exists before onCreateView triggers the first load; the first page
     * and refreshes both use it.
     */
    private Response.Listener<String> listener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            try {
                PreviewsResponse previewsResponse = GSON.fromJson(response, PreviewsResponse.class);
                // Runs before the adapter is touched: a null response shows the error layout, and
                // the NullPointerException that getCount() then throws is routed to
                // onErrorResponse by the catch below.
                processPreviewResponse(previewsResponse);
                // Clearing here makes the first page replace whatever the grid holds rather than
                // adding to it.
                if (adapter.getItemCount() > 0) {
                    adapter.clearItems();
                }
                adapter.setServerPreviewCount(previewsResponse.getCount());
                adapter.addItems(previewsResponse.getPreviews());
                showLoader(false);
                progressBarBottom.setVisibility(View.GONE);
                showGridContent(true);
                stopRefreshing();
            } catch (Exception e) {
                Log.i(TAG, "response was: " + response);
                Log.d(TAG, "onResponse: " + e.getMessage());
                // A ParseError built from an exception carries no network response, so
                // onErrorResponse shows the error layout but keeps the existing message text.
                onErrorResponse(new ParseError(e));
            }
        }
    };

    private void showLoader(boolean show) {
        showView(mLoaderContainer, show);
    }

    //  functions for showing and hiding view
    private void showView(View view, boolean show) {
        if (show) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    //  functions for showing and hiding view
    private void showErrorLayout(boolean show) {
        showView(mErrorLayout, show);
    }
    //  functions for showing and hiding view
    private void showGridContent(boolean show) {
        showView(recyclerView, show);
    }

    private void showAllContent(boolean show) {
        showView(swipeRefreshLayout, show);
    }

    /**
     * Handles visibility only; the caller fills the adapter.
     */
    private void processPreviewResponse(PreviewsResponse answer) {
        if (answer == null) {
            hideGrid();

            showErrorLayout(true);
            showAllContent(false);
            if (Const.isNetworkAvailable(requireActivity())) {
                tvErrorMsg.setText(getString(R.string.server_down));
                Toast.makeText(getContext(), R.string.server_downT, Toast.LENGTH_SHORT).show();

            } else {
                tvErrorMsg.setText(getString(R.string.message_error_connection));
                Toast.makeText(getContext(), R.string.bad_connection, Toast.LENGTH_SHORT).show();
            }

        } else {
            // An empty page leaves visibility unchanged, so the grid stays hidden after the
            // initial load.
            if (answer.getPreviews().length > 0) {
                recyclerView.setVisibility(View.VISIBLE);
                showAllContent(true);
                showGridContent(true);
            }
        }
    }

    private void hideGrid() {
        recyclerView.setVisibility(View.GONE);
    }

    private void stopRefreshing() {
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Joins the map as key=value pairs with &, e.g. action=previews&page=1; the order follows
     * HashMap iteration, and values are inserted as they are, so they must already be valid in a
     * URL.
     */
    private static String paramsToString(Map<String, String> params) {
        Set<Map.Entry<String, String>> entries = params.entrySet();
        String[] paramValues = new String[entries.size()];
        int index = 0;
        for (Map.Entry<String, String> entry : entries) {
            paramValues[index] = String.format("%s=%s", entry.getKey(), entry.getValue());
            index++;
        }
        return TextUtils.join("&", paramValues);
    }

    @Override
    public void onRefresh() {
        refreshPreviews();
    }

    /**
     * Called for Volley failures and for parse failures raised by the response handlers; it always
     * stops the spinner and shows the error layout in place of the content.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        // requireContext and requireActivity throw IllegalStateException once the fragment is
        // detached, so a response arriving after the user has left is caught instead of crashing.
        try {
            if (swipeRefreshLayout.isRefreshing()) {
                stopRefreshing();
            }

            showErrorLayout(true);
            showAllContent(false);
            showLoader(false);
            progressBarBottom.setVisibility(View.GONE);


            if (error != null) {
                error.printStackTrace();
                // Example: a TimeoutError sets the connection message; a server error response
                // while the network is up sets the server-down message; the same error with the
                // network down keeps the current text.
                if (error.networkResponse != null || error instanceof TimeoutError || error instanceof NoConnectionError) {
                    // These messages are set only for a timeout, a lost connection or an error with
                    // a network response. Otherwise the error layout shows the text set in
                    // onCreateView.
                    if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                        tvErrorMsg.setText(requireContext().getString(R.string.message_error_connection));
                        Toast.makeText(getContext(), R.string.bad_connection, Toast.LENGTH_SHORT).show();

                    } else if (Const.isNetworkAvailable(requireActivity())) {    //  network is up, so the server is failing

                        tvErrorMsg.setText(requireContext().getString(R.string.server_down));
                        Toast.makeText(getContext(), R.string.server_downT, Toast.LENGTH_SHORT).show();

                    }
                }
            }
        } catch (NullPointerException | IllegalStateException npe) {
            npe.printStackTrace();
        }
    }

    /**
     * Pull-to-refresh, retry and the resolution flag all land here; it repeats the first-page
     * steps of loadPreviews(url) and loadPreviews(url, listener) with page forced to 1.
     */
    private void refreshPreviews() {
        if (Const.isNetworkAvailable(requireActivity())) {
            page = 1;
            // The error layout is hidden before the request; the shared listener shows the grid
            // again once data arrives.
            showErrorLayout(false);// HIDE nointernet layout
            Map<String, String> params = getApiParams(smallType.name().toLowerCase(), limit, page, categoryid,String.valueOf(query));
            String url = String.format("%s?%s", VolleySingleton.WALLPAPERS_API_URL, paramsToString(params));

            // Same quality rule as the shared sender: only 2400 and 3200 add a parameter.
            resolution = PrefHelper.getSharedPreferenceInt(getActivity(), "RESOLUTION", 0);
            if (resolution == 2400) {
                url = url + "&quality=2400";
            } else if (resolution == 3200) {
                url = url + "&quality=3200";
            }

            // Clearing before sending means a failed refresh leaves an empty grid behind the error
            // layout.
            adapter.clearItems();
            progressBarBottom.setVisibility(View.GONE);
            showLoader(true);
            recyclerView.scrollToPosition(0);
            StringRequest request = new StringRequest(Request.Method.GET, url, listener, this);
            String cacheKey = request.getCacheKey();
            VolleySingleton.getInstance(getContext()).getCache().invalidate(cacheKey, true);
            request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
            VolleySingleton.getInstance(getContext()).addToRequestQueue(request);
        } else {
            progressBarBottom.setVisibility(View.GONE);
            showLoader(false);
            showErrorLayout(true);
            showAllContent(false);

            if (Const.isNetworkAvailable(getActivity())) {
                tvErrorMsg.setText(getString(R.string.server_down));
                Toast.makeText(getContext(), R.string.server_downT, Toast.LENGTH_SHORT).show();

            } else {
                tvErrorMsg.setText(getString(R.string.message_error_connection));
                Toast.makeText(getContext(), R.string.bad_connection, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only scrolls when the picture was opened from this grid (backFrom 3) and a position past
        // the first was recorded.
        if (PictureActivity.gotoPosition > 0 && PictureActivity.backFrom == 3) {
            Objects.requireNonNull(recyclerView.getLayoutManager()).scrollToPosition(PictureActivity.gotoPosition);
        }
        // HomeActivity sets this flag when the resolution changes; it is cleared after the refetch
        // so the next resume does not reload again.
        if (HomeActivity.refreshResolution) {
            refreshPreviews();
            HomeActivity.refreshResolution = false;
        }
    }

}
