/*
 * Collects, per jar package key, which classes were and were not swazzled, and answers skip
 * queries with rules loaded from storage when it is constructed. During a build, callers record
 * classes with addSwazzledClass and addUnswazzledClass. saveSwazzlingRules then turns both maps
 * into a SwazzlingRules and hands it to the storage, so a manager that loads it later can skip
 * jars and classes. Skip queries consult only the loaded rules, never the maps this instance is
 * still collecting. A separate list of class-name patterns is checked through SwazzleFilter.
 */
package io.embrace.android.gradle.swazzler.plugin.rules;

import com.android.build.gradle.api.ApplicationVariant;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzleFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

@Deprecated
public class SmartSwazzlingManager {

  private static final Logger logger = Logger.newLogger(SmartSwazzlingManager.class);

  private final TreeMap<String, TreeSet<String>> unswazzledClasses = new TreeMap<>();
  private final TreeMap<String, TreeSet<String>> swazzledClasses = new TreeMap<>();

  private final List<String> ignoredClassPatterns = new ArrayList<>();

  /**
   * Starts as EmptySwazzlingRules, but the constructor replaces it with whatever the storage
   * returns. The field is public and not final, so outside code can also replace it.
   */
  public SwazzlingRules swazzlingRules = new EmptySwazzlingRules();
  public final SwazzlerRulesStorage swazzlerRulesStorage;

  public SmartSwazzlingManager(SwazzlerRulesStorage swazzlerRulesStorage) {
    this.swazzlerRulesStorage = swazzlerRulesStorage;
    // The logger is attached before loading because the file storage logs through its logger field
    // on every load path, and that field is null until withLogger runs.
    swazzlerRulesStorage.withLogger(logger);
    loadSwazzlingRules();
  }

  public void addSwazzledClass(String pkg, String clz) {
    // A null package key is dropped with a debug log. A naturally ordered TreeMap would reject a
    // null key with a NullPointerException.
    if (pkg == null) {
      logger.debug(
          String.format("Skipping adding class {%s} to swazzledClasses; null artifact", clz));
      return;
    }

    try {
      TreeSet<String> cs = swazzledClasses.get(pkg);

      // The first class seen for a package creates its set, and later classes join that set.
      // Duplicates collapse because the set is a TreeSet.
      if (cs == null) {
        cs = new TreeSet<>();
        cs.add(clz);
        swazzledClasses.put(pkg, cs);
      } else {
        swazzledClasses.get(pkg).add(clz);
      }
    } catch (Exception ex) {
      // Failures are logged at info and swallowed, so recording a class never aborts the caller.
      logger.info(
          String.format(
              "Failed updating swazzled Jar package set {%s} with class {%s}", pkg, clz), ex);
    }
  }

  /**
   * Same bookkeeping as addSwazzledClass, but into unswazzledClasses, which becomes the skip map
   * of the saved rules.
   */
  public void addUnswazzledClass(String pkg, String clz) {
    if (pkg == null) {
      logger.debug(
          String.format("Skipping adding class {%s} to unswazzledClassed; null artifact", clz));
      return;
    }

    try {
      TreeSet<String> cs = unswazzledClasses.get(pkg);

      if (cs == null) {
        cs = new TreeSet<>();
        cs.add(clz);
        unswazzledClasses.put(pkg, cs);
      } else {
        unswazzledClasses.get(pkg).add(clz);
      }
    } catch (Exception ex) {
      logger.info(
          String.format(
              "Failed updating unswazzled Jar package set {%s} with class {%s}", pkg, clz),
          ex);
    }
  }

  public void saveSwazzlingRules() {
    // The SwazzlingRules constructor edits the sets in unswazzledClasses in place, replacing the
    // set of any jar with no swazzled class by "*". The manager's own map therefore changes after
    // a save.
    SwazzlingRules rules = new SwazzlingRules(swazzledClasses, unswazzledClasses);
    swazzlerRulesStorage.saveSwazzlingRules(rules);
  }

  private void loadSwazzlingRules() {
    swazzlingRules = swazzlerRulesStorage.loadSwazzlingRules();
  }

  public void deleteSwazzlingRulesFile() {
    swazzlerRulesStorage.deleteSwazzlingRulesFile();
  }

  public boolean shouldSkipClass(String pkg, String clz) {
    return swazzlingRules.shouldSkipClass(pkg, clz);
  }

  public boolean shouldSkipJar(String pkg) {
    return swazzlingRules.shouldSkipJar(pkg);
  }

  /**
   * Classes whose name matches the pattern ('*' for any run of characters) are never swazzled.
   */
  public void addIgnoreSwazzleClassRule(ApplicationVariant variant, String pattern) {
    logger.debug(String.format("Ignoring classes {%s} for variant {%s}", pattern, variant.getName()));
    // Duplicate patterns are ignored. The variant only appears in the log message, so every
    // pattern applies to every isIgnoredClass call on this manager.
    if (!ignoredClassPatterns.contains(pattern)) {
      ignoredClassPatterns.add(pattern);
    }
  }

  public boolean isIgnoredClass(String className) {
    // A new filter is built from the current pattern list on every call, so patterns added later
    // take effect immediately.
    return new SwazzleFilter(ignoredClassPatterns, SwazzleFilter.Kind.CLASS).shouldSkip(className);
  }
}
