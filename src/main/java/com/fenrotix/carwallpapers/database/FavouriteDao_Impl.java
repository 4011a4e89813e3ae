/*
 * Runs the favourites-table queries against a RoomDatabase, with one method per query. The
 * constructor builds an insertion adapter and a shared delete statement once, so each insert or
 * delete reuses prepared SQL inside its own transaction. The two read methods acquire a pooled
 * query and run it through the database. They then release both the cursor and the query in
 * finally blocks, so a failing read still returns them.
 */
package com.fenrotix.carwallpapers.database;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class FavouriteDao_Impl implements FavouriteDao {

    // Every statement, query and transaction below runs on this database.
    private final RoomDatabase __db;

    // Holds the prepared insert SQL and the binding of a Favourite's four fields to it.
    private final EntityInsertionAdapter __insertionAdapterOfFavourite;

    // One compiled delete statement shared across calls; acquire hands it out and release must
    // return it, as delFavourite does.
    private final SharedSQLiteStatement __preparedStmtOfDelFavourite;

    public FavouriteDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfFavourite = new EntityInsertionAdapter<Favourite>(__db) {
            @Override
            public String createQuery() {
                // Placeholders bind by position 1 to 4 in the column order listed here; OR REPLACE
                // swaps a conflicting row for the new one instead of failing the insert.
                return "INSERT OR REPLACE INTO `tableFavourite`(`id`,`url`,`tags`,`time`) VALUES (?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement __stmt, Favourite __value) {
                __stmt.bindLong(1, __value.getId());
                // Url and tags may be null and then bind as SQL NULL, while id and time always
                // bind as longs.
                if (__value.getUrl() == null) {
                    __stmt.bindNull(2);
                } else {
                    __stmt.bindString(2, __value.getUrl());
                }
                if (__value.getTags() == null) {
                    __stmt.bindNull(3);
                } else {
                    __stmt.bindString(3, __value.getTags());
                }
                __stmt.bindLong(4, __value.getTime());
            }
        };
        this.__preparedStmtOfDelFavourite = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String query = "Delete from tableFavourite where id=?";
                return query;
            }
        };
    }

    @Override
    public void insertFavourite(Favourite favourite) {
        // Wraps the insert in a transaction; if insert throws, setTransactionSuccessful is skipped
        // and endTransaction rolls back.
        __db.beginTransaction();
        try {
            __insertionAdapterOfFavourite.insert(favourite);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void delFavourite(long id) {
        // Acquired before the transaction so the same shared statement is bound and executed
        // inside it.
        final SupportSQLiteStatement __stmt = __preparedStmtOfDelFavourite.acquire();
        __db.beginTransaction();
        try {
            int _argIndex = 1;
            __stmt.bindLong(_argIndex, id);
            __stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            // Released after the transaction ends, even on failure, so the next delete can acquire
            // the statement again.
            __preparedStmtOfDelFavourite.release(__stmt);
        }
    }

    @Override
    public List<Favourite> getFavouriteList() {
        final String _sql = "Select * from tableFavourite order by time desc";
        // Zero bind arguments because this SQL has no placeholders; the pooled query is released
        // in the finally block.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
            final int _cursorIndexOfTags = _cursor.getColumnIndexOrThrow("tags");
            final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
            // Sized from the row count to avoid regrowth; an empty table gives an empty list
            // rather than null.
            final List<Favourite> _result = new ArrayList<Favourite>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Favourite _item;
                final long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                final String _tmpUrl;
                _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
                final String _tmpTags;
                _tmpTags = _cursor.getString(_cursorIndexOfTags);
                final long _tmpTime;
                _tmpTime = _cursor.getLong(_cursorIndexOfTime);
                // Rows arrive ordered by time descending, so the list's first item has the largest
                // time.
                _item = new Favourite(_tmpId,_tmpUrl,_tmpTags,_tmpTime);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public int checkFavourite(long id) {
        final String _sql = "Select count(*) from tableFavourite where id=?";
        // One bind argument, matching the single placeholder for id.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, id);
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _result;
            // count(*) yields a single row; any non-zero value means a row with this id exists,
            // and the else branch falls back to 0.
            if(_cursor.moveToFirst()) {
                _result = _cursor.getInt(0);
            } else {
                _result = 0;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
