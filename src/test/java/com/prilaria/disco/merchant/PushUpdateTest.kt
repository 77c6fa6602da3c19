/*
 * Drives the push receivers and the update check through broadcasts and the server. A tapped
 * notification opens its order, and incoming messages are logged and start the push service only
 * when the activity manager does not list it. A release is then offered, declined, forced and
 * downloaded. Each broadcast is followed by idling so receivers run before the assertions, and the
 * update test counts lines in the shared server log and removes its release in finally.
 */
package com.prilaria.disco.merchant

import android.app.ActivityManager
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.view.View
import cn.jpush.android.service.JPushMessageReceiver.ACTION
import cn.jpush.android.service.JPushMessageReceiver.EXTRA_CALLBACK
import cn.jpush.android.service.JPushMessageReceiver.EXTRA_EXTRA
import cn.jpush.android.service.PushService
import com.prilaria.disco.merchant.ui.MainActivity
import com.prilaria.disco.merchant.ui.OrderDetailsFragment
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

class PushUpdateTest : TestBase() {
    /** A broadcast as the push service sends it to the app's receivers. */
    private fun send(action: String, vararg extras: Pair<String, String>) {
        // setPackage keeps the broadcast inside this app, and adding the package-name category
        // means only intent filters that list that category can match it.
        app.sendBroadcast(Intent(action).setPackage(app.packageName).addCategory(app.packageName)
                .apply { extras.forEach { putExtra(it.first, it.second) } })
        idle()
    }

    @Test
    fun notificationTapOpensOrder() {
        val mobile = merchant(4)
        val id = book(mobile, 66)
        dashboard(mobile)
        fun tap(extras: String) = send(ACTION, EXTRA_CALLBACK to "onNotifyMessageOpened", EXTRA_EXTRA to extras)
        // Without a type field the tap opens nothing; the next tap adds type 7 and must start
        // MainActivity.
        tap("""{"uid":$id}""")
        assertNull(shadowOf(app).nextStartedActivity)
        tap("""{"type":"7","uid":$id}""")
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        // Robolectric only records the started intent; handing it to the running activity's
        // controller delivers it as a new intent, which opens the order.
        controller!!.newIntent(started)
        waitForScreen<OrderDetailsFragment>()
        waitFor("order $id") { text(R.id.goods_name) == "Set 66" }
        assertEquals("¥66.0", text(R.id.amount))
    }

    @Test
    fun receiverLogsAndKeepsPushServiceRunning() {
        val p = "cn.jpush.android."
        fun both() {
            send(p + "intent.MESSAGE_RECEIVED", p + "TITLE" to "T", p + "MESSAGE" to "M", p + "EXTRA" to "{}")
            send(p + "intent.NOTIFICATION_RECEIVED", p + "NOTIFICATION_CONTENT_TITLE" to "N", p + "ALERT" to "C", p + "EXTRA" to "{}")
        }
        both()
        assertEquals(listOf("自定义消息  title: T  message: M  extra: {}", "通知消息  title: N  content: C extra: {}"),
                ShadowLog.getLogsForTag("MyJPushReceiver").map { it.msg })
        val push = ComponentName(app, PushService::class.java)
        assertEquals(push, shadowOf(app).nextStartedService.component)
        shadowOf(app).clearStartedServices()
        // With PushService reported as running, the same two broadcasts must start no service.
        shadowOf(app.getSystemService(ActivityManager::class.java))
                .setServices(listOf(ActivityManager.RunningServiceInfo().apply { service = push }))
        both()
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun updateOfferedThenDownloaded() {
        // The server log is shared, so checks are counted from a baseline taken before launch.
        fun versionChecks() = File("target/stub-server.log").readLines().count { "/app/version" in it }
        val checks = versionChecks()
        launch()
        var rounds = 0
        // The && evaluates ++rounds only once the new check is logged, so the loop runs ten more
        // rounds after it, giving the answer time to arrive before asserting that no dialog
        // appeared.
        waitFor("version check") { versionChecks() > checks && ++rounds > 10 }
        assertNull(dialog())

        // Bytes cycle from 0 to 255 and wrap, so index 300 holds 44; the downloaded file must
        // match them exactly.
        val apk = ByteArray(200000) { it.toByte() }
        try {
            call("PUT", "admin/releases/m.apk", mapOf("version" to "99.0", "compulsion" to 0), body = apk)
            launch()
            waitFor("update offered") { dialog() != null }
            assertEquals("1.新增功能\n2.优化显示\n3.修复已知bug", shadowOf(dialog()).message.toString())
            dialog()!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
            idle()
            assertNull(dialog())
            assertFalse(activity.isFinishing)

            call("PUT", "admin/releases/m.apk", mapOf("version" to "99.1", "compulsion" to 1), body = apk)
            launch()
            waitFor("forced update offered") { dialog() != null }
            assertEquals(View.GONE, dialog()!!.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
            dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            waitFor("download done") { activity.isFinishing }
            assertArrayEquals(apk, File(activity.externalCacheDir, "Merchant.apk").readBytes())
        } finally {
            call("DELETE", "admin/releases/m.apk")
        }
    }
}
