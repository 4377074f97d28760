package com.welsavex.opinionapp.entities.request

import com.google.gson.annotations.SerializedName

/**
 * Request model for registering device IDs with the server.
 *
 * @property deviceIds The device identifiers to register.
 */
data class RegisterDeviceIdsRequest(
    @SerializedName("DeviceIds")
    val deviceIds: DeviceIds,
)
