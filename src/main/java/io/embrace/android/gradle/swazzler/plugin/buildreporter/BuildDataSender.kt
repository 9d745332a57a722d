/*
 * Posts build data as JSON to two endpoints: the dynamic checkpoints, serialized by
 * BuildCheckpoints with its own Gson, and the static data, serialized with the injected Gson.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import com.google.gson.Gson
import io.embrace.android.gradle.swazzler.network.EmbraceEndpoint
import io.embrace.android.gradle.swazzler.network.HttpCallResult
import io.embrace.android.gradle.swazzler.network.NetworkService
import io.embrace.android.gradle.swazzler.network.PostJsonParams

class BuildDataSender(
    private val networkService: NetworkService,
    private val gson: Gson
) {

    fun sendDynamicData(buildCheckpoints: BuildCheckpoints): Boolean {
        val dynamicDataJson = buildCheckpoints.toJson()
        // Only Success counts; Failure and Error both yield false, so callers cannot tell them
        // apart, and no exception is raised here for either.
        return when (networkService.postJson(PostJsonParams(EmbraceEndpoint.DYNAMIC_BUILD_DATA, body = dynamicDataJson))) {
            is HttpCallResult.Success -> true
            is HttpCallResult.Failure,
            is HttpCallResult.Error -> false
        }
    }

    fun sendStaticData(staticData: BuildStaticData): Boolean {
        val staticDataJson = gson.toJson(staticData)
        return when (networkService.postJson(PostJsonParams(EmbraceEndpoint.STATIC_BUILD_DATA, body = staticDataJson))) {
            is HttpCallResult.Success -> true
            is HttpCallResult.Failure,
            is HttpCallResult.Error -> false
        }
    }
}
