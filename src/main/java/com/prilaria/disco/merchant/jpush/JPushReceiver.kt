/*
 * Handles JPush SDK callbacks for this app; the connection, registration, alias and custom-message
 * callbacks only defer to the base class, and custom messages are also logged. A notification that
 * arrives is logged, and its extras JSON is parsed into a map inside a try. A notification that is
 * opened has its extras parsed with Gson into a map. If that map has a "type", the type and any
 * "uid" are put into a bundle and MainActivity is launched with it. MainActivity.onNewIntent reads
 * those keys and opens order details for type "7".
 */
package com.prilaria.disco.merchant.jpush

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log

import cn.jpush.android.api.CustomMessage
import cn.jpush.android.api.JPushMessage
import cn.jpush.android.api.NotificationMessage
import cn.jpush.android.service.JPushMessageReceiver

import com.prilaria.disco.merchant.ui.MainActivity
import com.google.gson.Gson

class JPushReceiver : JPushMessageReceiver() {

    private val TAG = "JPushReceiver"

    override fun onConnected(context: Context, connected: Boolean) {
        super.onConnected(context, connected)
    }

    override fun onRegister(context: Context, registrationId: String) {
        super.onRegister(context, registrationId)
    }

    override fun onAliasOperatorResult(context: Context, jPushMessage: JPushMessage) {
        super.onAliasOperatorResult(context, jPushMessage)
    }

    override fun onNotifyMessageArrived(context: Context, notificationMessage: NotificationMessage) {
        super.onNotifyMessageArrived(context, notificationMessage)
        Log.e(TAG, notificationMessage.toString())
        try {
            val map = Gson().fromJson(notificationMessage.notificationExtras, Map::class.java)
            val type = map["type"]
            if (type != null && type == "7") {
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onNotifyMessageOpened(context: Context, notificationMessage: NotificationMessage) {
        super.onNotifyMessageOpened(context, notificationMessage)
        Log.e(TAG, notificationMessage.toString())

        try {
            // Gson returns null for null or empty extras, so the lookup below throws and the catch
            // ends the call without launching anything.
            val map = Gson().fromJson(notificationMessage.notificationExtras, Map::class.java)
            val type = map["type"]
            if (type != null) {
                val intent = Intent(context, MainActivity::class.java)
                val bundle = Bundle()
                // A string "7" stays "7", but a JSON number 7 becomes "7.0", so only the string
                // form matches MainActivity's order case.
                bundle.putString("type", type.toString())
                val id = map["uid"]
                if (id != null) {
                    // Gson parses untyped JSON numbers as Double, so 42 arrives as 42.0 and is
                    // stored as 42L; a non-numeric uid throws here and nothing is launched.
                    bundle.putLong("uid", (id as Double).toLong())
                }
                intent.putExtras(bundle)
                // NEW_TASK is needed because the receiver's context is not an activity; CLEAR_TOP
                // removes activities above an existing MainActivity.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                context.startActivity(intent)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    override fun onMessage(context: Context, customMessage: CustomMessage) {
        super.onMessage(context, customMessage)
        Log.e(TAG, "onMessage")
    }

}
