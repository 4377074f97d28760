/*
 * Checks connectivity before every outgoing OkHttp request and fails the call with
 * NoNetworkException instead of sending it when the device is offline.
 */
package com.welsavex.opinionapp.data.remote.interceptors

import android.content.Context

import com.welsavex.opinionapp.data.remote.apierror.NoNetworkException
import com.welsavex.opinionapp.utils.Utils

import okhttp3.Interceptor
import okhttp3.Response

class RequestInterceptor(private val context: Context) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        if (!Utils.isConnectedToNetwork(context)) {
            throw NoNetworkException()
        }

        return chain.proceed(chain.request())
    }
}
