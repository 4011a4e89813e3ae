package com.fenrotix.carwallpapers.database;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A wallpaper the user liked; time is when it was added, for the newest-first list.
 */
@Entity(tableName = "tableFavourite")
public class Favourite {
    @PrimaryKey
    private final long id;
    private final String url;
    private final String tags;
    private final long time;

    public Favourite(long id, String url, String tags, long time) {
        this.id = id;
        this.url = url;
        this.tags = tags;
        this.time = time;
    }

    public long getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getTags() {
        return tags;
    }

    public long getTime() {
        return time;
    }
}
