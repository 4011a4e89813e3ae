/*
 * RecyclerView adapter over a list of Category objects. Each cell shows the name and, through
 * HomeGridAdapter.loadImage, the category picture. A tap starts CategoryWallpapersActivity with
 * the category's id under categoryid and its name under category.
 */
package com.fenrotix.carwallpapers.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.fenrotix.carwallpapers.R;
import com.fenrotix.carwallpapers.activities.CategoryWallpapersActivity;
import com.fenrotix.carwallpapers.model.Category;

import java.util.List;

/**
 * Grid of categories; a tap opens that category's wallpapers.
 */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {
    private final Context context;
    /**
     * The caller's list is stored by reference, and binding and getItemCount read it directly. A
     * change to that list needs a notify call on this adapter.
     */
    private final List<Category> categories;

    public CategoryAdapter(Context context, List<Category> categories) {
        this.context = context;
        this.categories = categories;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_category, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Category category = categories.get(position);
        holder.name.setText(category.getName());
        // loadImage clears the view and tags it with this url, so a recycled cell does not keep
        // the previous category's picture.
        HomeGridAdapter.loadImage(context, holder.image, category.getUrl());
        // The listener captures this position's Category, so it is replaced on every bind of a
        // recycled holder.
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(context, CategoryWallpapersActivity.class);
            intent.putExtra("categoryid", category.getId());
            intent.putExtra("category", category.getName());
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            name = itemView.findViewById(R.id.name);
        }
    }
}
