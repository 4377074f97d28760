/*
 * Robolectric tests of the survey list screen, driven through the helpers of AppTest and
 * AppDriver. Each test logs a panelist in, reads the list's card views and clicks their buttons.
 * It then checks the intent the screen started, what the panel server recorded, or what was saved
 * on the device in storage. The card indexes follow the order fixed by the first test: card 2 is
 * the invite rg-101, card 0 the opportunity with survey id 102, and card 1 belongs to the other
 * panel.
 */
package com.welsavex.opinionapp

import android.app.Activity
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.welsavex.opinionapp.entities.response.Survey
import com.welsavex.opinionapp.ui.AskForRatingDialog
import com.welsavex.opinionapp.ui.main.MainActivity
import com.welsavex.opinionapp.ui.survey.SurveyWebView
import com.welsavex.opinionapp.ui.survey.success.SurveySuccessActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class MainTest : AppTest() {

    @Test
    fun theListShowsACardForEachSurveyOfAllPanels() {
        // Each card is reduced to the texts it shows, in layout order. The second panel's currency
        // comes before its amount ("$", "5.00"), while the first panel's comes after it ("2.00",
        // "EUR").
        val cards = cards(logIn("anna@example.com")).map { AppDriver.texts(it) }

        assertEquals(listOf("Northwind Opinions", "2.00", "EUR", "15", "min", "Take survey", "Decline"), cards[0])
        assertEquals(listOf("Sonnenschein Panel", "$", "5.00", "5", "min", "Take survey", "Decline"), cards[1])
        assertEquals(listOf("Northwind Opinions", "1.50", "EUR", "10", "min", "Take survey", "Decline"), cards[2])
    }

    @Test
    fun theListIsSortedAndLeavesOutSurveysDeclinedOnTheDevice() {
        logIn("anna@example.com")
        // Survey 201 is marked declined only in device storage, before the screen is opened, so
        // the list must leave it out by itself. The 5-minute card goes away, which shows that card
        // is survey 201.
        storage.addDeclineSurvey(201)

        assertEquals(listOf("15", "10"), cards(openMain()).map { it.findViewById<TextView>(R.id.survey_length_time).text })
    }

    @Test
    fun withoutSurveysTheEmptyPageShows() {
        val main = logIn("ben@example.com")

        // This holds until the empty-page text appears; the test counts on this account having no
        // surveys.
        waitForText(main, "There are no surveys for you right now")
    }

    @Test
    fun listErrorsOfferARetry() {
        logIn("anna@example.com")
        // The network is off before the screen opens, so its first load fails and the error
        // snackbar shows.
        setNetwork(false)
        val main = openMain()
        waitForText(main, "No network connection")

        setNetwork(true)
        click(main, R.id.snackbar_action)
        assertEquals(3, cards(main).size)
    }

    @Test
    fun takingAnInviteOpensItAndAnOpportunityIsAcceptedFirst() {
        val main = logIn("anna@example.com")
        val cards = cards(main)

        cards[2].findViewById<View>(R.id.button_take).performClick()
        assertEquals("rg-101", startedSurvey(main).respondentGuid)

        // Card 0 is an opportunity, so it is accepted on the server first. That hands back a new
        // respondent guid and a start page ending in /102/<guid>, and only that accepted survey is
        // started.
        cards[0].findViewById<View>(R.id.button_take).performClick()
        val accepted = startedSurvey(main)
        assertEquals(102L, accepted.surveyId)
        assertNotNull(accepted.respondentGuid)
        assertTrue(accepted.startPageUrl!!.endsWith("/102/${accepted.respondentGuid}"))
    }

    @Test
    fun decliningAnInviteTellsTheServerAndAnOpportunityIsRememberedOnTheDevice() {
        val main = logIn("anna@example.com")

        // The invite's decline reaches the server with no reason. The takeIf gives waitFor null
        // until the list is down to two cards.
        decline(cards(main)[2])
        AppDriver.waitFor { cards(main).takeIf { it.size == 2 } }
        assertEquals("rg-101", server.declines.single().respondentGuid)
        assertNull(server.declines.single().reason)

        // Cards are looked up again because the list was rebuilt. The opportunity is not reported
        // to the server; only its survey id is kept on the device.
        decline(cards(main)[0])
        AppDriver.waitFor { cards(main).takeIf { it.size == 1 } }
        assertEquals(listOf(102L), storage.declineSurveysList)
    }

    @Test
    fun afterASurveyTheSuccessPageShowsTheBalanceAndTheListAsksOnceForARating() {
        val main = logIn("anna@example.com")
        val cards = cards(main)
        cards[2].findViewById<View>(R.id.button_take).performClick()
        val survey = AppDriver.waitFor { shadowOf(main).nextStartedActivity }
        val success = AppDriver.open(SurveySuccessActivity.getIntent(main, 1001))
        waitForText(success, "12.50 EUR")
        assertTrue("Northwind Opinions" in AppDriver.texts(success))

        click(success, R.id.button_done)
        assertEquals(Activity.RESULT_OK, shadowOf(success).resultCode)
        // Handing RESULT_OK for the survey back to the list screen is what brings up the rating
        // question.
        shadowOf(main).receiveResult(survey, Activity.RESULT_OK, null)
        val rating = latestDialog()
        rating.findViewById<View>(R.id.button_positive).performClick()
        val store = AppDriver.waitFor { shadowOf(main).nextStartedActivity }
        assertEquals("market://details?id=com.welsavex.opinionapp", store.dataString)

        // A second finished survey must not ask again: the latest dialog is still the first one,
        // and it is no longer showing.
        cards[1].findViewById<View>(R.id.button_take).performClick()
        val nextSurvey = AppDriver.waitFor { shadowOf(main).nextStartedActivity }
        shadowOf(main).receiveResult(nextSurvey, Activity.RESULT_OK, null)
        cards(main)
        assertSame(rating, ShadowDialog.getLatestDialog())
        assertFalse(rating.isShowing)
    }

    @Test
    fun theRatingQuestionOutlivesTheScreenBeingMadeAgain() {
        logIn("anna@example.com")
        val screen = Robolectric.buildActivity(MainActivity::class.java, MainActivity.getIntent(RuntimeEnvironment.getApplication())).setup()
        cards(screen.get())[2].findViewById<View>(R.id.button_take).performClick()
        val survey = AppDriver.waitFor { shadowOf(screen.get()).nextStartedActivity }
        // Completion is recorded in storage directly here, with no success page, before the
        // survey's result comes back.
        storage.setSurveyCompletedSuccessfully()
        shadowOf(screen.get()).receiveResult(survey, Activity.RESULT_OK, null)
        latestDialog()

        // After recreation the question is found by its tag among the new screen's fragments, so
        // it can still be answered there.
        screen.recreate()
        val rating = screen.get().supportFragmentManager.findFragmentByTag(AskForRatingDialog.DIALOG_TAG) as DialogFragment
        rating.requireDialog().findViewById<View>(R.id.button_positive).performClick()
        val store = AppDriver.waitFor { shadowOf(screen.get()).nextStartedActivity }
        assertEquals("market://details?id=com.welsavex.opinionapp", store.dataString)
    }

    @Test
    fun theDeviceIdsAreRegisteredWhenTheApiAllowsIt() {
        val context = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "android-id-1")

        // The same device setup gives no registration for anna but one for ben, so the difference
        // lies with the accounts.
        logIn("anna@example.com").also { cards(it) }
        assertTrue(server.deviceIds.isEmpty())

        storage.deleteUserData()
        logIn("ben@example.com")
        val ids = AppDriver.waitFor { server.deviceIds["ben@example.com"] }.deviceIds
        assertEquals("android-id-1", ids.androidId)
        assertEquals(36, ids.androidAdId.length)
        AppDriver.waitFor { storage.hasSentAdvertisingId().takeIf { it } }
    }

    /**
     * Declining takes two taps: the card's decline button, then the positive button of the
     * confirmation dialog.
     */
    private fun decline(card: View) {
        card.findViewById<View>(R.id.button_decline).performClick()
        (latestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    /**
     * Waits for the next activity the screen starts, checks that it is the survey web view, and
     * returns the Survey passed under extra_survey.
     */
    private fun startedSurvey(main: Activity): Survey {
        val intent = AppDriver.waitFor { shadowOf(main).nextStartedActivity }
        assertEquals(SurveyWebView::class.java.name, intent.component!!.className)
        return intent.getSerializableExtra("extra_survey") as Survey
    }
}
