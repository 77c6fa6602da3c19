package com.prilaria.disco.merchant

import android.Manifest
import android.os.Looper
import android.support.v4.app.Fragment
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.prilaria.disco.merchant.data.UserViewModel
import com.prilaria.disco.merchant.data.model.User
import com.prilaria.disco.merchant.ui.MainActivity
import com.google.gson.JsonParser
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.net.URLEncoder
import java.time.Duration

/** Starts the stand-in server once, drives MainActivity and talks to the server as the outside parties. */
@RunWith(RobolectricTestRunner::class)
abstract class TestBase {
    lateinit var activity: MainActivity
    private var controller: ActivityController<MainActivity>? = null

    @Before
    fun prepare() {
        startServer()
        shadowOf(RuntimeEnvironment()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        UserViewModel.clear()
    }

    /** Ends the activity, so its logout receiver leaves the process-wide broadcast manager. */
    @After
    fun finish() {
        controller?.pause()?.stop()?.destroy()
    }

    private fun RuntimeEnvironment() = org.robolectric.RuntimeEnvironment.getApplication()

    fun launch(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller!!.get()
        idle()
        return activity
    }

    /** Runs the main looper (advancing its clock) until the condition holds, or fails after the timeout. */
    fun waitFor(what: String, timeoutMs: Long = 15000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (cond()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what; screen: ${screen()}; toast: ${toast()}")
            Thread.sleep(20)
        }
    }

    fun idle(ms: Long = 300) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The fragment the user sees: the last visible one in the activity's stack. */
    fun top(): Fragment? = activity.supportFragmentManager.fragments.lastOrNull { it.isAdded && !it.isHidden && it.view != null }

    inline fun <reified T : Fragment> waitForScreen(timeoutMs: Long = 15000): T {
        waitFor(T::class.java.simpleName, timeoutMs) { top() is T && top()!!.view != null }
        return top() as T
    }

    fun <T : View> view(id: Int): T = top()!!.view!!.findViewById<T>(id)!!

    fun click(id: Int) {
        assertTrue(view<View>(id).performClick())
        idle()
    }

    fun type(id: Int, text: String) = view<EditText>(id).setText(text)

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** The screen as a person sees it: the fragment's name and its visible texts. */
    fun screen(): String {
        val f = top() ?: return "(none)"
        val texts = ArrayList<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotBlank()) texts.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        f.view?.let { walk(it) }
        return f.javaClass.simpleName + " " + texts
    }

    companion object {
        private var counter = (System.currentTimeMillis() / 1000 % 100000).toInt() * 100

        fun newMobile() = "139" + String.format("%08d", counter++)

        fun startServer() {
            if (listening()) return
            val java = File(System.getProperty("java.home"), "bin/java").path
            ProcessBuilder(java, "-Dstub.keystore=" + System.getProperty("stub.keystore"), "-cp", "target/classes",
                    "com.prilaria.stub.server.StubServer")
                    .redirectErrorStream(true).redirectOutput(File("target/stub-server.log")).start()
                    .also { p -> Runtime.getRuntime().addShutdownHook(Thread { p.destroy() }) }
            val end = System.currentTimeMillis() + 20000
            while (!listening()) {
                if (System.currentTimeMillis() > end) throw IllegalStateException("stand-in server did not start")
                Thread.sleep(100)
            }
        }

        private fun listening() = try {
            Socket().use { it.connect(InetSocketAddress("127.0.0.1", 443), 500) }; true
        } catch (e: Exception) {
            false
        }

        /** A call to the stand-in server as the outside parties (or as the app, with the given authorization). */
        fun call(method: String, path: String, params: Map<String, Any> = emptyMap(), auth: String? = null, body: ByteArray? = null): String {
            val query = params.entries.joinToString("&") { it.key + "=" + URLEncoder.encode(it.value.toString(), "UTF-8") }
            val c = URL("https://merchant-api.example/$path" + if (query.isEmpty()) "" else "?$query").openConnection() as HttpURLConnection
            c.requestMethod = method
            if (auth != null) c.setRequestProperty("Authorization", auth)
            if (body != null) {
                c.doOutput = true
                c.outputStream.use { it.write(body) }
            }
            return (if (c.responseCode < 400) c.inputStream else c.errorStream).use { String(it.readBytes()) }
        }

        fun admin(path: String, vararg params: Pair<String, Any>) = call("POST", "admin/$path", mapOf(*params))

        private val basic = "Basic " + java.util.Base64.getEncoder().encodeToString("merchant-android:merchant-secret".toByteArray())

        fun smsCode(mobile: String, type: String): String {
            call("POST", "sms/code", mapOf("mobile" to mobile, "smsType" to type), basic)
            return admin("sms/last", "mobile" to mobile).let { JsonParser().parse(it).asJsonObject["data"].asString }
        }

        /** A merchant registered (and, for status above 1, applied and reviewed) at the server; returns its mobile. */
        fun merchant(status: Int, password: String = "secret1"): String {
            val mobile = newMobile()
            call("POST", "merchant/register", mapOf("mobile" to mobile, "digit" to smsCode(mobile, "REG"), "password" to password), basic)
            if (status >= 2) call("POST", "merchant/apply", mapOf("id" to mchId(mobile, password), "name" to "Shop $mobile", "classifyId" to 1,
                    "address" to "Road 1", "longitude" to 104.07, "latitude" to 30.65, "city" to "成都市", "logo" to "logo.png",
                    "businessLicense" to "bl.png", "hygienicLicense" to "hl.png", "contactName" to "Lee", "contactMobile" to mobile), basic)
            if (status == 3) admin("merchant/reject", "mobile" to mobile)
            if (status == 4) admin("merchant/approve", "mobile" to mobile)
            return mobile
        }

        private fun token(mobile: String, password: String) = JsonParser().parse(call("POST", "oauth/token",
                mapOf("grant_type" to "password", "username" to mobile, "password" to password), basic)).asJsonObject

        fun mchId(mobile: String, password: String = "secret1") = token(mobile, password)["mchId"].asInt

        /** Stores a logged-in user as LoginFragment does, so the app starts past the login. */
        fun storeLogin(mobile: String, status: Int, password: String = "secret1"): User {
            val t = token(mobile, password)
            val user = User(t["access_token"].asString, t["token_type"].asString, t["refresh_token"].asString, t["expires_in"].asInt,
                    t["scope"].asString, status, t["mchId"].asInt, true)
            UserViewModel.saveUserInfo(user)
            return user
        }
    }
}
