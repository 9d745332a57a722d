// Stand-in for the Android Gradle Plugin's read-only DSL object: a Groovy-style property lookup.
package com.android.build.gradle.internal.api;

public interface ReadOnlyBaseConfig {
    Object getProperty(String name);
}
