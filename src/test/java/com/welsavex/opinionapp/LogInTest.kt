/*
 * Drives the log-in page opened from the welcome page. A known email gets a mailed code and opens
 * the code page, and a malformed email shows the field error. Unknown emails and emails without
 * panels show a dialog, network failures and server failures show snackbars, and the help link
 * opens a web page.
 */
package com.welsavex.opinionapp

import android.content.Intent
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.welsavex.opinionapp.ui.enter_code.EnterCodeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LogInTest : AppTest() {

    @Test
    fun panelistsEmailSendsTheCodeAndOpensTheCodePage() {
        val enterCode = requestCode("anna@example.com")

        assertEquals(EnterCodeActivity::class.java, enterCode.javaClass)
        assertEquals(6, mailedCode().length)
        // The email is saved once the code has been sent.
        assertEquals("anna@example.com", storage.getUserEmail())
    }

    @Test
    fun malformedEmailShowsTheFieldError() {
        val logIn = logInPage()
        // The domain has no dot, so the email is refused before any call.
        type(logIn, R.id.email_edit_text, "anna@example")
        click(logIn, R.id.button_continue)

        val field = logIn.findViewById<TextInputLayout>(R.id.email_layout)
        AppDriver.waitFor { field.error }
        assertEquals("This is not a valid email address", field.error)
        assertNull(storage.getUserEmail())
    }

    @Test
    fun unknownEmailAndEmailWithoutPanelsShowTheDialog() {
        // An email the server does not know, and one it knows but without any panel; both give the
        // same dialog.
        for (email in listOf("nobody@example.com", "carl@example.com")) {
            val logIn = logInPage()
            type(logIn, R.id.email_edit_text, email)
            click(logIn, R.id.button_continue)

            val dialog = latestDialog()
            assertEquals(listOf("This email is not registered with any panel", "OK"), AppDriver.texts(dialog.window!!.decorView))
            // latestDialog returns only a dialog that is showing, so dismissing this one lets the
            // next pass find its own dialog.
            dialog.dismiss()
            assertNull(storage.getUserEmail())
        }
    }

    @Test
    fun noNetworkAndFailedCallsShowTheirSnackbars() {
        val logIn = logInPage()
        type(logIn, R.id.email_edit_text, "anna@example.com")
        // The network goes off only after typing, so it is the click that meets no connection.
        setNetwork(false)
        click(logIn, R.id.button_continue)
        waitForText(logIn, "No network connection")

        setNetwork(true)
        // The network is back, but the stopped server makes the call fail, which shows the general
        // error.
        server.stop()
        click(logIn, R.id.button_continue)
        waitForText(logIn, "Something went wrong, please try again later")
    }

    @Test
    fun needHelpOpensTheHelpPage() {
        val logIn = logInPage()
        logIn.findViewById<TextView>(R.id.email_need_help).performClick()

        val help = AppDriver.waitFor { shadowOf(logIn).nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW, help.action)
        assertEquals("https://www.panelhelp.example/support-faq/", help.dataString)
    }
}
