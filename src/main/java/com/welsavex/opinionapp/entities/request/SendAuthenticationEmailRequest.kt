package com.welsavex.opinionapp.entities.request

import com.google.gson.annotations.SerializedName

/**
 * Gson takes the JSON keys from the PascalCase annotations. Renaming a property leaves the body
 * unchanged, while editing an annotation changes what the server receives.
 */
data class SendAuthenticationEmailRequest(
   @SerializedName("EmailAddress")
    val emailAddress: String,
    // Client id
    @SerializedName("ClientId")
    val clientId: String,
    @SerializedName("ClientSecret")
    val clientSecret: String,
    @SerializedName("ClientDeviceId")
    val clientDeviceId: String,
    @SerializedName("SendToEmailAddress")
    val sendToEmailAddress: String
){

    // Sends the authentication email to the same address it is requested for.
    constructor(emailAddress: String, clientDeviceId: String) : this(
        emailAddress,
        "YOUR_CLIENT_ID", /* clientId */
        "YOUR_CLIENT_SECRET", /* clientSecret */
        clientDeviceId,
        emailAddress,
    )
}
