// Stand-in for Firebase Cloud Messaging's message: the data that the sender put in it.
package com.google.firebase.messaging

class RemoteMessage(val data: MutableMap<String, String>)
