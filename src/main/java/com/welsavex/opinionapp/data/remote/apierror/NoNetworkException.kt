/*
 * Signals a missing network connection as an IOException with a fixed default message.
 */
package com.welsavex.opinionapp.data.remote.apierror

import java.io.IOException

class NoNetworkException(override val message: String = NO_NETWORK_CONNECTION) : IOException() {
    companion object {
        const val NO_NETWORK_CONNECTION = "no_network_connection"
    }
}
