/*
 * Options for showing an ad, built directly or through a chainable Builder whose setters each
 * return it.
 */
package com.velsavio.madsandroidsdk.parameters

/**
 * [entryPointId] - the placement the ad is shown at, "" for none; [rewardToken] - server parameters of a reward
 */
open class AdShowParameters(val entryPointId: String = "", val rewardToken: Map<String, String>? = null) {

    class Builder {
        private var entryPointId: String = ""
        private var rewardToken: Map<String, String>? = null

        /**
         * A null entry point is stored as an empty string, so the built object never holds null
         * there.
         */
        fun setEntryPointId(entryPointId: String?) = apply {
            this.entryPointId = entryPointId ?: ""
        }

        fun setRewardToken(rewardToken: Map<String, String>?) = apply {
            this.rewardToken = rewardToken
        }

        fun build() = AdShowParameters(entryPointId, rewardToken)
    }
}
