/*
 * Keeps one FCM token in memory, fetched once at construction and replaced by later FCMToken
 * writes.
 */
package com.welsavex.opinionapp.messaging

import com.google.firebase.iid.FirebaseInstanceId

/**
 * Holds the FCM token, shared with [MessagingService]
 */
class TokenHolder {
    private var token: String? = null

    init {
        // The fetch is asynchronous, so FCMToken reads null until it succeeds.
        FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener { instanceIdResult ->
            token = instanceIdResult.token
        }
    }

    internal var FCMToken: String?
        get() = token
        set(value) {
            token = value
        }
}
