/*
 * Adapter over the stored Favourite rows that reuses HomeGridAdapter's cell and image loading and
 * sizes each cell to the given width and height. On a tap it turns every favourite into a Preview,
 * serialises them to JSON and starts PictureActivity at the tapped position. It also records that
 * position in FavouriteFragment.gotoPosition.
 */
package com.fenrotix.carwallpapers.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrotix.carwallpapers.R;
import com.fenrotix.carwallpapers.activities.PictureActivity;
import com.fenrotix.carwallpapers.database.Favourite;
import com.fenrotix.carwallpapers.fragments.FavouriteFragment;
import com.fenrotix.carwallpapers.model.entities.Preview;
import com.google.gson.Gson;

import java.util.List;

/**
 * Grid of favourites; a tap opens the viewer on all favourites at that position.
 */
public class FavouriteAdapter extends RecyclerView.Adapter<HomeGridAdapter.ViewHolder> {
    private static final Gson GSON = new Gson();

    private final Context context;
    private final List<Favourite> favourites;
    private final int width;
    private final int height;

    public FavouriteAdapter(Context context, List<Favourite> favourites, int width, int height) {
        this.context = context;
        this.favourites = favourites;
        this.width = width;
        this.height = height;
    }

    @NonNull
    @Override
    public HomeGridAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_preview, parent, false);
        // Overrides the layout's size so every cell gets the size the caller computed.
        view.getLayoutParams().width = width;
        view.getLayoutParams().height = height;
        return new HomeGridAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull HomeGridAdapter.ViewHolder holder, int position) {
        Favourite favourite = favourites.get(position);
        HomeGridAdapter.loadImage(context, holder.image, favourite.getUrl());
        holder.itemView.setOnClickListener(v -> {
            // The array is built at click time from the current list, so the viewer gets the
            // favourites as they are now.
            Preview[] previews = new Preview[favourites.size()];
            for (int i = 0; i < previews.length; i++) {
                Favourite item = favourites.get(i);
                previews[i] = new Preview((int) item.getId(), item.getUrl(), item.getTags());
            }
            // getAdapterPosition gives the holder's current position rather than the one it was
            // bound at, and returns -1 once the holder has been removed.
            FavouriteFragment.gotoPosition = holder.getAdapterPosition();
            PictureActivity.start(context, favourite.getUrl(), GSON.toJson(previews), holder.getAdapterPosition());
        });
    }

    @Override
    public int getItemCount() {
        return favourites.size();
    }
}
