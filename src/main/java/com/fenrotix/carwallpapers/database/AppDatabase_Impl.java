/*
 * Concrete Room database for AppDatabase. createOpenHelper wires a RoomOpenHelper delegate that
 * creates, drops and checks the single tableFavourite table at schema version 1, and hands that
 * callback to the configured SQLite helper factory. The invalidation tracker watches the same
 * table. favouriteDao builds one FavouriteDao_Impl lazily on first use.
 */
package com.fenrotix.carwallpapers.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Held by hand beside FavouriteDao_Impl, in the form Room's processor would give it: Room finds it
 * by reflection as AppDatabase_Impl.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
    // This hash is written into room_master_table and passed to RoomOpenHelper. On open, a
    // database whose stored hash differs is rejected.
    private static final String IDENTITY_HASH = "5c4a0b0f8a3e4c2e9d1f6b7a8c9d0e1f";

    // volatile so the unsynchronised first check in favouriteDao sees a fully built instance set
    // by another thread.
    private volatile FavouriteDao _favouriteDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The 1 is the schema version that these create and check statements describe, matching
        // version = 1 on AppDatabase.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // Column types and nullability must match the map in onValidateSchema, or the
                // check fails on the next open. id and time are NOT NULL, url and tags may be
                // null, and id is the primary key.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `tableFavourite` (`id` INTEGER NOT NULL, `url` TEXT, `tags` TEXT, `time` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `tableFavourite`");
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
            }

            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                final HashMap<String, TableInfo.Column> _columns = new HashMap<String, TableInfo.Column>(4);
                // The 1 marks id as the first primary-key column; 0 on the other columns means
                // they are not in the key.
                _columns.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columns.put("url", new TableInfo.Column("url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columns.put("tags", new TableInfo.Column("tags", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columns.put("time", new TableInfo.Column("time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final TableInfo _info = new TableInfo("tableFavourite", _columns, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
                final TableInfo _existing = TableInfo.read(_db, "tableFavourite");
                // Any difference, such as a changed type, nullability or key position, fails the
                // open with the expected and found table descriptions.
                if (!_info.equals(_existing)) {
                    return new RoomOpenHelper.ValidationResult(false, "tableFavourite(com.fenrotix.carwallpapers.database.Favourite).\n"
                            + " Expected:\n" + _info + "\n Found:\n" + _existing);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, IDENTITY_HASH, IDENTITY_HASH);
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, java.util.Set<String>>(0), "tableFavourite");
    }

    @Override
    public void clearAllTables() {
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // The delete runs in a transaction. If execSQL throws, endTransaction in finally rolls
            // it back.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `tableFavourite`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
        }
    }

    @Override
    public FavouriteDao favouriteDao() {
        if (_favouriteDao != null) {
            return _favouriteDao;
        }
        // The lock is taken only while the DAO is still null, and the second null check stops two
        // threads from building two DAOs.
        synchronized (this) {
            if (_favouriteDao == null) {
                _favouriteDao = new FavouriteDao_Impl(this);
            }
            return _favouriteDao;
        }
    }
}
