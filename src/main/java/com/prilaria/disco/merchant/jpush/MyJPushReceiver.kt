/*
 * Receives JPush broadcasts and first ensures the SDK's PushService is running, starting it when
 * isServiceRunning does not find it. It then logs title, body and extras for custom-message and
 * notification-received actions; the opened action does nothing. Those two actions read extras
 * with !!, so they need a non-null extras bundle.
 */
package com.prilaria.disco.merchant.jpush

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import cn.jpush.android.service.PushService

class MyJPushReceiver : BroadcastReceiver() {

    val TAG = javaClass.simpleName

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null) {
            // A null context stops handling here, before the service check or any logging.
            throw NullPointerException()
        }
        val serviceClass = PushService::class.java
        // The name checked is PushService's fully qualified class name, so the check and the start
        // refer to the same class.
        if (!isServiceRunning(context, "cn.jpush.android.service.PushService")) {
            context.startService(Intent(context, serviceClass))
        }
        when (intent?.action) {
            "cn.jpush.android.intent.MESSAGE_RECEIVED" -> {
                val title = intent.extras!!.getString("cn.jpush.android.TITLE")
                val message = intent.extras!!.getString("cn.jpush.android.MESSAGE")
                val extra = intent.extras!!.getString("cn.jpush.android.EXTRA")
                Log.i(TAG, "自定义消息  title: $title  message: $message  extra: $extra")
            }
            "cn.jpush.android.intent.NOTIFICATION_RECEIVED" -> {
                val title = intent.extras!!.getString("cn.jpush.android.NOTIFICATION_CONTENT_TITLE")
                val content = intent.extras!!.getString("cn.jpush.android.ALERT")
                val extra = intent.extras!!.getString("cn.jpush.android.EXTRA")
                Log.i(TAG, "通知消息  title: $title  content: $content extra: $extra")
            }
            "cn.jpush.android.intent.NOTIFICATION_OPENED" -> {
            }
        }
    }

    /**
     * Scans at most 30 running services and counts a match when a service class name contains
     * className, so a longer name that embeds it also counts. If the service is beyond those 30 it
     * is reported as not running and onReceive starts it again.
     */
    fun isServiceRunning(mContext: Context, className: String): Boolean {
        var isRunning = false
        val activityManager = mContext
                .getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val servicesList = activityManager
                .getRunningServices(30)
        // With no services listed, the loop and its logging are skipped.
        if (servicesList.size <= 0) {
            return false
        }
        Log.e("OnlineService：", className)
        for (si in servicesList) {
            Log.e("serviceName：", si.service.className)
            if (si.service.className.contains(className)) {
                isRunning = true
                break
            }
        }
        return isRunning
    }
}
