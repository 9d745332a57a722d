package io.embrace.android.gradle.swazzler.di

import com.google.gson.Gson
import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.network.NetworkService
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildDataSender
import okhttp3.OkHttpClient

/**
 * This interface is used as a way to pass dependencies around different gradle threads. It should be
 * used by [DependencyInjectionAware] tasks instead of utilization of an initialize call. The interface should
 * focus on the dependencies we want to control across the boundary of gradle tasks. The implementation depends
 * on the [DefaultDependencyInjectionProvider]. Which acts as the abstraction which will inevitably be passed
 * from task to task.
 */
interface DependencyInjectionProvider {

    val gson : Gson

    val buildDataSender : BuildDataSender

    val networkService: NetworkService

    val okHttpClient: OkHttpClient

    val config : Config

    /**
     * Called when the owning build service is closed.
     */
    fun tearDown()

}
