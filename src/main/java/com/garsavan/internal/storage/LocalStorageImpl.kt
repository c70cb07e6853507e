package com.garsavan.internal.storage

import android.content.Context

/**
 * Kept in the app's private shared preferences, so values survive app restarts.
 */
internal class LocalStorageImpl(context: Context) : LocalStorage {
    private val preferences = context.getSharedPreferences("garsavan_sdk", Context.MODE_PRIVATE)

    override fun getLong(key: String, defaultValue: Long): Long = preferences.getLong(key, defaultValue)

    override fun putLong(key: String, value: Long) {
        preferences.edit().putLong(key, value).apply()
    }
}
