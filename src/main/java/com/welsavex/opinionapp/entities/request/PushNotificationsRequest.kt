/*
 * Builds the body that registers a notification token for the given panelist IDs and email.
 */
package com.welsavex.opinionapp.entities.request

import com.google.gson.annotations.SerializedName

/**
 * By default we are setting Platform as Gcm and IsDebug as false.
 */
data class PushNotificationsRequest(
    @SerializedName("Platform") val platform: String,
    @SerializedName("Token") val token: String,
    @SerializedName("RegistrationId") val registrationId: String?,
    @SerializedName("PanelistIds") val panelistIds: List<Long>,
    @SerializedName("Email") val email: String,
    @SerializedName("IsDebug") val isDebug: Boolean
) {
    /**
     * Takes its arguments in a different order from the primary constructor and maps
     * notificationToken to token. registrationId may be null and is passed through as it is.
     */
    constructor(
        email: String,
        notificationToken: String,
        panelistIds: List<Long>,
        registrationId: String?
    ) : this(
        "Gcm",
        notificationToken,
        registrationId,
        panelistIds,
        email,
        false,
    )
}
