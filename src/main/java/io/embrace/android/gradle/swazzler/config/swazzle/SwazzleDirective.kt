package io.embrace.android.gradle.swazzler.config.swazzle

/**
 * Contains the configuration for the hooks/injections that Embrace requires with regards to swazzling the systems compiled
 * library.
 *
 * This is just a wrapper around a Map describing a single directive.
 */
data class SwazzleDirective(val directive: Map<String, Any?>)
