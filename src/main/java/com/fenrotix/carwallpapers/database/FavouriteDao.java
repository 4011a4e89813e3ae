/*
 * Declares the Room queries for the favourites table: insert or replace a row, delete by id, list
 * every row with the latest time first, and count the rows holding a given id to test whether it
 * is saved.
 */
package com.fenrotix.carwallpapers.database;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface FavouriteDao {
    // allowing to insert same Favourite multiple times by REPLACE
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertFavourite(Favourite favourite);

    @Query("Delete from tableFavourite where id=:id")
    void delFavourite(long id);

    @Query("Select * from tableFavourite order by time desc")
    List<Favourite> getFavouriteList();

    @Query("Select count(*) from tableFavourite where id=:id")
    int checkFavourite(long id);
}
