// Stand-in for Firebase's instance id: the push token is made on the device, once a process.
package com.google.firebase.iid

import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseInstanceId private constructor() {

    private val token = UUID.randomUUID().toString()

    val instanceId: Task<InstanceIdResult>
        get() = Task(InstanceIdResult(token))

    companion object {
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance(): FirebaseInstanceId = instance
    }
}

class InstanceIdResult(val token: String)
