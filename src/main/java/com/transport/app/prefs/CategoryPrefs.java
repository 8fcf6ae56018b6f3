/*
 * Stores the chosen category id as an int under one key in a private preferences file named
 * category; only saving is provided.
 */
package com.transport.app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the chosen category id in the app's preferences.
 */
public class CategoryPrefs {
    public static final String PREFS = "category";
    public static final String CATEGORY_ID = "category_id";

    private final SharedPreferences prefs;

    public CategoryPrefs(Context context) {
        // The application context is used, so the holder keeps no reference to an activity passed
        // in.
        this.prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void saveCategoryId(int categoryId) {
        // apply writes to disk asynchronously; reads in the same process see the new value at
        // once.
        prefs.edit().putInt(CATEGORY_ID, categoryId).apply();
    }
}
