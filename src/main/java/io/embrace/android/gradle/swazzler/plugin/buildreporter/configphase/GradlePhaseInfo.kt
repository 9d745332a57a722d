/*
 * Contract for recording that the Gradle configuration phase ran and asking about it later.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter.configphase

interface GradlePhaseInfo {
  fun didConfigurationPhaseRan(): Boolean

  fun onConfigurationPhaseRan()
}
