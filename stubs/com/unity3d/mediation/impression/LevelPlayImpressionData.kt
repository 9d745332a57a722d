// Stand-in for the LevelPlay mediation SDK (com.unity3d.mediation.impression): impression-level revenue data.
package com.unity3d.mediation.impression

/**
 * The real class carries more than these fields, such as the placement.
 */
class LevelPlayImpressionData(
    val mediationAdUnitId: String?,
    val mediationAdUnitName: String?,
    val adNetwork: String?,
    val revenue: Double?
)

interface LevelPlayImpressionDataListener {
    fun onImpressionSuccess(impressionData: LevelPlayImpressionData)
}
