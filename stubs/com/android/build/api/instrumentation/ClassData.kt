// Stand-in for the Android Gradle Plugin's com.android.build.api.instrumentation.ClassData:
// dotted names of a class, its annotations, all its interfaces and all its superclasses.
package com.android.build.api.instrumentation

interface ClassData {
    val className: String
    val classAnnotations: List<String>
    val interfaces: List<String>
    val superClasses: List<String>
}
