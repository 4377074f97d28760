/*
 * Builds the UserWebService used for authenticated user calls. provideWebService combines a
 * RequestInterceptor and a TokenAuthenticator into one OkHttpClient with 30-second timeouts and
 * wraps it in a Gson-backed Retrofit. The authenticator is given local storage and the token web
 * service, so the token service must be built before this one.
 */
package com.welsavex.opinionapp.data.remote

import android.content.Context
import com.welsavex.opinionapp.data.local.LocalStorage
import com.welsavex.opinionapp.data.remote.interceptors.RequestInterceptor
import com.welsavex.opinionapp.data.remote.interceptors.TokenAuthenticator
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

class UserWebServiceClient {

    companion object {

        fun provideWebService(context: Context, storage: LocalStorage, webService: TokenWebService): UserWebService {
            val interceptor = RequestInterceptor(context)
            val authenticator = TokenAuthenticator(storage, webService, context)
            return provideRetrofit(provideDefaultOkHttpClient(interceptor, authenticator))
                    .create(UserWebService::class.java)
        }

        private fun provideRetrofit(client: OkHttpClient): Retrofit {
            return Retrofit.Builder()
                    .baseUrl(System.getProperty("api.url", "https://api.survey-panel.example/") + "individual/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(client)
                    .build()
        }

        private fun provideDefaultOkHttpClient(interceptor: RequestInterceptor, tokenAuth: TokenAuthenticator): OkHttpClient {
            val builder = OkHttpClient.Builder()
                    .addInterceptor(interceptor)
                    .authenticator(tokenAuth)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .connectTimeout(30, TimeUnit.SECONDS)

            addLoggingInterceptorToOkHttpClient(builder)

            return builder.build()
        }

        // No logging interceptor is added.
        private fun addLoggingInterceptorToOkHttpClient(builder: OkHttpClient.Builder) {
        }
    }
}
