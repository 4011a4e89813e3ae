/*
 * PagerAdapter for the picture viewer. addItems appends previews. instantiateItem inflates a page,
 * requests its picture from the server's pages path and attaches the page to the container, and
 * destroyItem removes it. The page view itself is the key object, which isViewFromObject compares
 * by identity. Clicks reach the one OnItemClickListener with no position, so the caller finds the
 * current page itself.
 */
package com.fenrotix.carwallpapers.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.android.volley.toolbox.ImageRequest;
import com.fenrotix.carwallpapers.R;
import com.fenrotix.carwallpapers.model.VolleySingleton;
import com.fenrotix.carwallpapers.model.entities.Preview;
import com.fenrotix.carwallpapers.model.enums.PREVIEW_TYPE;
import com.fenrotix.carwallpapers.util.OnItemClickListener;
import com.fenrotix.carwallpapers.util.StorageHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The viewer's pages: each shows the full picture (PIC_V) of a preview. A loaded picture is kept
 * in the share cache under the last segment of the preview's url. Taps report "click", long
 * presses "long".
 */
public class DetailPagerAdapter extends PagerAdapter {
    private final Context context;
    private final int layout;
    private final OnItemClickListener listener;
    private final List<Preview> previews = new ArrayList<>();

    public DetailPagerAdapter(Context context, int layout, OnItemClickListener listener) {
        this.context = context;
        this.layout = layout;
        this.listener = listener;
    }

    public void addItems(Preview[] items) {
        previews.addAll(Arrays.asList(items));
        // PagerAdapter requires this call after the list changes, or ViewPager throws on the count
        // mismatch.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return previews.get(position);
    }

    @Override
    public int getCount() {
        return previews.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = LayoutInflater.from(context).inflate(layout, container, false);
        ImageView image = view.findViewById(R.id.image);
        String url = previews.get(position).getUrl();
        // The id is the last path segment: a url ending in /abc/123.jpg gives 123.jpg. A url
        // without '/' gives the whole url, since lastIndexOf returns -1.
        String id = url.substring(url.lastIndexOf('/') + 1);
        // Built as PAGES_URL/pic_v/id, using the enum name in lower case.
        String pictureUrl = String.format("%s/%s/%s", VolleySingleton.PAGES_URL, PREVIEW_TYPE.PIC_V.name().toLowerCase(), id);
        VolleySingleton.getInstance(context).addToRequestQueue(new ImageRequest(pictureUrl, bitmap -> {
            image.setImageBitmap(bitmap);
            StorageHelper.saveBitmapCache(context, bitmap, id);
        }, 0, 0, ImageView.ScaleType.CENTER_CROP, null, null));
        view.setOnClickListener(v -> listener.onItemClick("click"));
        view.setOnLongClickListener(v -> {
            listener.onItemClick("long");
            return true;
        });
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
