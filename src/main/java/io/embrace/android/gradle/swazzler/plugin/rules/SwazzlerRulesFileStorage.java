/*
 * Stores swazzling rules as pretty-printed JSON in embrace-swazzling-rules.json inside the Gradle
 * project directory and reads them back with Gson and the custom SwazzlingRules deserializer.
 * Loading does not throw when the file is missing, unreadable or malformed; it logs and returns
 * EmptySwazzlingRules, so nothing is skipped. Saving instead throws SwazzlerException when writing
 * fails. withLogger has to be called before the other methods, since every path here logs through
 * the logger field.
 */
package io.embrace.android.gradle.swazzler.plugin.rules;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.plugin.SwazzlerException;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.gradle.api.Project;

@Deprecated
public class SwazzlerRulesFileStorage implements SwazzlerRulesStorage {
  /**
   * Null until withLogger is called; SmartSwazzlingManager sets it in its constructor.
   */
  private Logger logger;
  private final Project project;

  public SwazzlerRulesFileStorage(Project project) {
    this.project = project;
  }

  /**
   * The path is rebuilt on every call from the project directory. For example, a project at
   * /work/app gives /work/app/embrace-swazzling-rules.json.
   */
  private String getRulesFilePath() {
    return String.format(
        "%s/embrace-swazzling-rules.json", project.getProjectDir().getAbsolutePath());
  }

  @Override
  public void deleteSwazzlingRulesFile() {
    Path rulesFilePath = Paths.get(getRulesFilePath());

    try {
      Files.delete(rulesFilePath);
    } catch (NoSuchFileException ex) {
      logger.info("Cannot delete swazzling rules file since it does not exist.");
    } catch (IOException ex) {
      logger.info("Failed deleting swazzling rules", ex);
    }
  }

  @Override
  public SwazzlingRules loadSwazzlingRules() {
    try {
      try (final Reader reader = new FileReader(getRulesFilePath())) {
        final Gson gson =
            new GsonBuilder()
                .registerTypeAdapter(
                    SwazzlingRules.class, new SwazzlingRules.SwazzlingRulesDeserializer())
                .create();
        SwazzlingRules swazzlingRules = gson.fromJson(reader, SwazzlingRules.class);

        // Null comes back for an empty file, or when the deserializer rejects a file that has no
        // "v" version key.
        if (swazzlingRules == null) {
          logger.warn("Failed loading Smart swazzling rules.");
          return new EmptySwazzlingRules();
        } else {
          logger.info("Smart swazzling rules found.");
          return swazzlingRules;
        }
      }
    } catch (JsonIOException | JsonSyntaxException ex) {
      logger.warn(
          String.format("Failed decoding Swazzling Rules File %s ; skipping step.", ex));
    } catch (IOException | NoClassDefFoundError ex) {
      logger.info("Smart swazzling rules not found; skipping step.");
    }
    return new EmptySwazzlingRules();
  }

  @Override
  public void saveSwazzlingRules(SwazzlingRules swazzlingRules) {
    String swazzlingRulesPath = getRulesFilePath();
    logger.debug(String.format("About to save swazzling rules at path=%s", swazzlingRulesPath));

    File swazzlingRulesFile = new File(swazzlingRulesPath);

    try (Writer fw = new FileWriter(swazzlingRulesFile)) {
      // The field names "v" and "r" come from the SerializedName annotations, and loading needs
      // "v" to be present to accept the file.
      final Gson gson = new GsonBuilder().setPrettyPrinting().create();
      fw.write(gson.toJson(swazzlingRules));
      fw.flush();
    } catch (IOException ex) {
      throw new SwazzlerException("Writing the swazzling rules file failed.", ex);
    }
  }

  @Override
  public void withLogger(Logger logger) {
    this.logger = logger;
  }
}
