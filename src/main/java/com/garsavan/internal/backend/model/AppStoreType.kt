/*
 * The store the app is distributed through; kotlinx serialization writes it by its constant name.
 */
package com.garsavan.internal.backend.model

import kotlinx.serialization.Serializable

@Serializable
enum class AppStoreType {
    GooglePlayStore,
}
