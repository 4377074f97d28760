/*
 * Holds a refresh-token request body, and Gson writes each property under the snake_case key given
 * by its @SerializedName.
 */
package com.welsavex.opinionapp.entities.request

import com.google.gson.annotations.SerializedName

data class UpdateTokenRequest (
    @SerializedName("refresh_token")
    val refreshToken: String,

    @SerializedName("client_device_id")
    val clientDeviceId: String,

    @SerializedName("client_id")
    val clientId: String,

    @SerializedName("client_secret")
    val clientSecret: String,

    @SerializedName("grant_type")
    val grantType: String,
) {
    /**
     * This constructor fixes the client id and secret and sets grant_type to "refresh_token", so
     * callers pass only the token and device id.
     */
    constructor(
        refreshToken: String,
        clientDeviceId: String,
    ) : this(
        refreshToken,
        clientDeviceId,
        "YOUR_CLIENT_ID", /* clientId */
        "YOUR_CLIENT_SECRET", /* clientSecret */
        "refresh_token"
    )
}
