/*
 * Abstracts where swazzling rules are kept: load, save and delete them, plus inject the logger an
 * implementation writes to.
 */
package io.embrace.android.gradle.swazzler.plugin.rules;

import io.embrace.android.gradle.swazzler.Logger;

@Deprecated
public interface SwazzlerRulesStorage {
  void deleteSwazzlingRulesFile();

  SwazzlingRules loadSwazzlingRules();

  void saveSwazzlingRules(SwazzlingRules swazzlingRules);

  void withLogger(Logger logger);
}
