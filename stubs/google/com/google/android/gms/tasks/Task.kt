// Stand-in for Play services' Task: here the result is there at once, and the listener is called
// as it is added.
package com.google.android.gms.tasks

class Task<T>(private val result: T) {

    fun addOnSuccessListener(listener: (T) -> Unit): Task<T> {
        listener(result)
        return this
    }
}
