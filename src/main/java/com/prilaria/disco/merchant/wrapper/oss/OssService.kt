/*
 * Wraps an OSS client for image uploads. The SDK calls the credential provider when it needs a
 * token. The provider fetches JSON from stsServerUrl, adding an Authorization header if one is
 * given, and turns it into an OSSFederationToken. asyncPutImage sends one file to
 * Configs.OSS_BUCKET under the given key and reposts either outcome to the listener.
 */
package com.prilaria.disco.merchant.wrapper.oss

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.prilaria.disco.merchant.data.Configs
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** Uploads local images with temporary credentials read from stsServerUrl; the listener hears back on the main thread. */
class OssService(context: Context, private val stsServerUrl: String, private val authorization: String, private val listener: OssUploadListener) {

    private val mainHandler = Handler(Looper.getMainLooper())

    private val oss = OSSClient(context.applicationContext, Configs.OSS_ENDPOINT, object : OSSFederationCredentialProvider() {
        override fun getFederationToken(): OSSFederationToken {
            try {
                val conn = URL(stsServerUrl).openConnection() as HttpURLConnection
                // An empty authorization sends no header at all.
                if (authorization.isNotEmpty()) conn.setRequestProperty("Authorization", authorization)
                val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                // StatusCode is read from the JSON body, not from the HTTP status; a missing field
                // reads as 0 and fails too.
                if (json.optInt("StatusCode") != 200) throw ClientException("STS answered " + json.optInt("StatusCode"))
                return OSSFederationToken(json.getString("AccessKeyId"), json.getString("AccessKeySecret"),
                        json.getString("SecurityToken"), json.getString("Expiration"))
            } catch (e: ClientException) {
                // Rethrown as is, so the status error is not wrapped twice.
                throw e
            } catch (e: Exception) {
                // I/O and JSON errors, e.g. a missing AccessKeyId, are wrapped as ClientException.
                throw ClientException(e)
            }
        }
    })

    fun asyncPutImage(objectKey: String, localPath: String, requestCode: Int) {
        oss.asyncPutObject(PutObjectRequest(Configs.OSS_BUCKET, objectKey, localPath),
                object : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
                    override fun onSuccess(request: PutObjectRequest?, result: PutObjectResult?) {
                        // Callbacks arrive on an SDK thread, so the listener is reached through
                        // the main-looper handler.
                        mainHandler.post { listener.uploadComplete(objectKey, requestCode) }
                    }

                    override fun onFailure(request: PutObjectRequest?, clientException: ClientException?, serviceException: ServiceException?) {
                        // The client error wins when both are present; with neither, a fixed text
                        // is sent.
                        val msg = (clientException ?: serviceException)?.message ?: "upload failed"
                        mainHandler.post { listener.onFailure(msg) }
                    }
                })
    }
}
