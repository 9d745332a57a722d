/*
 * Decides whether a jar or class is skipped by turning each entry into a regex and matching it
 * against the normalised name. Equality compares the kind and the entries in order, so the same
 * entries in another order make a different filter.
 */
package io.embrace.android.gradle.swazzler.compile.swazzler;

import io.embrace.android.gradle.swazzler.util.FileUtils;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * The user's skip list for jars or classes. An entry matches a whole name, and a '*' in it matches any run of
 * characters. Class names are compared dotted and without ".class": the ASM path gives full class names, the
 * Transform path bare class file names, decoded where extraction encoded them.
 */
public class SwazzleFilter implements Serializable {

    public enum Kind { JAR, CLASS }

    private final List<String> entries;
    private final Kind kind;

    public SwazzleFilter(List<String> entries, Kind kind) {
        // Copied, so later changes to the caller's list do not reach the filter.
        this.entries = new ArrayList<>(entries);
        this.kind = kind;
    }

    public boolean shouldSkip(String name) {
        String decoded = kind == Kind.CLASS && FileUtils.isEncodedClassFile(name) ? FileUtils.decodeFileName(name) : name;
        // For classes, com/example/Foo.class becomes com.example.Foo; jar names are matched
        // unchanged.
        String subject = kind == Kind.CLASS ? decoded.replaceAll("\\.class$", "").replace('/', '.') : name;
        for (String entry : entries) {
            // Everything but * stays literal: com.example.* becomes \Qcom.example.\E.*\Q\E, which
            // matches com.example.Foo but not comXexample.Foo.
            String regex = Pattern.quote(entry).replace("*", "\\E.*\\Q");
            if (subject.matches(regex)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SwazzleFilter && ((SwazzleFilter) o).kind == kind && ((SwazzleFilter) o).entries.equals(entries);
    }

    @Override
    public int hashCode() {
        return Objects.hash(entries, kind);
    }
}
