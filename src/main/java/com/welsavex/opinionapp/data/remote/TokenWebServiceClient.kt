/*
 * Builds the TokenWebService that token requests go through. provideWebService wraps the context
 * in a RequestInterceptor and puts it into an OkHttpClient with 30-second read and connect
 * timeouts. It then hands that client to a Retrofit instance with a Gson converter. Unlike the
 * user client, this client gets no authenticator.
 */
package com.welsavex.opinionapp.data.remote

import android.content.Context
import com.welsavex.opinionapp.data.remote.interceptors.RequestInterceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

class TokenWebServiceClient {

    companion object {

        fun provideWebService(context: Context): TokenWebService {
            val interceptor = RequestInterceptor(context)
            return provideRetrofit(provideDefaultOkHttpClient(interceptor))
                    .create(TokenWebService::class.java)
        }

        private fun provideRetrofit(client: OkHttpClient): Retrofit {
            // The base URL comes from the api.url system property when it is set, otherwise from
            // the built-in default, and the endpoint paths in TokenWebService resolve against it.
            return Retrofit.Builder()
                    .baseUrl(System.getProperty("api.url", "https://api.survey-panel.example/"))
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(client)
                    .build()
        }

        private fun provideDefaultOkHttpClient(interceptor: RequestInterceptor): OkHttpClient {
            val builder = OkHttpClient.Builder()
                    .addInterceptor(interceptor)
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
