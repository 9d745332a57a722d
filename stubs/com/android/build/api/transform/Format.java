// Stand-in for the Android Gradle Plugin's old Transform API (com.android.build.api.transform, removed in AGP 8):
// only the members the swazzler's Transform path calls. The host (AGP) creates the inputs and outputs.
package com.android.build.api.transform;

public enum Format { JAR, DIRECTORY }
