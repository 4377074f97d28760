/*
 * A token response read by Gson, which maps snake_case and dot-prefixed JSON keys to camelCase
 * properties. The issue and expiry times stay as raw strings and expiresIn stays an Int, with no
 * parsing here.
 */
package com.welsavex.opinionapp.entities.response

import com.google.gson.annotations.SerializedName

data class GetTokenResponse(
    @SerializedName("access_token")
    val accessToken: String,
    @SerializedName("token_type")
    val tokenType: String,
    @SerializedName("expires_in")
    val expiresIn: Int,
    @SerializedName("refresh_token")
    val refreshToken: String,
    @SerializedName("email")
    val email: String,
    @SerializedName("individual_id")
    val individualId: String,
    @SerializedName("client_id")
    val clientId: String,
    @SerializedName("client_secret")
    val clientSecret: String,
    @SerializedName("client_device_id")
    val clientDeviceId: String,
    @SerializedName(".issued")
    val issuedDate: String,
    @SerializedName(".expires")
    val expiryDate: String
)
