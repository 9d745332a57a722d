/*
 * Log message templates whose %s is filled with the segment name.
 */
package com.velsavio.madsandroidsdk.config

enum class LogMessages(val template: String) {
    START_WITH_SEGMENT_NAME("MAds SDK - LiveOps - Starting with Segment: %s")
}
