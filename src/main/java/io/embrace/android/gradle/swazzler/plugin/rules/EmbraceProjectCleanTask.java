/*
 * Gradle task whose onRun only logs an info message that a project clean is being enforced; it
 * does nothing else when run.
 */
package io.embrace.android.gradle.swazzler.plugin.rules;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.plugin.GradleTask;

public class EmbraceProjectCleanTask extends GradleTask {

  public static final String NAME = "cleanEmbraceProjectFor";
  private static final Logger logger = Logger.newLogger(EmbraceProjectCleanTask.class);

  @Override
  public void onRun() {
    logger.info("Enforcing project clean");
  }
}
