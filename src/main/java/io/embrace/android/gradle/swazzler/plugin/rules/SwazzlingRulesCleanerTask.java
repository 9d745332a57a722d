/*
 * Gradle task that deletes the stored swazzling rules file through the SmartSwazzlingManager held
 * in its property. The property has to be set before the task runs, because onRun reads it with
 * get().
 */
package io.embrace.android.gradle.swazzler.plugin.rules;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.plugin.GradleTask;

import org.gradle.api.provider.Property;
import org.gradle.api.tasks.Internal;

public class SwazzlingRulesCleanerTask extends GradleTask {

  public static final String NAME = "cleanEmbraceSwazzlingRulesFor";
  private static final Logger logger = Logger.newLogger(SwazzlingRulesCleanerTask.class);

  private Property<SmartSwazzlingManager> managerProperty =
      getObjects().property(SmartSwazzlingManager.class);

  @Override
  public void onRun() {
    logger.info("Deleting existing swazzling rules.");
    managerProperty.get().deleteSwazzlingRulesFile();
  }

  @SuppressWarnings("unused")
  @Internal
  public Property<SmartSwazzlingManager> getSmartSwazzlingManagerProperty() {
    return managerProperty;
  }
}
