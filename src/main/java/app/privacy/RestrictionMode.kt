package app.privacy

/**
 * Privacy restriction mode, identified by an integer [level].
 */
enum class RestrictionMode(val level: Int) {
    /**
     * Levels run 0 to 2, and fromLevel matches on this value, not on ordinal.
     */
    STRICT(0),
    MODERATE(1),
    OPEN(2);

    companion object {
        /** Returns the mode with the given [level], or null if [level] is null or matches no mode. */
        @JvmStatic
        fun fromLevel(level: Int?): RestrictionMode? =
            entries.firstOrNull { it.level == level }
    }
}
