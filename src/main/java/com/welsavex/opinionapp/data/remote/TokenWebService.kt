/*
 * Retrofit calls to one form-encoded token endpoint: getToken trades a code for tokens and
 * updateToken trades a refresh token. Both also send the device id, client id, client secret and a
 * grant type the caller chooses, and return a Call that does nothing until it is executed or
 * enqueued.
 */
package com.welsavex.opinionapp.data.remote

import com.welsavex.opinionapp.entities.response.GetTokenResponse
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

// Web Service for Backend token calls
interface TokenWebService {

    @FormUrlEncoded
    @POST("token")
    fun getToken(
        @Field("code") code: String,
        @Field("client_device_id") clientDeviceId: String,
        @Field("client_id") clientId: String,
        @Field("client_secret") clientSecret: String,
        @Field("grant_type") grantType: String
    ): Call<GetTokenResponse>

    @FormUrlEncoded
    @POST("token")
    fun updateToken(
        @Field("refresh_token") refreshToken: String,
        @Field("client_device_id") clientDeviceId: String,
        @Field("client_id") clientId: String,
        @Field("client_secret") clientSecret: String,
        @Field("grant_type") grantType: String
    ): Call<GetTokenResponse>
}
