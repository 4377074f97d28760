package com.welsavex.opinionapp.data.local

import java.security.KeyStore
import java.security.KeyStoreException

/**
 * Reads the refresh token that the app's earlier Xamarin version kept in the KeyStore, as the
 * bytes of a secret-key entry, so that its users stay logged in.
 */
class XamarinKeyStore(private val keyStore: KeyStore) {

    fun getUserRefreshToken(): String? {
        return try {
            loadKeyStore()
            keyStore.getKey(REFRESH_TOKEN_ALIAS, PASSWORD)?.encoded?.let { String(it, Charsets.UTF_8) }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * A KeyStore that was loaded already keeps its entries; loading it again would drop them.
     */
    private fun loadKeyStore() {
        try {
            keyStore.size()
        } catch (e: KeyStoreException) {
            keyStore.load(null)
        }
    }

    companion object {
        const val REFRESH_TOKEN_ALIAS = "refresh_token"
        val PASSWORD = CharArray(0)
    }
}
