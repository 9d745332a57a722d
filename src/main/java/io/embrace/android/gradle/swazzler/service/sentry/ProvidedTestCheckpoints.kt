/*
 * Passes test checkpoint calls to an implementation obtained from a Gradle provider, resolving the
 * provider again on each call.
 */
package io.embrace.android.gradle.swazzler.service.sentry

import io.embrace.android.gradle.swazzler.testcheckpoints.SwazzlerTestCheckPoints
import org.gradle.api.provider.Provider

@Suppress("UnstableApiUsage")
public class ProvidedTestCheckpoints(public val delegate: Provider<out SwazzlerTestCheckPoints>) : SwazzlerTestCheckPoints {
  override fun addPropertyItem(key: String, value: String) {
    delegate.get().addPropertyItem(key, value)
  }

  override fun setProperty(key: String, value: String) {
    delegate.get().setProperty(key, value)
  }
}
