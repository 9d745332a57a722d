/*
 * Groups the child-privacy metadata entries by the regulation that calls for them.
 */
package com.velsavio.madsandroidsdk.mediations.ironsource

/**
 * The regulation a child privacy metadata entry belongs to; ALL entries go with every regulation.
 */
enum class RegulationScope {
    ALL,
    GDPR,
    COPPA
}
