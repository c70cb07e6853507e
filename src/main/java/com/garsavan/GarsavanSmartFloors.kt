package com.garsavan

/**
 * Represents the result of SDK initialization.
 *
 * @property userGroup The assigned user group for the current user.
 * @property isSuccess Indicates whether the SDK initialization completed successfully.
 */
data class GarsavanSmartFloors(
    val userGroup: GarsavanUserGroup,
    val isSuccess: Boolean,
)
