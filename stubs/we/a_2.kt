package we

// Stand-in for the BidMachine SDK's error (BMError, shipped renamed as we.a_2): an error code and a message.
class a_2(private val code: Int, private val message: String?) {

    /** The error code. */
    fun e(): Int = code

    /** The error message. */
    fun g(): String? = message

    companion object {
        /** The stand-in's code for a load the auction did not fill. */
        const val NO_CONTENT = 204

        /** The stand-in's code for showing an ad that is not loaded (never loaded, or expired). */
        const val NOT_LOADED = 404
    }
}
