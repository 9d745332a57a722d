/*
 * Keeps an in-memory flag that starts false and becomes true, never false again, once the
 * configuration phase is reported.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter.configphase

class DefaultGradlePhaseInfo : GradlePhaseInfo {
  private var configurationPhaseRan: Boolean = false

  override fun didConfigurationPhaseRan(): Boolean = configurationPhaseRan

  override fun onConfigurationPhaseRan() {
    this.configurationPhaseRan = true
  }
}
