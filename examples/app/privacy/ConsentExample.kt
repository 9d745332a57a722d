/*
 * Reads a RestrictionMode and ConsentKinds from the arguments, then prints them beside
 * ConsentResolver.merge's result; an unknown name makes valueOf throw.
 */
package app.privacy

/** Prints the config that [ConsentResolver.merge] resolves: `<mode> [consent kinds...]`, e.g. `MODERATE GDPR_NO_CONSENT COPPA`. */
fun main(args: Array<String>) {
    val mode = RestrictionMode.valueOf(args.first())
    val kinds = args.drop(1).map { ConsentKind.valueOf(it) }
    println("$mode $kinds -> ${ConsentResolver.merge(mode, kinds)}")
}
