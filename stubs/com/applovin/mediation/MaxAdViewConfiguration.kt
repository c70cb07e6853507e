// Stand-in for the AppLovin MAX SDK (not served by any registry): only the members this project calls.
package com.applovin.mediation

class MaxAdViewConfiguration private constructor(val adaptiveType: AdaptiveType) {
    enum class AdaptiveType { NONE, ANCHORED }

    class Builder internal constructor() {
        private var adaptiveType = AdaptiveType.NONE

        fun setAdaptiveType(type: AdaptiveType): Builder = apply { adaptiveType = type }

        fun build(): MaxAdViewConfiguration = MaxAdViewConfiguration(adaptiveType)
    }

    override fun toString(): String = "MaxAdViewConfiguration(adaptiveType=$adaptiveType)"

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}
