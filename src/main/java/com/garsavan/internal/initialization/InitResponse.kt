/*
 * Models the outcome of initialization as either a Trial, which carries a parallel or sequential
 * loading strategy, or the Holdout singleton, and fixes each case's userGroup to the matching
 * GarsavanUserGroup.
 */
package com.garsavan.internal.initialization

import com.garsavan.GarsavanUserGroup

internal sealed class InitResponse {
    abstract val userGroup: GarsavanUserGroup

    data class Trial(
        val loadingStrategy: LoadingStrategy,
    ) : InitResponse() {
        override val userGroup: GarsavanUserGroup = GarsavanUserGroup.TRIAL

        enum class LoadingStrategy {
            PARALLEL,
            SEQUENTIAL,
        }
    }

    data object Holdout : InitResponse() {
        override val userGroup: GarsavanUserGroup = GarsavanUserGroup.HOLDOUT
    }
}
