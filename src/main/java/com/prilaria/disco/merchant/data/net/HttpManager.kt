/*
 * Lazily builds one shared OkHttpClient and Retrofit pair and creates service proxies from it.
 * Retrofit takes its base URL from Spirit.apiHost and uses that client, which gets 20-second
 * timeouts, optional custom TLS settings and Spirit's interceptors. Both are built on first use,
 * so Spirit must be configured before the first create call.
 */
package com.prilaria.disco.merchant.data.net

import com.prilaria.core.app.Spirit

import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

class HttpManager private constructor() {

    /**
     * 单例管理类
     */
    companion object {
        /**
         * The holder object is initialized on first access, so the JVM creates the instance once
         * and thread-safely.
         */
        val ins: HttpManager
            get() = SingletonHolder.INS
    }

    val okHttpClient: OkHttpClient by lazy {
        initOkHttp()
    }

    val retrofit: Retrofit by lazy {
        initRetrofit()
    }

    private fun initRetrofit(): Retrofit {
        // createAsync makes the RxJava observables run calls through OkHttp's asynchronous
        // enqueue.
        return Retrofit.Builder()
                .baseUrl(Spirit.apiHost)
                .client(okHttpClient)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createAsync())
                .addConverterFactory(GsonConverterFactory.create())
                .addConverterFactory(ScalarsConverterFactory.create())
                .build()
    }

    private fun initOkHttp(): OkHttpClient {
        val builder = OkHttpClient.Builder()
        builder.readTimeout(20000L, TimeUnit.MILLISECONDS)
        builder.connectTimeout(20000L, TimeUnit.MILLISECONDS)

        val httpsParams = Spirit.httpsParams
        if (null != httpsParams) {
            builder.sslSocketFactory(httpsParams.sSLSocketFactory, httpsParams.trustManager)
        }

        val interceptors = Spirit.interceptors
        if (null != interceptors && !interceptors.isEmpty()) {
            for (interceptor: Interceptor in interceptors) {
                builder.addInterceptor(interceptor)
            }
        }

        // Added after Spirit's interceptors; at level NONE it logs nothing.
        builder.addInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.NONE))

        return builder.build()
    }

    fun <T> create(service: Class<T>) = retrofit.create(service)

    private object SingletonHolder {
        val INS = HttpManager()
    }

}
