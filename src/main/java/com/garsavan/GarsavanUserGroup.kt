package com.garsavan

enum class GarsavanUserGroup {
    TRIAL,
    HOLDOUT,
}

/**
 * An unknown group (SDK not initialized yet) is not holdout.
 */
internal fun GarsavanUserGroup?.isHoldout(): Boolean = this == GarsavanUserGroup.HOLDOUT

@JvmName("isHoldoutGroup")
internal fun isHoldout(userGroup: GarsavanUserGroup?): Boolean = userGroup.isHoldout()
