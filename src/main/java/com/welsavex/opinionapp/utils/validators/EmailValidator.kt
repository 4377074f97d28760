/*
 * Checks a string against Android's built-in email address pattern.
 */
package com.welsavex.opinionapp.utils.validators

import android.util.Patterns

class EmailValidator {

    fun isEmailValid(email: String): Boolean {
       // matches() requires the whole string to fit, not just part.
       return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }
}
