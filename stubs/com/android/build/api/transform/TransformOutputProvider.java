// Stand-in for the Android Gradle Plugin's old Transform API (com.android.build.api.transform, removed in AGP 8):
// only the members the swazzler's Transform path calls. The host (AGP) creates the inputs and outputs.
package com.android.build.api.transform;

import java.io.File;
import java.io.IOException;
import java.util.Set;

public interface TransformOutputProvider {
    void deleteAll() throws IOException;

    File getContentLocation(String name, Set<QualifiedContent.ContentType> types,
                            Set<? super QualifiedContent.Scope> scopes, Format format);
}
