/*
 * Checks the account screen against the test server, reached after logging in and choosing it from
 * the survey list's menu. The tests cover the first panel's card and the web pages its links open,
 * logging out, and panels that load on a later try after the first load failed offline.
 */
package com.welsavex.opinionapp

import android.app.Activity
import android.content.Intent
import android.view.View
import android.webkit.WebView
import com.welsavex.opinionapp.ui.account.AccountActivity
import com.welsavex.opinionapp.ui.welcome.WelcomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class AccountTest : AppTest() {

    @Test
    fun eachPanelShowsItsBalanceAndOpensItsPagesAtTheUrlTheApiGives() {
        val account = openAccount()
        val panels = cards(account, R.id.panels_list_view)
        assertEquals(
            listOf("Northwind Opinions", "12.50 EUR", "Profile completed: 75%", "Open the panel site", "Edit profile", "Redeem rewards"),
            AppDriver.texts(panels[0])
        )

        // Each link starts the web screen, which loads its page only as the looper runs, so the
        // test waits for the WebView's last loaded URL. That URL is the server's pages path with
        // the panelist id.
        for ((link, page) in listOf(R.id.panel_link to "portal", R.id.panel_edit_profile to "profiling", R.id.panel_redeem_rewards to "rewards")) {
            panels[0].findViewById<View>(link).performClick()
            val web = AppDriver.next(account)
            val url = AppDriver.waitFor { shadowOf(web.findViewById<WebView>(R.id.web_view)).lastLoadedUrl }
            assertEquals("${server.url}pages/$page?panelistId=1001", url)
        }
    }

    @Test
    fun loggingOutDeregistersPushClearsTheUserAndOpensTheWelcomePage() {
        val account = openAccount()
        // Waits until the server has a push registration, so that the empty list checked after
        // logging out shows a deregistration.
        AppDriver.waitFor { server.pushRegistrations.takeIf { it.isNotEmpty() } }
        click(account, R.id.log_out_button)

        val welcome = AppDriver.waitFor { shadowOf(account).nextStartedActivity }
        assertEquals(WelcomeActivity::class.java.name, welcome.component!!.className)
        // Masks out every other flag, so the check passes whatever else the intent carries, as
        // long as CLEAR_TASK is set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, welcome.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
        assertNull(storage.accessToken)
        assertNull(storage.getUserEmail())
        AppDriver.waitFor { server.pushRegistrations.takeIf { it.isEmpty() } }
    }

    @Test
    fun panelsThatLoadAfterAFailedRefreshReplaceTheNoPanelsMessage() {
        logIn("anna@example.com")
        // The screen is built offline, so its first panel load fails and it shows the no-panels
        // message.
        setNetwork(false)
        val screen = Robolectric.buildActivity(AccountActivity::class.java, AccountActivity.getIntent(RuntimeEnvironment.getApplication())).setup()
        val noPanels = screen.get().findViewById<View>(R.id.account_no_panels)
        AppDriver.waitFor { noPanels.visibility.takeIf { it == View.VISIBLE } }

        setNetwork(true)
        // Pausing and resuming is what brings the second load; cards then waits for panels, and
        // the message must be gone.
        screen.pause().resume()
        cards(screen.get(), R.id.panels_list_view)
        assertEquals(View.GONE, noPanels.visibility)
    }

    /**
     * Waits for the survey cards, so that the main screen has loaded before its menu item is
     * clicked.
     */
    private fun openAccount(): Activity {
        val main = logIn("anna@example.com")
        cards(main)
        shadowOf(main).clickMenuItem(R.id.action_account)
        return AppDriver.next(main).also { assertEquals(AccountActivity::class.java, it.javaClass) }
    }
}
