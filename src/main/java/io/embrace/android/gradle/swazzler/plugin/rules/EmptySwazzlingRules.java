/*
 * Rules object built with empty maps that never asks to skip a class or a jar. The manager starts
 * with it, and the file storage returns it whenever no stored rules can be loaded.
 */
package io.embrace.android.gradle.swazzler.plugin.rules;

import java.util.TreeMap;

@Deprecated
class EmptySwazzlingRules extends SwazzlingRules {

  public EmptySwazzlingRules() {
    super(new TreeMap<>(), new TreeMap<>());
  }

  @Override
  public boolean shouldSkipClass(String pkg, String clz) {
    return false;
  }

  @Override
  public boolean shouldSkipJar(String pkg) {
    return false;
  }
}
