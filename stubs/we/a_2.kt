package we

// Stand-in for the BidMachine SDK's error (BMError, shipped renamed as we.a_2): an error code and a message.
class a_2(private val code: Int, private val message: String?) {

    /** The error code. */
    fun e(): Int = code

    /** The error message. */
    fun g(): String? = message

    companion object {
        /** The SDK's code for a load the auction did not fill (CODE_NO_FILL). */
        const val NO_FILL = 103

        /** The SDK's code for showing an ad that is not ready (never loaded, or expired; CODE_AD_NOT_READY). */
        const val AD_NOT_READY = 104
    }
}
