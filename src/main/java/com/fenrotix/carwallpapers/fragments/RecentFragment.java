/*
 * Shows a scrolling grid of wallpaper previews loaded page by page from a web API through Volley,
 * with Gson parsing each JSON reply into a PreviewsResponse. onCreateView sets the
 * orientation-based preview type and cell sizes, builds the pull-to-refresh layout, then builds
 * the grid, whose setup fires the first page request. First-page loads and refreshes share the
 * `listener` field, which replaces the adapter contents, while scroll-driven loads use an inline
 * listener that adds to them without clearing. Every failure path ends by hiding the swipe layout
 * and showing the error layout with a message that depends on network availability. onResume reads
 * static flags on PictureActivity and HomeActivity to restore the scroll position or to reload
 * after the resolution setting changes.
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

public class RecentFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, Response.ErrorListener {

    private static final String TAG = "RecentFragment";
    private static final String TYPE = "type";
    private static final String LIMIT = "limit";
    private static final String PAGE = "page";
    private static final String CATEGORY = "category";
    private static final String OPENED = "opened";
    private static final String TEXT = "text";
    private static final String PREVIEWS = "previews";
    private static final String ACTION = "action";
    /**
     * One Gson instance is shared by every fragment instance and both response listeners.
     */
    private static final Gson GSON = new Gson();

    private LinearLayout mLoaderContainer;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RelativeLayout mErrorLayout;
    private RecyclerView recyclerView;
    private EndlessRecyclerViewScrollListener scrollListener;
    private HomeGridAdapter adapter;
    private ProgressBar progressBarBottom;
    private int orientation;
    private CharSequence query;
    private boolean opened;
    private TextView tvErrorMsg;

    private int page;
    private int resolution;
    private int previewWidth;
    private int previewHeight;
    private PREVIEW_TYPE smallType;
    AppCompatTextView tvRandomText;
    /**
     * Sent as the category parameter on every request, so this screen always asks for the same
     * category.
     */
    int categoryid = 10;

    /**
     * Page size sent as the limit parameter, and also the minimum item count before scroll loading
     * may start.
     */
    private int limit = 24;


    public static RecentFragment newInstance() {
        return new RecentFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_thumbnails, container, false);

        // On first creation an empty bundle is used, so createFields falls back to page 1, a null
        // text value and opened false.
        Bundle args = savedInstanceState == null ? new Bundle() : savedInstanceState;
        createFields(args);

        mErrorLayout = view.findViewById(R.id.layout_error_connection);
        Button mButtonRetry = view.findViewById(R.id.error_button_retry);
        tvErrorMsg = view.findViewById(R.id.error_message);
        // The error text is set now so the error layout already holds a fitting message if it is
        // shown before any request completes.
        if (Const.isNetworkAvailable(requireActivity())) {
            tvErrorMsg.setText(getString(R.string.server_down));
        } else {
            tvErrorMsg.setText(getString(R.string.message_error_connection));
        }

        showErrorLayout(false);

        // Retry goes through refreshPreviews, which resets the page to 1 and rebuilds the request
        // from scratch.
        mButtonRetry.setOnClickListener(v -> refreshPreviews());

        initSwipeRefreshLayout(view);
        initGrid(view);

        return view;
    }

    private void createFields(final Bundle args) {
        orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // The enum name, lowercased, becomes the type parameter of each request, e.g. ICO_V is
            // sent as "ico_v".
            smallType = PREVIEW_TYPE.ICO_H;
        } else {
            smallType = PREVIEW_TYPE.ICO_V;
        }
        page = args.getInt(PAGE, 1);
        query = args.getCharSequence(TEXT, null);
        opened = args.getBoolean(OPENED, false);

        // Must run before initGrid, because the adapter is created with previewWidth and
        // previewHeight.
        initPreviewSizes(orientation);
    }

    private void initPreviewSizes(int currentOrientation) {

        Resources resources = getResources();
        int columnCount = resources.getInteger(R.integer.columns_count);
        int sidePadding = resources.getDimensionPixelSize(R.dimen.side_padding) * 2;
        int halfSidePadding = resources.getDimensionPixelSize(R.dimen.half_side_padding);
        int viewPagerSidePadding = halfSidePadding * (columnCount) + sidePadding;

        // Integer division truncates. With 3 columns, side_padding 8 px and half_side_padding 4 px
        // on a 1080 px screen: padding is 4*3+16=28, and width is (1080-28)/3=350.
        int width = (resources.getDisplayMetrics().widthPixels - viewPagerSidePadding) / columnCount;
        int height;
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            height = width * 9 / 16;
        } else {
            // Portrait cells are 16:9 tall, so 350 becomes 350*16/9=622. With 4 px added on each
            // side, the preview is 358 by 630.
            height = width * 16 / 9;
        }
        previewWidth = width + halfSidePadding * 2;
        previewHeight = height + halfSidePadding * 2;
    }

    private void initSwipeRefreshLayout(View view) {
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);

        // Makes the swipe layout visible again, since error paths hide it through
        // showAllContent(false).
        showAllContent(true);

        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.menu_background),
                getResources().getColor(R.color.gradient_center));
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

        // The adapter is sized from the precomputed preview dimensions. Its click callback opens
        // PictureActivity with the clicked position and the previews JSON.
        adapter = new HomeGridAdapter(requireActivity(),
                previewWidth,
                previewHeight,
                (position, url, previewsJson) -> {
                    scrollListener.setLoading(false);
                    // Marks this screen as the origin, so onResume scrolls back to
                    // PictureActivity.gotoPosition on return.
                    PictureActivity.backFrom = 1;
                    PictureActivity.start(getContext(), url, previewsJson, position);
                });


        recyclerView.setAdapter(adapter);

        final GridLayoutManager mLayoutManager = new GridLayoutManager(getContext(), getResources().getInteger(R.integer.columns_count));

        mLayoutManager.setInitialPrefetchItemCount(12);

        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Items of view type 0 take one cell. Any other view type spans the full row.
                if (adapter != null && adapter.getItemViewType(position) != 0) {
                    return getResources().getInteger(R.integer.columns_count);
                }
                return 1;
            }
        });
        recyclerView.setLayoutManager(mLayoutManager);
        (scrollListener = new EndlessRecyclerViewScrollListener(mLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // Loads more only once a full page is shown and the server reported more items
                // than are held. With limit 24 and a server count of 100, 48 items trigger a
                // request and 100 items do not.
                if (totalItemsCount >= limit && totalItemsCount < adapter.getServerPreviewCount()) {
                    progressBarBottom.setVisibility(View.VISIBLE);
                    showLoader(false);
                    // The request asks for the listener's page plus one, e.g. page 2 when the
                    // listener reports 1.
                    Map<String, String> apiParams = getApiParams(
                            smallType.name().toLowerCase(),
                            limit,
                            page + 1,
                            categoryid,
                            String.valueOf(query));

                    if (Const.isNetworkAvailable(requireActivity())) {
                        // Unlike the shared listener, this one does not clear the adapter, so the
                        // items already shown stay.
                        loadPreviews(String.format("%s?%s", VolleySingleton.WALLPAPERS_API_URL, paramsToString(apiParams)), response -> {

                            showLoader(false);
                            progressBarBottom.setVisibility(View.GONE);
                            try {
                                final PreviewsResponse answer = GSON.fromJson(response, PreviewsResponse.class);
                                adapter.setServerPreviewCount(answer.getCount());
                                adapter.addItems(answer.getPreviews());
                            } catch (JsonSyntaxException | NullPointerException e) {
                                Log.d(TAG, "onResponse: " + e.getMessage());
                                // A malformed reply is routed through onErrorResponse, which hides
                                // the swipe layout and shows the error layout.
                                onErrorResponse(new ParseError(e));
                            }
                        });
                    }
                    else {


                            // Without a network the grid gives way to the error layout. The check
                            // below runs again, so its message matches availability at that
                            // moment.
                            showErrorLayout(true);
                            showAllContent(false);
                            showLoader(false);
                        progressBarBottom.setVisibility(View.GONE);
                        if (Const.isNetworkAvailable(getActivity())) {

                                tvErrorMsg.setText(getString(R.string.server_down));
                            Toast.makeText(getContext(), R.string.server_downT, Toast.LENGTH_SHORT).show();
                            }
                        else {

                                tvErrorMsg.setText(getString(R.string.message_error_connection));
                            Toast.makeText(getContext(), R.string.bad_connection, Toast.LENGTH_SHORT).show();
                            }

                    }
                }
            }
        }).setVisibleThreshold(9);
        recyclerView.addOnScrollListener(scrollListener);
        // The grid stays hidden until the shared listener calls showGridContent(true) after the
        // first reply.
        showGridContent(false);
        loadPreviews();
    }

    private Map<String, String> getApiParams(String type, int limit, int page, int category,
                                             String query) {
        // The map holds five entries: action, page, type, limit and category. Because it is a
        // HashMap, the order of parameters in the URL is not fixed.
        final Map<String, String> params = new HashMap<>(5);
        params.put(ACTION, PREVIEWS);
        params.put(PAGE, String.valueOf(page));
        params.put(TYPE, type);
        params.put(LIMIT, String.valueOf(limit));
        params.put(CATEGORY, String.valueOf(category));

        return params;
    }

    /**
     * Builds the first-page URL from the current page field, which is 1 unless the saved bundle
     * held another value.
     */
    private void loadPreviews() {
        String params = paramsToString(getApiParams(
                smallType.name().toLowerCase(),
                limit,
                page,
                categoryid,
                String.valueOf(query)));

        loadPreviews(String.format("%s?%s", VolleySingleton.WALLPAPERS_API_URL, params));
    }

    /**
     * Clears the grid, shows the full-screen loader and scrolls to the top before sending, so the
     * reply fills an empty grid.
     */
    private void loadPreviews(String url) {
        adapter.clearItems();
        showLoader(true);
        progressBarBottom.setVisibility(View.GONE);
        recyclerView.scrollToPosition(0);
        loadPreviews(url, listener);
    }

    private void loadPreviews(String url, Response.Listener<String> listener) {
        if (Const.isNetworkAvailable(requireActivity())) {
            // Only the values 2400 and 3200 add a quality parameter, e.g.
            // "...&category=10&quality=3200". The default 0 and any other value leave the URL
            // unchanged.
            resolution = PrefHelper.getSharedPreferenceInt(requireContext(), "RESOLUTION", 0);
            if (resolution == 2400) {
                url = url + "&quality=2400";
            } else if (resolution == 3200) {
                url = url + "&quality=3200";
            }
            StringRequest stringRequest = new StringRequest(Request.Method.GET, url, listener, this);

            String cacheKey = stringRequest.getCacheKey();
            // Fully expires any cached reply for this URL, so Volley fetches from the network
            // instead of serving a cached body.
            VolleySingleton.getInstance(getContext()).getCache().invalidate(cacheKey, true);
            // Sets a 20000 ms timeout and one retry. With a backoff multiplier of 1.0, Volley
            // raises the timeout on the retry to 20000+20000*1.0=40000 ms.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0F));
            VolleySingleton.getInstance(getContext()).addToRequestQueue(stringRequest);
        } else {
            progressBarBottom.setVisibility(View.GONE);
            showLoader(false);
            showErrorLayout(true);
            showAllContent(false);
            if (Const.isNetworkAvailable(getActivity())) {

                    tvErrorMsg.setText(getString(R.string.server_down));
                Toast.makeText(getContext(), R.string.server_downT, Toast.LENGTH_SHORT).show();
                }
            else {

                    tvErrorMsg.setText(getString(R.string.message_error_connection));
                Toast.makeText(getContext(), R.string.bad_connection, Toast.LENGTH_SHORT).show();
                }
        }

    }

    /**
     * Shared by first-page loads and refreshes. It replaces all adapter items with the reply, then
     * reveals the grid and stops the refresh spinner.
     */
    private final Response.Listener<String> listener = new Response.Listener<String>() {

        @Override
        public void onResponse(String response) {

            try {
                final PreviewsResponse answer = GSON.fromJson(response, PreviewsResponse.class);
                // If Gson returned null, this shows the error layout. The next call to
                // answer.getCount() then throws, and the catch routes that to onErrorResponse.
                processPreviewResponse(answer);
                if (adapter.getItemCount() > 0) {
                    // Clears again even though the caller already cleared, so anything added
                    // between the request and this reply is dropped.
                    adapter.clearItems();
                }
                adapter.setServerPreviewCount(answer.getCount());

                adapter.addItems(answer.getPreviews());
                showLoader(false);
                progressBarBottom.setVisibility(View.GONE);
                showGridContent(true);
                stopRefreshing();
                Log.e("ResponseSize", "" + answer.getPreviews().length);
            } catch (Exception ex) {
                Log.i(TAG, "response was: " + response);
                Log.d(TAG, "onResponse: " + ex.getMessage());
                onErrorResponse(new ParseError(ex));
            }
        }
    };

    private void showLoader(boolean show) {
        showView(mLoaderContainer, show);
    }

    /**
     * GONE rather than INVISIBLE, so a hidden view also gives up its layout space.
     */
    private void showView(View view, boolean show) {
        if (show) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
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
     * Processes response obtained from the server. If there is no response
     * it shows the error layout with a message, otherwise it shows the grid
     * when the response contains wallpapers.
     *
     * @param answer server response
     */
    private void processPreviewResponse(PreviewsResponse answer) {
        // Gson yields null for an empty body, so that case lands here.
        if (answer == null) {
            hideGrid();
            showErrorLayout(true);
            showAllContent(false);
            if (Const.isNetworkAvailable(requireActivity())) {

                    tvErrorMsg.setText(getString(R.string.server_down));

                Toast.makeText(getContext(), R.string.server_downT, Toast.LENGTH_SHORT).show();
                }
            else {

                    tvErrorMsg.setText(getString(R.string.message_error_connection));

                Toast.makeText(getContext(), R.string.bad_connection, Toast.LENGTH_SHORT).show();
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
     * Joins entries as key=value pairs with "&". For example, action and page become
     * "action=previews&page=1". Values are inserted without URL encoding.
     */
    private static String paramsToString(Map<String, String> params) {
        Set<Map.Entry<String, String>> entries = params.entrySet();
        String[] keyValuesArray = new String[entries.size()];
        int i = 0;
        for (Map.Entry<String, String> entry : entries) {
            keyValuesArray[i++] = String.format("%s=%s", entry.getKey(), entry.getValue());
        }
        return TextUtils.join("&", keyValuesArray);
    }



    @Override
    public void onRefresh() {
        refreshPreviews();
    }

    @Override
    public void onErrorResponse(VolleyError error) {

        try {
            // Stops a pull-to-refresh spinner that would otherwise keep turning after the failure.
            if (swipeRefreshLayout.isRefreshing()) {
                stopRefreshing();
            }
            showErrorLayout(true);
            showAllContent(false);
            // Hides both loaders, so no progress indicator is left over the error layout.
            showLoader(false);
            progressBarBottom.setVisibility(View.GONE);
            if (error != null) {
                error.printStackTrace();
                // The message and toast change for a timeout, a lost connection or an error that
                // carries a network response. Otherwise the earlier message text stays.
                if (error.networkResponse != null || error instanceof TimeoutError || error instanceof NoConnectionError) {
                    if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                        tvErrorMsg.setText(requireContext().getString(R.string.message_error_connection));

                            Toast.makeText(getContext(), R.string.bad_connection, Toast.LENGTH_SHORT).show();
                        }

                    else if (Const.isNetworkAvailable(requireActivity())) {
                            tvErrorMsg.setText(requireContext().getString(R.string.server_down));
                        Toast.makeText(getContext(), R.string.server_downT, Toast.LENGTH_SHORT).show();
                        }
                }
            }
        } catch (NullPointerException | IllegalStateException err) {
            err.printStackTrace();
        }
    }

    /**
     * Follows the same request path as loadPreviews, but first resets the page to 1 and hides the
     * error layout. The swipe layout is shown again only when processPreviewResponse receives a
     * non-empty page.
     */
    private void refreshPreviews() {
        if (Const.isNetworkAvailable(requireActivity())) {
            page = 1;
            showErrorLayout(false);

            String params = paramsToString(getApiParams(
                    smallType.name().toLowerCase(),
                    limit,
                    page,
                    categoryid,
                    String.valueOf(query)));

            String url = String.format("%s?%s", VolleySingleton.WALLPAPERS_API_URL, params);
            // Reads the same RESOLUTION preference as loadPreviews, so a setting changed in the
            // meantime applies to the refreshed URL.
            resolution = PrefHelper.getSharedPreferenceInt(requireActivity(), "RESOLUTION", 0);

            if (resolution == 2400) {
                url = url + "&quality=2400";
            } else if (resolution == 3200) {
                url = url + "&quality=3200";
            }

            adapter.clearItems();
            progressBarBottom.setVisibility(View.GONE);
            showLoader(true);
            // Returns to the top so the new first page is shown from its start.
            recyclerView.scrollToPosition(0);

            StringRequest stringRequest = new StringRequest(Request.Method.GET, url, listener, this);

            String cacheKey = stringRequest.getCacheKey();
            // Like the first load, this forces a network fetch by fully expiring the cached entry
            // for the URL.
            VolleySingleton.getInstance(getContext()).getCache().invalidate(cacheKey, true);
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0F));
            VolleySingleton.getInstance(getContext()).addToRequestQueue(stringRequest);
        } else {
            progressBarBottom.setVisibility(View.GONE);
            showLoader(false);
            showErrorLayout(true);
            showAllContent(false);
            if (Const.isNetworkAvailable(getActivity())) {
                    tvErrorMsg.setText(getString(R.string.server_down));
                Toast.makeText(getContext(), R.string.server_downT, Toast.LENGTH_SHORT).show();
                }
            else {
                    tvErrorMsg.setText(getString(R.string.message_error_connection));
                Toast.makeText(getContext(), R.string.bad_connection, Toast.LENGTH_SHORT).show();
                }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the position only when PictureActivity recorded a position above 0 and the grid
        // click marked this screen as the origin.
        if (PictureActivity.gotoPosition > 0)
            if (PictureActivity.backFrom == 1) {
                Objects.requireNonNull(recyclerView.getLayoutManager()).scrollToPosition(PictureActivity.gotoPosition);
            }
        if(HomeActivity.refreshResolution){
            refreshPreviews();
            // Cleared after the reload starts, so later resumes do not fetch again until the flag
            // is set once more.
            HomeActivity.refreshResolution = false;
        }
    }
}
