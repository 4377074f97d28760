/*
 * Declares the Retrofit endpoints for individual-user calls, and each returns a Call that the
 * repository enqueues. Every method except sendAuthenticationEmail takes the Authorization header
 * value as its first parameter. The query-map methods send their parameters in the URL of a GET.
 */
package com.welsavex.opinionapp.data.remote

import com.welsavex.opinionapp.entities.request.PushNotificationsRequest
import com.welsavex.opinionapp.entities.request.RegisterDeviceIdsRequest
import com.welsavex.opinionapp.entities.request.SendAuthenticationEmailRequest
import com.welsavex.opinionapp.entities.response.GetIndividualData
import com.welsavex.opinionapp.entities.response.Survey
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.QueryMap

// Web Service for Backend user calls
interface UserWebService {

    /**
     * Sends the request body as JSON through the Gson converter and answers with an Int; the
     * language header takes the place of the token here.
     */
    @POST("SendAuthenticationEmail")
    fun sendAuthenticationEmail(@Header("Accept-Language") language: String, @Body sendAuthenticationEmailRequest: SendAuthenticationEmailRequest): Call<Int>

    @POST("RegisterDeviceId")
    fun registerDeviceIds(@Header(AUTH) token: String, @Body registerDeviceIdsRequest: RegisterDeviceIdsRequest): Call<String>

    @POST("RegisterForPushNotifications")
    fun registerForPushNotifications(@Header(AUTH) token: String, @Body pushNotificationsRequest: PushNotificationsRequest): Call<String>

    @GET("GetIndividualData")
    fun getIndividualData(@Header(AUTH) token: String): Call<GetIndividualData>

    /**
     * encoded = true makes Retrofit put map keys and values into the URL as given, without
     * percent-encoding them.
     */
    @GET("GetPortalAuthenticationUrl")
    fun getPortalAuthenticationUrl(@Header(AUTH) token: String, @QueryMap(encoded = true) parameterMap: Map<String, String>): Call<String>

    @GET("GetAuthenticatedLinkToProfiling")
    fun getAuthenticatedLinkToProfiling(@Header(AUTH) token: String, @QueryMap(encoded = true) parameterMap: Map<String, String>): Call<String>

    @GET("GetAuthenticatedLinkToRewards")
    fun getAuthenticatedLinkToRewards(@Header(AUTH) token: String, @QueryMap(encoded = true) parameterMap: Map<String, String>): Call<String>

    /**
     * Though named as actions, accepting and declining surveys are GET requests whose inputs
     * travel only in the query map.
     */
    @GET("AcceptSurveyOpportunity")
    fun acceptSurveyOpportunity(@Header(AUTH) token: String, @QueryMap(encoded = true) parameterMap: Map<String, String>): Call<Survey>

    @GET("DeclineSurvey")
    fun declineSurvey(@Header(AUTH) token: String, @QueryMap(encoded = true) parameterMap: Map<String, String>): Call<Boolean>

    @GET("DeclineSurveyWithReason")
    fun declineSurveyWithReason(@Header(AUTH) token: String, @QueryMap(encoded = true) parameterMap: Map<String, String>): Call<Boolean>

    companion object {
        const val AUTH: String = "Authorization"
    }
}
