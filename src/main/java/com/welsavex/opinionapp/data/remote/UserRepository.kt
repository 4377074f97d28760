/*
 * Gives the app one entry point for the user endpoints. Each public method builds the header and
 * the query or body values that UserWebService expects, enqueues the Retrofit call and lets the
 * passed callback handle success or failure asynchronously. Authenticated calls take a raw access
 * token and turn it into the Authorization header value through getAuthBearer. The three panel
 * link calls share one fixed parameter map, and no state is kept apart from the web service.
 */
package com.welsavex.opinionapp.data.remote

import com.welsavex.opinionapp.entities.request.AcceptSurveyOpportunityRequest
import com.welsavex.opinionapp.entities.request.PushNotificationsRequest
import com.welsavex.opinionapp.entities.request.RegisterDeviceIdsRequest
import com.welsavex.opinionapp.entities.request.SendAuthenticationEmailRequest
import com.welsavex.opinionapp.entities.response.GetIndividualData
import com.welsavex.opinionapp.entities.response.Survey
import retrofit2.Callback
import java.util.HashMap
import java.util.Locale

class UserRepository(private val webService: UserWebService) {

    /**
     * This is the only call without a token; it sends the device's default language code, such as
     * "en", as the Accept-Language header.
     */
    fun sendAuthenticationEmail(sendAuthenticationEmailRequest: SendAuthenticationEmailRequest, callback: Callback<Int>) {
        webService.sendAuthenticationEmail(getLanguage(), sendAuthenticationEmailRequest).enqueue(callback)
    }

    fun getIndividualData(accessToken: String, callback: Callback<GetIndividualData>) {
        webService.getIndividualData(getAuthBearer(accessToken)).enqueue(callback)
    }

    fun registerForPushNotifications(accessToken: String, pushNotificationRequest: PushNotificationsRequest, callback: Callback<String>) {
        webService.registerForPushNotifications(getAuthBearer(accessToken), pushNotificationRequest).enqueue(callback)
    }

    fun registerDeviceIds(accessToken: String, registerDeviceIdsRequest: RegisterDeviceIdsRequest, callback: Callback<String>) {
        webService.registerDeviceIds(getAuthBearer(accessToken), registerDeviceIdsRequest).enqueue(callback)
    }

    fun getPortalAuthenticationUrl(accessToken: String, panelistId: String, callback: Callback<String>) {
        webService.getPortalAuthenticationUrl(getAuthBearer(accessToken), getPanelAuthCallParameters(panelistId)).enqueue(callback)
    }

    fun getAuthenticatedLinkToProfiling(accessToken: String, panelistId: String, callback: Callback<String>) {
        webService.getAuthenticatedLinkToProfiling(getAuthBearer(accessToken), getPanelAuthCallParameters(panelistId)).enqueue(callback)
    }

    fun getAuthenticatedLinkToRewards(accessToken: String, panelistId: String, callback: Callback<String>) {
        webService.getAuthenticatedLinkToRewards(getAuthBearer(accessToken), getPanelAuthCallParameters(panelistId)).enqueue(callback)
    }

    fun acceptSurveyOpportunity(accessToken: String, acceptSurveyOpportunityRequest: AcceptSurveyOpportunityRequest, callback: Callback<Survey>) {
        // The request object supplies its own query map through getAsQuery.
        webService.acceptSurveyOpportunity(getAuthBearer(accessToken), acceptSurveyOpportunityRequest.getAsQuery()).enqueue(callback)
    }

    fun declineSurvey(accessToken: String, respondentGuid: String, panelistId: Long, callback: Callback<Boolean>) {
        // The panelist id is turned into text because the query map holds strings, so 42 becomes
        // "42".
        val map = hashMapOf<String, String>("respondentGuid" to respondentGuid, "panelistId" to panelistId.toString())
        webService.declineSurvey(getAuthBearer(accessToken), map).enqueue(callback)
    }

    fun declineSurveyWithReason(accessToken: String, respondentGuid: String, panelistId: Long, reason: String, callback: Callback<Boolean>) {
        val map = hashMapOf<String, String>("respondentGuid" to respondentGuid, "panelistId" to panelistId.toString(), "reason" to reason)
        webService.declineSurveyWithReason(getAuthBearer(accessToken), map).enqueue(callback)
    }

    /**
     * Shared by the portal, profiling and rewards link calls; platformType is always Android.
     */
    private fun getPanelAuthCallParameters(panelistId: String): HashMap<String, String> = hashMapOf(
            "panelistId" to panelistId,
            "platformType" to "Android"
    )

    /**
     * Prefixes the token exactly as written, so "abc" becomes " Bearer abc", leading space
     * included.
     */
    private fun getAuthBearer(accessToken: String) = " Bearer $accessToken"

    /**
     * Locale.getDefault() is read on each call, so a locale change takes effect on the next email
     * request.
     */
    private fun getLanguage(): String = Locale.getDefault().language
}
