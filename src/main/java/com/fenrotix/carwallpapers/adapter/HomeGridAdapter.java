/*
 * Adapter for the wallpaper grids. addItems appends a page of previews and notifies only the
 * inserted range, and clearItems empties the list for a reload. serverPreviewCount holds a number
 * the caller sets and reads. Each cell is sized to the given width and height, and its image comes
 * from loadImage, which FavouriteAdapter and CategoryAdapter also use. Taps reach the
 * ItemClickListener with the current position, the url and the whole list as JSON.
 */
package com.fenrotix.carwallpapers.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.ImageRequest;
import com.fenrotix.carwallpapers.R;
import com.fenrotix.carwallpapers.model.ItemClickListener;
import com.fenrotix.carwallpapers.model.VolleySingleton;
import com.fenrotix.carwallpapers.model.entities.Preview;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Grid of wallpaper previews, each cell width x height. A click gives the position, the preview's
 * url and all previews shown as JSON.
 */
public class HomeGridAdapter extends RecyclerView.Adapter<HomeGridAdapter.ViewHolder> {
    private static final Gson GSON = new Gson();

    private final Activity activity;
    private final int width;
    private final int height;
    private final ItemClickListener listener;
    private final List<Preview> previews = new ArrayList<>();
    /**
     * This count is kept apart from previews.size(); the adapter only stores it and never compares
     * it with the list.
     */
    private int serverPreviewCount;

    public HomeGridAdapter(Activity activity, int width, int height, ItemClickListener listener) {
        this.activity = activity;
        this.width = width;
        this.height = height;
        this.listener = listener;
    }

    public void addItems(Preview[] items) {
        int start = previews.size();
        previews.addAll(Arrays.asList(items));
        // Notifying only the new range keeps existing cells bound. With 24 items plus 24 new ones,
        // the call is notifyItemRangeInserted(24, 24).
        notifyItemRangeInserted(start, items.length);
    }

    public void clearItems() {
        previews.clear();
        // A list shrunk to zero is what makes EndlessRecyclerViewScrollListener reset its page
        // count.
        notifyDataSetChanged();
    }

    public int getServerPreviewCount() {
        return serverPreviewCount;
    }

    public void setServerPreviewCount(int serverPreviewCount) {
        this.serverPreviewCount = serverPreviewCount;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.item_preview, parent, false);
        view.getLayoutParams().width = width;
        view.getLayoutParams().height = height;
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Preview preview = previews.get(position);
        loadImage(activity, holder.image, preview.getUrl());
        holder.itemView.setOnClickListener(v ->
                listener.onItemClick(holder.getAdapterPosition(), preview.getUrl(), GSON.toJson(previews)));
    }

    @Override
    public int getItemCount() {
        return previews.size();
    }

    /**
     * Loads url into the view through the app's request queue. The view's tag keeps a recycled
     * cell from showing a picture that was asked for an earlier item.
     */
    static void loadImage(Context context, ImageView view, String url) {
        view.setImageDrawable(null);
        view.setTag(url);
        VolleySingleton.getInstance(context).addToRequestQueue(new ImageRequest(url, bitmap -> {
            if (url.equals(view.getTag())) {
                view.setImageBitmap(bitmap);
            }
        }, 0, 0, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.RGB_565, null));
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;

        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
        }
    }
}
