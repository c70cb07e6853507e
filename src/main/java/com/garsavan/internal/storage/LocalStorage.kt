/*
 * Declares long-valued key storage whose reads fall back to a caller-given default.
 */
package com.garsavan.internal.storage

interface LocalStorage {
    fun getLong(key: String, defaultValue: Long): Long
    fun putLong(key: String, value: Long)
}
