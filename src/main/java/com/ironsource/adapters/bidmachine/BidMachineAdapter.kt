/*
 * Maps an ad network's load errors onto the mediation SDK's error types through one companion
 * function.
 */
package com.ironsource.adapters.bidmachine

import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType

class BidMachineAdapter {

    /**
     * JvmStatic exposes getLoadErrorType to Java callers as a static method on BidMachineAdapter.
     */
    companion object {
        // BidMachine's error code for a load the auction did not fill (CODE_NO_FILL)
        private const val NO_FILL_ERROR_CODE = 103

        /**
         * Maps a BidMachine load error to ironSource's error type: no fill to NO_FILL, any other to INTERNAL.
         */
        @JvmStatic
        fun getLoadErrorType(error: we.a_2): AdapterErrorType =
            if (error.e() == NO_FILL_ERROR_CODE) AdapterErrorType.ADAPTER_ERROR_TYPE_NO_FILL
            else AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL
    }
}
