/*
 * Lists saved favourites from the local Room database in a grid, sizing each preview to fit the
 * screen width. onCreateView sets the action bar title, computes preview sizes and builds the
 * list. onResume rebuilds the list so that changes made elsewhere show when the screen returns.
 * Each rebuild reads the database on the calling thread, and the static gotoPosition sets where
 * the grid scrolls.
 */
package com.fenrotix.carwallpapers.fragments;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrotix.carwallpapers.R;
import com.fenrotix.carwallpapers.activities.HomeActivity;
import com.fenrotix.carwallpapers.adapter.FavouriteAdapter;
import com.fenrotix.carwallpapers.database.AppDatabase;
import com.fenrotix.carwallpapers.database.Favourite;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class FavouriteFragment extends Fragment {
    /**
     * Static, so it is shared across instances and any code can set the position the grid scrolls
     * to on the next rebuild; nothing here resets it.
     */
    public static int gotoPosition = 0;

    List<Favourite> favouriteList;
    boolean isApologyDialogShown;
    SharedPreferences sharedPreferences;

    private RecyclerView recyclerView;
    private TextView messageView;
    private ImageView ivFav;
    private int previewWidth;
    private int previewHeight;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favourite, container, false);
        // Requires the host to be HomeActivity with an action bar: the cast fails otherwise, and a
        // null bar throws.
        Objects.requireNonNull(((HomeActivity) requireActivity()).getSupportActionBar()).setTitle(getString(R.string.favorites));
        recyclerView = view.findViewById(R.id.recycler_view);
        messageView = view.findViewById(R.id.message);
        ivFav = view.findViewById(R.id.ivFav);
        initPreviewSizes(getResources().getConfiguration().orientation);
        setUpRecyclerView();
        return view;
    }

    private void setUpRecyclerView() {
        AppDatabase appDatabase = AppDatabase.getInstance(getContext());
        favouriteList = new ArrayList<>();
        // Read synchronously, latest time first per the DAO's ordering; a fresh list on each call
        // means rows deleted elsewhere drop out.
        favouriteList.addAll(appDatabase.favouriteDao().getFavouriteList());

        // Preview sizes must already be set, which onCreateView ensures by calling
        // initPreviewSizes first.
        FavouriteAdapter adapter = new FavouriteAdapter(getContext(), favouriteList, previewWidth, previewHeight);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), getResources().getInteger(R.integer.columns_favorites)));
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        Objects.requireNonNull(recyclerView.getLayoutManager()).scrollToPosition(gotoPosition);
        // The empty message and icon show only while the list is empty.
        if (favouriteList.size() == 0) {
            messageView.setText(R.string.message_favourites_empty);
            ivFav.setVisibility(View.VISIBLE);
        } else {
            messageView.setText(null);
            ivFav.setVisibility(View.GONE);
        }
    }

    private void initPreviewSizes(int orientation) {
        Resources resources = getResources();
        int columnsCount = resources.getInteger(R.integer.columns_favorites);
        int sidePaddings = resources.getDimensionPixelSize(R.dimen.side_padding) * 2;
        int halfSidePadding = resources.getDimensionPixelSize(R.dimen.half_side_padding);
        int sumHalfPaddings = columnsCount * halfSidePadding;
        // Width left after two outer side paddings and one half padding per column, split evenly;
        // with 1080 px, 2 columns, side 16 and half 8, this is (1080 - 32 - 16) / 2 = 516.
        int previewWidth = (resources.getDisplayMetrics().widthPixels - sidePaddings - sumHalfPaddings) / columnsCount;
        int previewHeight;
        // Landscape gives 16:9 wide previews and portrait gives 9:16 tall ones; 516 wide in
        // portrait becomes 516 * 16 / 9 = 917 after integer division.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            previewHeight = previewWidth * 9 / 16;
        else
            previewHeight = previewWidth * 16 / 9;
        // A half padding is added on each side, so the example's 516 by 917 becomes 532 by 933.
        int sumPaddings = halfSidePadding * 2;
        this.previewWidth = previewWidth + sumPaddings;
        this.previewHeight = previewHeight + sumPaddings;
    }

    @Override
    public void onResume() {
        super.onResume();
        setUpRecyclerView();
    }
}
