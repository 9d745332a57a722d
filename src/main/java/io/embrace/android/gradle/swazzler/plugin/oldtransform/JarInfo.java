/*
 * Immutable pair of a JAR name and one of two JarType values, set once in the constructor and read
 * through getters.
 */
package io.embrace.android.gradle.swazzler.plugin.oldtransform;

@Deprecated
public class JarInfo {
    public enum JarType { PRE_4_2, POST_4_2 }

    private final String jarName;
    private final JarType jarType;

    public JarInfo(String jarName, JarType jarType) {
        this.jarName = jarName;
        this.jarType = jarType;
    }

    public String getJarName() {
        return jarName;
    }

    public JarType getJarType() {
        return jarType;
    }
}
