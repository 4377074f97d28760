/*
 * Screen states for code entry; only Error fills the shared error field, the others leave it null.
 */
package com.welsavex.opinionapp.ui.enter_code

sealed class EnterCodeState {

    var error:EnterCodeStateError? = null
    
    object Default : EnterCodeState()

    object Success : EnterCodeState()

    object Loading : EnterCodeState()
    
    data class Error(private val apiError: EnterCodeStateError?) : EnterCodeState() {
        init {
            error = apiError
        }
    }
}
