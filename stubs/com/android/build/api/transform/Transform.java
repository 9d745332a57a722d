// Stand-in for the Android Gradle Plugin's old Transform API (com.android.build.api.transform, removed in AGP 8):
// only the members the swazzler's Transform path calls. The host (AGP) creates the inputs and outputs.
package com.android.build.api.transform;

import java.io.IOException;
import java.util.Set;

public abstract class Transform {
    public abstract String getName();

    public abstract Set<QualifiedContent.ContentType> getInputTypes();

    public Set<QualifiedContent.ContentType> getOutputTypes() {
        return getInputTypes();
    }

    public abstract Set<? super QualifiedContent.Scope> getScopes();

    public abstract boolean isIncremental();

    public void transform(TransformInvocation transformInvocation)
            throws TransformException, InterruptedException, IOException {
    }
}
