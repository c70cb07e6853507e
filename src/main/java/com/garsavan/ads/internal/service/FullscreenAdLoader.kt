package com.garsavan.ads.internal.service

import com.garsavan.GarsavanSdk

/**
 * Returns null, not false, while smartFloors is unset, so callers must handle null separately.
 */
private fun isGarsavanInitialized(): Boolean? = GarsavanSdk.smartFloors?.isSuccess()
