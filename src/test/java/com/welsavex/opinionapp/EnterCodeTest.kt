/*
 * Drives the code page after a code has been mailed to a known email: the right code logs in and
 * loads the surveys, and a wrong code shows the field's error. Codes that are not six characters
 * are rejected, with no call made.
 */
package com.welsavex.opinionapp

import android.app.Activity
import com.google.android.material.textfield.TextInputLayout
import com.welsavex.opinionapp.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test

class EnterCodeTest : AppTest() {

    @Test
    fun rightCodeLogsInAndOpensTheSurveyList() {
        val main = logIn("anna@example.com")

        assertEquals(MainActivity::class.java, main.javaClass)
        assertNotNull(storage.accessToken)
        assertNotNull(storage.getRefreshToken())
        // The test server gives this email three surveys.
        assertEquals(3, cards(main).size)
    }

    @Test
    fun wrongCodeShowsTheFieldError() {
        val enterCode = requestCode("anna@example.com")
        // Chooses a code that cannot be the mailed one, so the server must refuse it.
        type(enterCode, R.id.code_edit_text, if (mailedCode() == "AAAAAA") "BBBBBB" else "AAAAAA")
        click(enterCode, R.id.button_log_in)

        assertEquals("This code is wrong", fieldError(enterCode))
    }

    /**
     * Offline, a code that is sent fails on the network; one of another length never is.
     */
    @Test
    fun onlySixCharacterCodesAreSent() {
        val enterCode = requestCode("anna@example.com")
        setNetwork(false)
        // Five and seven characters: the mailed code cut short, and the mailed code with one more
        // character.
        for (code in listOf(mailedCode().take(5), mailedCode() + "A")) {
            type(enterCode, R.id.code_edit_text, code)
            click(enterCode, R.id.button_log_in)

            assertEquals("This code is wrong", fieldError(enterCode))
            assertFalse("No network connection" in AppDriver.texts(enterCode))
        }
        type(enterCode, R.id.code_edit_text, mailedCode())
        click(enterCode, R.id.button_log_in)
        waitForText(enterCode, "No network connection")
    }

    private fun fieldError(activity: Activity): CharSequence? {
        val field = activity.findViewById<TextInputLayout>(R.id.code_layout)
        // waitFor returns once the error is set; if it never is, the test times out after ten
        // seconds.
        return AppDriver.waitFor { field.error }
    }
}
