/*
 * Gradle task that saves the swazzling rules collected by the SmartSwazzlingManager held in its
 * property. The property has to be set before the task runs.
 */
package io.embrace.android.gradle.swazzler.plugin.rules;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.plugin.GradleTask;

import org.gradle.api.provider.Property;
import org.gradle.api.tasks.Internal;

public class SwazzlingRulesGeneratorTask extends GradleTask {

  public static final String NAME = "generateEmbraceSwazzlingRulesFor";
  private static final Logger logger = Logger.newLogger(SwazzlingRulesGeneratorTask.class);

  private Property<SmartSwazzlingManager> managerProperty =
      getObjects().property(SmartSwazzlingManager.class);

  @Override
  public void onRun() {
    try {
      logger.info("Generating smart swazzling rules file.");
      managerProperty.get().saveSwazzlingRules();
    } catch (Exception ex) {
      logger.warn("Unable to generate swazzling rules");
      getSentryLogger().get().sendException(ex);
      getBuildReporter().get().onException(ex);
      throw ex;
    }
  }

  @SuppressWarnings("unused")
  @Internal
  public Property<SmartSwazzlingManager> getSmartSwazzlingManagerProperty() {
    return managerProperty;
  }
}
