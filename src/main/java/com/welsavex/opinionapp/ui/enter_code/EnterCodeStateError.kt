/*
 * Why a code login failed; each reason shows its own message.
 */
package com.welsavex.opinionapp.ui.enter_code

enum class EnterCodeStateError {
    
    ERROR_API_CALL_FAILED,
    ERROR_NETWORK_FAILED,
    ERROR_CODE_INVALID
}
