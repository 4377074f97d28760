// Stand-in for Play services' advertising id: an id made on the device once and kept in its own
// preferences.
package com.google.android.gms.ads.identifier

import android.content.Context
import java.util.UUID

object AdvertisingIdClient {

    private const val PREFERENCES = "advertising_id"

    @JvmStatic
    fun getAdvertisingIdInfo(context: Context): Info {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        val id = preferences.getString(PREFERENCES, null)
                ?: UUID.randomUUID().toString().also { preferences.edit().putString(PREFERENCES, it).apply() }
        return Info(id)
    }

    class Info(val id: String)
}
