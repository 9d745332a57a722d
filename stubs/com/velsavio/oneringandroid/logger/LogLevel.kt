// Stand-in for the maker's oneringandroid library (not served): its log levels.
package com.velsavio.oneringandroid.logger

enum class LogLevel(val priority: Int) {
    VERBOSE(2), DEBUG(3), INFO(4), WARN(5), ERROR(6), NONE(Int.MAX_VALUE)
}
