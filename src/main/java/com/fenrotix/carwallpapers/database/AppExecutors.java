package com.fenrotix.carwallpapers.database;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * One background thread for database work, so reads and writes run in the order they are given.
 */
public class AppExecutors {
    private static AppExecutors instance;
    private final Executor diskIO = Executors.newSingleThreadExecutor();

    public static synchronized AppExecutors getInstance() {
        if (instance == null) {
            instance = new AppExecutors();
        }
        return instance;
    }

    public Executor diskIO() {
        return diskIO;
    }
}
