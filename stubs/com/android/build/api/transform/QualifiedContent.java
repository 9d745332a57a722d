// Stand-in for the Android Gradle Plugin's old Transform API (com.android.build.api.transform, removed in AGP 8):
// only the members the swazzler's Transform path calls. The host (AGP) creates the inputs and outputs.
package com.android.build.api.transform;

import java.io.File;
import java.util.Set;

public interface QualifiedContent {
    /**
     * ContentType and ScopeType declare nothing here; in AGP both declare name() and getValue().
     */
    interface ContentType {
    }

    interface ScopeType {
    }

    enum DefaultContentType implements ContentType { CLASSES, RESOURCES }

    enum Scope implements ScopeType { PROJECT, SUB_PROJECTS, EXTERNAL_LIBRARIES, TESTED_CODE, PROVIDED_ONLY }

    String getName();

    File getFile();

    Set<ContentType> getContentTypes();

    Set<? super Scope> getScopes();
}
