/*
 * Tests of what a fresh app shows. With no saved login it opens on the welcome page, whose button
 * leads to log-in, and each screen's events are written to the log under the analytics tag.
 */
package com.welsavex.opinionapp

import com.welsavex.opinionapp.analytics.AnalyticsImpl
import com.welsavex.opinionapp.ui.login.LogInActivity
import com.welsavex.opinionapp.ui.welcome.WelcomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog

class StartTest : AppTest() {

    @Test
    fun withoutSavedLoginTheAppOpensTheWelcomePage() {
        val screen = AppDriver.launch()

        assertEquals(WelcomeActivity::class.java, screen.javaClass)
        assertTrue("Log in" in AppDriver.texts(screen))
    }

    @Test
    fun welcomeLeadsToTheLogInPage() {
        assertEquals(LogInActivity::class.java, logInPage().javaClass)
    }

    @Test
    fun eachScreensEventsReachTheAnalyticsLog() {
        logInPage()

        // The three messages must come in this order: two from the welcome page, then one from
        // opening the email page.
        val events = ShadowLog.getLogsForTag(AnalyticsImpl.TAG).map { it.msg }
        assertEquals(listOf("Opens Welcome page", "Welcome Log in clicked", "Opens Enter email page"), events)
    }
}
