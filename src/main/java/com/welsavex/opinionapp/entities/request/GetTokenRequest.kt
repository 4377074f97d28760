/*
 * Describes an authorization-code token request, with Gson field names in snake case.
 */
package com.welsavex.opinionapp.entities.request

import com.google.gson.annotations.SerializedName

data class GetTokenRequest(
    @SerializedName("code")
    val code: String,
    @SerializedName("client_device_id")
    val clientDeviceId: String,
    @SerializedName("client_id")
    val clientId: String,
    @SerializedName("client_secret")
    val clientSecret: String,
    @SerializedName("grant_type")
    val grantType: String
) {
    /**
     * Callers give only the code and the device ID. Client ID, client secret and grant type are
     * filled with fixed values, and the grant type is authorization_code.
     */
    constructor(
        codeWithHash: String, clientDeviceId: String
    ) : this(
        codeWithHash,
        clientDeviceId,
        "PPM_Native",
        "CLIENT_SECRET_PLACEHOLDER",
        "authorization_code"
    )
}
