/*
 * Shows a grid of categories that are fetched over HTTP as a JSON array and parsed into Category
 * objects for a CategoryAdapter. onCreateView sets up the grid and then either starts the request
 * or shows the error panel. The retry button makes that same choice again. getCategories appends
 * parsed items to the list the adapter holds and refreshes it, and its error path picks a message
 * from the Volley error type. showErrorLayout swaps the error panel with the grid and showLoading
 * toggles the spinner, so each outcome calls both.
 */
package com.fenrotix.carwallpapers.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.StringRequest;
import com.fenrotix.carwallpapers.Const;
import com.fenrotix.carwallpapers.R;
import com.fenrotix.carwallpapers.adapter.CategoryAdapter;
import com.fenrotix.carwallpapers.model.Category;
import com.fenrotix.carwallpapers.model.VolleySingleton;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CategoryFragment extends Fragment{
    RecyclerView recyclerView;
    private CategoryAdapter adapter;
    /**
     * The same list instance is handed to the adapter, so appending to it and then notifying the
     * adapter is how fetched data appears.
     */
    List<Category> categoryList;
   private LinearLayout mLoaderContainer;
   TextView tvErrorMsg;
   Button errorButtonRetry;
    private RelativeLayout layoutErrorConnection;

    public CategoryFragment() {
        // Required empty public constructor
    }


    public static CategoryFragment newInstance() {
        return new CategoryFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_category, container, false);
        mLoaderContainer = view.findViewById(R.id.loader_container);
        tvErrorMsg = view.findViewById(R.id.error_message);
        errorButtonRetry = view.findViewById(R.id.error_button_retry);
        layoutErrorConnection = view.findViewById(R.id.layout_error_connection);
        // A new empty list and adapter are made each time the view is created, so a recreated view
        // starts with an empty grid until the request completes.
        categoryList = new ArrayList<>();
        adapter= new CategoryAdapter(getContext(), categoryList);
        recyclerView = view.findViewById(R.id.recyclerView);
        // The column count comes from a resource, so it can differ by configuration; with 3
        // columns, an item of non-zero view type spans 3 and the others span 1.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), getResources().getInteger(R.integer.columns_categories));
        // Prefetch of 12 items only takes effect when this grid is nested inside another scrolling
        // list.
        layoutManager.setInitialPrefetchItemCount(12);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // items of a non-zero view type take the whole row
                return (adapter != null && adapter.getItemViewType(position) != 0) ? getResources().getInteger(R.integer.columns_categories) : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // A request is sent only when the network check passes; requireActivity throws if the
        // fragment is no longer attached.
        if (Const.isNetworkAvailable(requireActivity())) {
            showErrorLayout(false);
            showLoading(true);
            getCategories();
        } else {
            showErrorLayout(true);
            showLoading(false);
            if (Const.isNetworkAvailable(getActivity())) {
                tvErrorMsg.setText(getString(R.string.server_down));
                Toast.makeText(getContext(), R.string.server_downT, Toast.LENGTH_SHORT).show();
            } else {
                tvErrorMsg.setText(getString(R.string.message_error_connection));
                Toast.makeText(getContext(), R.string.bad_connection, Toast.LENGTH_SHORT).show();
            }
        }

        // Retry repeats the start-up decision, so a failed load can be fetched again without
        // recreating the view.
        errorButtonRetry.setOnClickListener(v -> {
            if (Const.isNetworkAvailable(requireActivity())) {
                showErrorLayout(false);
                showLoading(true);
                getCategories();
            } else {
                showErrorLayout(true);
                showLoading(false);
                if (Const.isNetworkAvailable(getActivity())) {
                    tvErrorMsg.setText(getString(R.string.server_down));
                    Toast.makeText(getContext(), R.string.server_downT, Toast.LENGTH_SHORT).show();
                } else {
                    tvErrorMsg.setText(getString(R.string.message_error_connection));
                    Toast.makeText(getContext(), R.string.bad_connection, Toast.LENGTH_SHORT).show();
                }
            }
        });
        return view;
    }

    private void getCategories() {
        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                VolleySingleton.CATEGORIES_API_URL, response -> {
            // A Gson instance is built per response and maps each JSON object onto Category's
            // fields.
            Gson gson = new GsonBuilder().create();
            try {
                if (response != null) {
                    // The body must be a JSON array; each element is turned back into text for
                    // Gson, and a malformed body throws JSONException into the catch below,
                    // leaving items parsed before the failure in the list.
                    JSONArray array = new JSONArray(response);
                    for (int i = 0; i < array.length(); i++) {
                        Category category = gson.fromJson(String.valueOf(array.getJSONObject(i)), Category.class);
                        categoryList.add(category);
                    }
                    // One refresh after the loop redraws the whole grid at once, rather than one
                    // refresh per item.
                    adapter.notifyDataSetChanged();
                }
                // A null response still hides the error panel and spinner, leaving the grid
                // showing whatever the list already holds.
                showErrorLayout(false);
                showLoading(false);
            } catch (JSONException e) {
                e.printStackTrace();
                showErrorLayout(true);
                showLoading(false);
                tvErrorMsg.setText(R.string.server_down);
            }
        }, error -> {
            // Every network error first hides the spinner and shows the error panel; only the text
            // that follows depends on the error.
            showErrorLayout(true);
            showLoading(false);
            if (error != null) {
                try {
                    error.printStackTrace();
                    // The message and toast change for a timeout, a lost connection or an error
                    // that carries a network response. Otherwise the panel keeps the text it
                    // already had.
                    if (error.networkResponse != null || error instanceof TimeoutError || error instanceof NoConnectionError) {
                        // Timeout and no-connection count as connection problems; for example, a
                        // request that times out shows the connection message and the
                        // bad-connection toast.
                        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                            tvErrorMsg.setText(requireContext().getString(R.string.message_error_connection));
                            Toast.makeText(getContext(), R.string.bad_connection, Toast.LENGTH_SHORT).show();
                        } else {
                            // Other errors carrying a server response count as server-down only
                            // while the device reports a network; otherwise the text stays
                            // unchanged.
                            if (Const.isNetworkAvailable(requireActivity())) {
                                tvErrorMsg.setText(requireContext().getString(R.string.server_down));
                                Toast.makeText(getContext(), R.string.server_downT, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                } catch (NullPointerException | IllegalStateException npe) {
                    npe.printStackTrace();
                }
            }
        });
        // The app's one request queue. requireContext throws if the fragment has been detached by
        // then.
        VolleySingleton.getInstance(requireContext()).addToRequestQueue(stringRequest);
    }

    /**
     * The error panel and the grid are never visible at the same time.
     */
    void showErrorLayout(boolean show) {
        if (show) {
            layoutErrorConnection.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            layoutErrorConnection.setVisibility(View.GONE);
        }
    }

    /**
     * Toggles only the spinner and leaves the grid and error panel as they are.
     */
    void showLoading(boolean show) {
        if (show) {
            mLoaderContainer.setVisibility(View.VISIBLE);
        } else {
            mLoaderContainer.setVisibility(View.GONE);
        }
    }
}
