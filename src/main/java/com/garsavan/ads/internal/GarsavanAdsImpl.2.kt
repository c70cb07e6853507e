package com.garsavan.ads.internal

import com.garsavan.GarsavanSdk
import com.garsavan.GarsavanUserGroup

/**
 * Returns null, not false, while smartFloors is not set.
 */
internal fun isGarsavanInitialized(): Boolean? {
    return GarsavanSdk.smartFloors?.isSuccess
}

internal fun getUserGroup(): GarsavanUserGroup? {
    return GarsavanSdk.smartFloors?.userGroup
}
