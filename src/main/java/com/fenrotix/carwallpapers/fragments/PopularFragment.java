/*
 * Shows a grid of wallpaper previews for one category, fetched page by page from a web API with
 * Volley and parsed by Gson into PreviewsResponse. onCreateView restores paging state, sizes the
 * tiles from the screen width, wires swipe-to-refresh and a retry button, then initGrid builds the
 * adapter and starts the first request. First-page and refresh responses go through the shared
 * listener, which replaces the adapter's items; pages requested by the endless scroll listener are
 * appended instead. Volley and parse errors both end in onErrorResponse, which hides the content
 * and shows the error layout. onResume reads static flags on PictureActivity and HomeActivity to
 * restore the scroll position or reload the previews.
 */
package com.fenrotix.carwallpapers.fragments;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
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
 * Popular wallpapers fragment
 */
public class PopularFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, Response.ErrorListener {

    private static final String TAG = "PopularFragment";
    private static final Gson GSON = new Gson();

    /**
     * These keys serve both as query parameter names in getApiParams and, for PAGE, TEXT and
     * OPENED, as Bundle keys read in createFields.
     */
    private static final String PREVIEWS = "previews";
    private static final String PAGE = "page";
    private static final String TYPE = "type";
    private static final String LIMIT = "limit";
    private static final String ACTION = "action";
    private static final String TEXT = "text";
    private static final String OPENED = "opened";
    private static final String CATEGORY = "category";

    AppCompatTextView tvRandomText;
    /**
     * Sent as the category parameter of every request; nothing in this class changes it.
     */
    int categoryid = 12;


    private RecyclerView recyclerView;
    private HomeGridAdapter adapter;
    /**
     * Chosen from the orientation in createFields; its lowercase enum name becomes the type query
     * parameter.
     */
    private PREVIEW_TYPE smallType;
    /**
     * Last value read from the "RESOLUTION" preference; only 2400 and 3200 change the request URL.
     */
    private int resolution;


    private int previewWidth;
    private int previewHeight;
    private CharSequence query;
    private boolean opened;
    /**
     * Page used for the first load; refreshPreviews resets it to 1, while endless loading uses the
     * scroll listener's own page counter and leaves this field alone.
     */
    private int page;
    private int orientation;
    /**
     * Page size sent to the server, and also the minimum item count before the scroll listener
     * requests more.
     */
    private int limit = 24;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView tvErrorMsg;
    private LinearLayout mLoaderContainer;
    private RelativeLayout mErrorLayout;
    private ProgressBar progressBarBottom;
    private EndlessRecyclerViewScrollListener scrollListener;

    public static PopularFragment newInstance() {
        return new PopularFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,@Nullable ViewGroup container,@Nullable Bundle savedInstanceState) {
        // With no saved state an empty Bundle is used, so createFields falls back to page 1, a
        // null query and opened false.
        Bundle bundle;
        View view = inflater.inflate(R.layout.fragment_thumbnails, container, false);
        if (savedInstanceState == null) {
            bundle = new Bundle();
        } else {
            bundle = savedInstanceState;
        }
        createFields(bundle);

        mErrorLayout = view.findViewById(R.id.layout_error_connection);
        Button mErrorButtonRetry = view.findViewById(R.id.error_button_retry);
        tvErrorMsg = view.findViewById(R.id.error_message);

        // The error text is set up front so the error layout already has a message if a later step
        // shows it.
        if (Const.isNetworkAvailable(requireActivity())) {
            tvErrorMsg.setText(getString(R.string.server_down));
        } else {
            tvErrorMsg.setText(getString(R.string.message_error_connection));
        }
        showErrorLayout(false);
        // Retry goes through refreshPreviews, which resets the page to 1 and rebuilds the request.
        mErrorButtonRetry.setOnClickListener(view1 -> refreshPreviews());

        // Order matters: createFields must run first because initGrid passes the tile sizes to the
        // adapter and its first load uses smallType, and the swipe layout must exist before
        // initGrid because an offline first load calls showAllContent(false) on it.
        initSwipeRefreshLayout(view);
        initGrid(view);
        return view;
    }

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
     * Splits the screen width into equal columns and derives the height from a 16:9 ratio.
     * Example: 1080 px wide, 3 columns, side_padding 16 and half_side_padding 8 gives 1080 - 32 -
     * 24 = 1024, width 341, portrait height 341 * 16 / 9 = 606, and with 16 px padding added a 357
     * x 622 tile. Integer division truncates, and multiplying before dividing keeps the precision.
     */
    private void initPreviewSizes(int orientation) {
        Resources resources = getResources();
        final int columns = resources.getInteger(R.integer.columns_count);
        final int sidePadding = resources.getDimensionPixelSize(R.dimen.side_padding) * 2;
        final int halfSidePadding = resources.getDimensionPixelSize(R.dimen.half_side_padding);
        final int widthWithPadding =
                resources.getDisplayMetrics().widthPixels - sidePadding - halfSidePadding * columns;
        int width = widthWithPadding / columns;
        int height;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            height = width * 9 / 16;
        } else {
            height = width * 16 / 9;
        }

        width = width + halfSidePadding * 2;
        height = height + halfSidePadding * 2;

        previewWidth = width;
        previewHeight = height;
    }

    private void initSwipeRefreshLayout(View view) {

        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);

        // Makes the swipe container visible; an earlier failed load may have hidden it.
        showAllContent(true);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeColors(
                getResources().getColor(R.color.menu_background),
                getResources().getColor(R.color.gradient_center));

        // Distance in pixels the user must pull before onRefresh fires.
        swipeRefreshLayout.setDistanceToTriggerSync(20);
        swipeRefreshLayout.setSize(SwipeRefreshLayout.DEFAULT);
    }

    private void initGrid(View view) {
        mLoaderContainer = view.findViewById(R.id.loader_container);

        recyclerView = view.findViewById(R.id.recycler_grid);
        progressBarBottom = view.findViewById(R.id.progressBottom);
        progressBarBottom.setVisibility(View.GONE);
        tvRandomText = view.findViewById(R.id.tvRandomText);
        tvRandomText.bringToFront();
        tvRandomText.setVisibility(View.INVISIBLE);

        // The click callback sets backFrom to 2 so onResume knows the picture screen was opened
        // from this grid and can scroll back to PictureActivity.gotoPosition.
        adapter = new HomeGridAdapter(requireActivity(), previewWidth, previewHeight,
                (position, url, previewsJson) -> {
                    scrollListener.setLoading(false);
                    PictureActivity.backFrom = 2;
                    PictureActivity.start(getContext(), url, previewsJson, position);
                });
        recyclerView.setAdapter(adapter);

        GridLayoutManager layoutManager = new GridLayoutManager(getContext(),
                getResources().getInteger(R.integer.columns_count));

        layoutManager.setInitialPrefetchItemCount(12);
        // View type 0 takes a single column; every other view type spans the full row width, which
        // suits items such as headers or footers.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter != null && adapter.getItemViewType(position) != 0 ? getResources().getInteger(
                        R.integer.columns_count) : 1;
            }
        });

        recyclerView.setLayoutManager(layoutManager);

        scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // Loads more only once at least one full page is present and fewer items are shown
                // than the server reports. Example with limit 24 and a server count of 50: loads
                // at 24 and 48, stops at 50. If the first page returned fewer than 24 items, no
                // further page is ever requested.
                if (totalItemsCount >= limit && totalItemsCount < adapter.getServerPreviewCount()) {

                    progressBarBottom.setVisibility(View.VISIBLE);
                    showLoader(false);

                    // The scroll listener's page counter plus one is sent, not the page field.
                    Map<String, String> moreParams = getApiParams(smallType.name().toLowerCase(),
                            limit,
                            page + 1,
                            categoryid,
                            String.valueOf(query));

                    if (Const.isNetworkAvailable(requireActivity())) {
                        // Uses the two-argument overload so existing items are kept and the grid
                        // is not scrolled to the top; the response below appends rather than
                        // replaces.
                        loadPreviews(
                                String.format("%s?%s", VolleySingleton.WALLPAPERS_API_URL,
                                        paramsToString(moreParams)),
                                response -> {
                                    showLoader(false);
                                    progressBarBottom.setVisibility(View.GONE);

                                    try {
                                        PreviewsResponse answer = GSON.fromJson(response,
                                                PreviewsResponse.class);

                                        // The server total is refreshed on every page, so the stop
                                        // condition above follows the latest count.
                                        adapter.setServerPreviewCount(answer.getCount());
                                        adapter.addItems(answer.getPreviews());
                                    } catch (JsonSyntaxException | NullPointerException e) {
                                        Log.d(TAG, "onResponse: " + e.getMessage());
                                        onErrorResponse(new ParseError(e));
                                    }
                                });
                    } else {
                        showErrorLayout(true);
                        showAllContent(false);
                        showLoader(false);
                        progressBarBottom.setVisibility(View.GONE);
                        // Network state is queried again to pick between the server-down and
                        // bad-connection messages.
                        if (Const.isNetworkAvailable(getActivity())) {
                            tvErrorMsg.setText(getString(R.string.server_down));
                            Toast.makeText(getContext(), R.string.server_downT, Toast.LENGTH_SHORT).show();
                        } else {
                            tvErrorMsg.setText(getString(R.string.message_error_connection));
                            Toast.makeText(getContext(), R.string.bad_connection, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        };
        // More data is requested when 9 or fewer items remain below the visible ones.
        scrollListener.setVisibleThreshold(9);
        recyclerView.addOnScrollListener(scrollListener);

        // The grid stays hidden until the shared listener gets the first response and shows it.
        showGridContent(false);
        loadPreviews();
    }

    private Map<String, String> getApiParams(String pSmallType, int limit, int page, int categoryID,
                                             String text) {
        // Builds five entries: action, page, type, limit and category. Being a HashMap, the order
        // they appear in the URL follows hash iteration, not insertion order.
        Map<String, String> params = new HashMap<>(5);

        params.put(ACTION, PREVIEWS);
        params.put(PAGE, String.valueOf(page));

        params.put(TYPE, pSmallType);

        params.put(LIMIT, String.valueOf(limit));

        params.put(CATEGORY, String.valueOf(categoryID));

        return params;
    }

    /**
     * First-page load using the current page, type, limit and category fields.
     */
    private void loadPreviews() {
        String params = paramsToString(getApiParams(smallType.name().toLowerCase(), limit, page,
                categoryid, String.valueOf(query)));

        loadPreviews(String.format("%s?%s", VolleySingleton.WALLPAPERS_API_URL, params));
    }

    /**
     * Prepares the screen for a full reload: empties the adapter, shows the full-screen loader,
     * and scrolls to the top before sending the request with the replacing listener.
     */
    private void loadPreviews(String url) {
        adapter.clearItems();
        showLoader(true);
        progressBarBottom.setVisibility(View.GONE);
        recyclerView.scrollToPosition(0);
        loadPreviews(url, listener);
    }

    /**
     * Sends a GET through the shared Volley queue. The cache entry for this exact URL is expired
     * first so the response comes from the network, and the timeout is raised to 20000 ms with the
     * default retry count and backoff. Offline, it shows the error layout instead and sends
     * nothing.
     */
    private void loadPreviews(String url, Response.Listener<String> listener) {
        if (Const.isNetworkAvailable(requireActivity())) {
            resolution = PrefHelper.getSharedPreferenceInt(requireActivity(), "RESOLUTION", 0);
            // Example: a preference of 2400 appends "&quality=2400"; the default 0 or any other
            // value leaves the URL unchanged. The cache key is taken after this step, so it
            // matches the final URL.
            if (resolution == 2400) url = url + "&quality=2400";
            else if (resolution == 3200) url = url + "&quality=3200";
            StringRequest request = new StringRequest(Request.Method.GET, url, listener, this);
            String url_for_cachekey = request.getCacheKey();
            VolleySingleton.getInstance(
                    getContext()).getCache().invalidate(url_for_cachekey, true);
            request.setRetryPolicy(new DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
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
     * Shared by the initial load, the retry button and swipe refresh; each response replaces the
     * grid contents.
     */
    private Response.Listener<String> listener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            try {
                // Gson returns null for an empty body. processPreviewResponse then shows the error
                // layout, the next call on answer throws, and the catch below ends the loading.
                PreviewsResponse answer = GSON.fromJson(response, PreviewsResponse.class);
                processPreviewResponse(answer);

                // Clearing again here makes a response replace anything added since the request
                // was sent, such as an appended page.
                if (adapter.getItemCount() > 0) adapter.clearItems();

                adapter.setServerPreviewCount(answer.getCount());
                adapter.addItems(answer.getPreviews());

                showLoader(false);
                progressBarBottom.setVisibility(View.GONE);

                showGridContent(true);

                // Ends the swipe spinner if this load came from a pull-to-refresh.
                stopRefreshing();
            } catch (Exception e) {
                Log.i(TAG, "response was: " + response);
                Log.d(TAG, "onResponse: " + e.getMessage());
                onErrorResponse(new ParseError(e));
            }
        }
    };

    private void showLoader(boolean state) {
        showView(mLoaderContainer, state);
    }

    /**
     * GONE rather than INVISIBLE, so a hidden view takes no layout space.
     */
    private void showView(View view, boolean state) {
        if (state) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    private void showErrorLayout(boolean state) {
        showView(mErrorLayout, state);
    }

    private void showGridContent(boolean state) {
        showView(recyclerView, state);
    }

    private void showAllContent(boolean state) {
        showView(swipeRefreshLayout, state);
    }

    /**
     * A null answer switches to the error layout. A non-empty preview array makes the grid and its
     * container visible; an empty array changes nothing here, though the listener shows the grid
     * afterwards anyway. A null preview array throws, and the listener's catch handles it.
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
     * Joins entries as key=value pairs separated by "&", inserting keys and values as given.
     * Example: action=previews and page=1 become "action=previews&page=1", in the map's iteration
     * order.
     */
    private static String paramsToString(Map<String, String> params) {
        Set<Map.Entry<String, String>> entries = params.entrySet();
        String[] keyValuePairs = new String[entries.size()];
        int i = 0;
        for (Map.Entry<String, String> entry : entries) {
            String key = entry.getKey();
            String value = entry.getValue();

            keyValuePairs[i] = String.format("%s=%s", key, value);
            i++;
        }
        return TextUtils.join("&", keyValuePairs);
    }

    @Override
    public void onRefresh() {
        refreshPreviews();
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        try {
            if (swipeRefreshLayout.isRefreshing()) stopRefreshing();

            showErrorLayout(true);
            showAllContent(false);
            showLoader(false);
            progressBarBottom.setVisibility(View.GONE);

            if (volleyError != null) {
                volleyError.printStackTrace();
                // A timeout or lost connection shows the connection message. Any other error with
                // a server response shows the server-down message, but only if the device still
                // has a network.
                if (volleyError.networkResponse != null || volleyError instanceof TimeoutError
                        || volleyError instanceof NoConnectionError) {
                    // Any other error without a networkResponse shows no toast, and tvErrorMsg
                    // keeps the text it already had.
                    if (volleyError instanceof TimeoutError || volleyError
                            instanceof NoConnectionError) {
                        tvErrorMsg.setText(requireContext().getString(R.string.message_error_connection));
                        Toast.makeText(getContext(), R.string.bad_connection, Toast.LENGTH_SHORT).show();
                    } else if (Const.isNetworkAvailable(requireActivity())) {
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
     * Builds and sends a first-page request itself, with the same quality parameter, cache expiry
     * and retry policy as loadPreviews. The page is reset to 1 only when online; offline it shows
     * the error layout and leaves the current items and page unchanged.
     */
    private void refreshPreviews() {
        if (Const.isNetworkAvailable(requireActivity())) {
            page = 1;
            showErrorLayout(false);
            String params = paramsToString(getApiParams(smallType.name().toLowerCase(), limit, page, categoryid, String.valueOf(query)));

            String url = String.format("%s?%s", VolleySingleton.WALLPAPERS_API_URL, params);
            resolution = PrefHelper.getSharedPreferenceInt(getActivity(), "RESOLUTION", 0);
            if (resolution == 2400) url = url + "&quality=2400";
            else if (resolution == 3200) url = url + "&quality=3200";
            adapter.clearItems();
            progressBarBottom.setVisibility(View.GONE);
            showLoader(true);
            recyclerView.scrollToPosition(0);
            StringRequest request = new StringRequest(Request.Method.GET, url, listener, this);
            String url_for_cachekey = request.getCacheKey();
            VolleySingleton.getInstance(getContext()).getCache().invalidate(url_for_cachekey, true);
            request.setRetryPolicy(new DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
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
        if (PictureActivity.gotoPosition > 0 && (PictureActivity.backFrom == 2)) {
            Objects.requireNonNull(recyclerView.getLayoutManager()).scrollToPosition(PictureActivity.gotoPosition);
        }
        if (HomeActivity.refreshResolution) {
            refreshPreviews();
            HomeActivity.refreshResolution = false;
        }
    }
}
