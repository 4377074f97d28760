/*
 * Carries Android and advertising IDs under Gson keys AndroidId and AndroidAdId.
 */
package com.welsavex.opinionapp.entities.request

import com.google.gson.annotations.SerializedName

data class DeviceIds(
    @SerializedName("AndroidId")
    val androidId: String,
    @SerializedName("AndroidAdId")
    val androidAdId: String
) {
}
