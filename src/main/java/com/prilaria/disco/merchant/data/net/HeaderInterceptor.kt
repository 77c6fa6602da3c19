/*
 * Rewrites each outgoing OkHttp request to add a form content type, an API version header, an
 * escaped User-Agent and an Authorization header. If UserViewModel reports a login, Authorization
 * uses the stored token type and access token; otherwise it sends Basic credentials built from the
 * configured client id and secret.
 */
package com.prilaria.disco.merchant.data.net

import android.os.Build
import android.text.TextUtils
import android.webkit.WebSettings

import com.prilaria.core.app.Spirit
import com.prilaria.core.security.crypto.Base64Utils
import com.prilaria.disco.merchant.data.Configs
import com.prilaria.disco.merchant.data.UserViewModel

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Response

/**
 * 添加头部请求的拦截器
 */
class HeaderInterceptor : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()

        builder.addHeader("Content-Type", "application/x-www-form-urlencoded")
        builder.addHeader("X-disco-mch-api-v", "1.0.0")
        // Removing first makes the added value replace any existing User-Agent rather than sit
        // beside it.
        builder.removeHeader("User-Agent")
        // UA 优化
        builder.addHeader("User-Agent", getUserAgent())

        if (UserViewModel.isLogin()) {
            // Requires getUser to be non-null whenever isLogin is true, or the !! throws.
            builder.addHeader("Authorization", UserViewModel.getUser()!!.token_type + " " + UserViewModel.getUser()!!.access_token)
        } else {
            val credentials = Configs.CLIENT_ID + ":" + Configs.CLIENT_SECRET
            builder.addHeader("Authorization", "Basic " + Base64Utils.encode(credentials.toByteArray()))
        }

        return chain.proceed(builder.build())
    }

    /**
     * Empty means not yet computed; after the first call each request reuses this value.
     */
    private var mUserAgent = ""

    private fun getUserAgent(): String {
        if (!TextUtils.isEmpty(mUserAgent)) {
            return mUserAgent
        }

        var userAgent: String? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                userAgent = WebSettings.getDefaultUserAgent(Spirit.applicationContext)
            } catch (e: Exception) {
                userAgent = System.getProperty("http.agent")
            }

        } else {
            userAgent = System.getProperty("http.agent")
        }
        val sb = StringBuffer()
        for (i in 0 until userAgent!!.length) {
            val c = userAgent[i]
            if (c <= '\u001f' || c >= '\u007f') {
                sb.append(String.format("\\u%04x", c.toInt()))
            } else {
                sb.append(c)
            }
        }
        mUserAgent = sb.toString()
        return mUserAgent
    }

}
