package com.prilaria.disco.merchant

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.support.v4.app.Fragment
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.prilaria.disco.merchant.data.DataManager
import com.prilaria.disco.merchant.data.UserViewModel
import com.prilaria.disco.merchant.data.model.User
import com.prilaria.disco.merchant.data.net.HttpManager
import com.prilaria.disco.merchant.ui.MainActivity
import com.prilaria.disco.merchant.ui.MainFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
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
    var controller: ActivityController<MainActivity>? = null
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun prepare() {
        startServer()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        UserViewModel.clear()
    }

    /** Ends the activity, so its logout receiver leaves the process-wide broadcast manager. */
    @After
    fun finish() {
        controller?.pause()?.stop()?.destroy()
    }

    /** Starts MainActivity, ending the one started before. */
    fun launch(): MainActivity {
        finish()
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

    /** The fragment the user sees: the last visible one with a view (Glide and RxPermissions add view-less ones). */
    fun top(): Fragment? = activity.supportFragmentManager.fragments.lastOrNull { it.isAdded && !it.isHidden && it.view != null }

    inline fun <reified T : Fragment> waitForScreen(timeoutMs: Long = 15000): T {
        waitFor(T::class.java.simpleName, timeoutMs) { top() is T }
        return top() as T
    }

    fun <T : View> view(id: Int): T = top()!!.view!!.findViewById<T>(id)!!

    fun click(id: Int) {
        assertTrue(view<View>(id).performClick())
        idle()
    }

    fun type(id: Int, text: String) = view<EditText>(id).setText(text)

    fun text(id: Int) = view<TextView>(id).text.toString()

    fun back() {
        activity.onBackPressed()
        idle()
    }

    fun clickLink(id: Int) {
        val t = view<TextView>(id)
        (t.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java)[0].onClick(t) }
    }

    fun login(mobile: String, password: String = "secret1") {
        type(R.id.phone_number, mobile)
        type(R.id.password, password)
        click(R.id.login)
    }

    /** A new approved merchant (or the given one), logged in, on the dashboard; before runs ahead of the launch. */
    fun dashboard(mobile: String = merchant(4), before: (String) -> Unit = {}): String {
        storeLogin(mobile, 4)
        before(mobile)
        launch()
        waitForScreen<MainFragment>()
        waitForAnswers()
        return mobile
    }

    /** Waits until no request runs and no answer waits on the main looper (MainFragment asks twice as it opens), then idles. */
    fun waitForAnswers() {
        waitFor("answers") { HttpManager.ins.okHttpClient.dispatcher().runningCallsCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle }
        idle()
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** The alert dialog on screen (progress dialogs aside). */
    fun dialog() = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it !is ProgressDialog } as AlertDialog?

    /** A new PNG file: a QR code of the text, or a blank image when there is none. */
    fun png(qr: String? = null): File {
        val m = qr?.let { QRCodeWriter().encode(it, BarcodeFormat.QR_CODE, 300, 300) }
        val px = IntArray(300 * 300) { if (m != null && m[it % 300, it / 300]) Color.BLACK else Color.WHITE }
        val b = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).apply { setPixels(px, 0, 300, 0, 0, 300, 300) }
        return File.createTempFile("image", ".png", app.cacheDir).apply { outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    /** Answers the system image picker the screen has just opened with the file. */
    fun pick(file: File) {
        val asked = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.action)
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle()
    }

    /** The screen as a person sees it: the fragment's name and its visible texts. */
    fun screen(): String {
        val f = top() ?: return "(none)"
        return f.javaClass.simpleName + " " + shownViews(f.view!!).filterIsInstance<TextView>().filter { it.text.isNotBlank() }.map { it.text.toString() }
    }

    companion object {

        /** A new mobile number; the counter lives in a system property, which every Robolectric sandbox shares. */
        fun newMobile(): String {
            val n = (System.getProperty("test.mobile")?.toLong() ?: System.currentTimeMillis()) + 1
            System.setProperty("test.mobile", n.toString())
            return "139" + String.format("%08d", n % 100000000)
        }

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

        /** A customer's booking at the merchant; returns the order's id. */
        fun book(mobile: String, amount: Any, vararg more: Pair<String, Any>) = JsonParser().parse(admin("orders/book", "mobile" to mobile,
                "amount" to amount, "phone" to "13800000000", "goodsName" to "Set $amount", "fullname" to "Wang", "salutation" to "先生",
                "number" to 2, *more)).asJsonObject["data"].asInt

        /** A payment QR asked for through the app's DataManager (as ReceiptFragment does), then paid by the customer. */
        fun payQr(amount: Any, way: Int) {
            val qr = DataManager.ins.getQrcode(mapOf("foodPrice" to "$amount", "winePrice" to "0", "paymentWay" to "$way")).blockingFirst()
            admin("pay", "outTradeNo" to qr.data!!.outTradeNo)
        }

        /** The visible views under root, root first. */
        fun shownViews(root: View): List<View> = if (root.visibility != View.VISIBLE) emptyList()
                else listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { shownViews(g.getChildAt(it)) } } ?: emptyList())

        fun withText(root: View, text: String) = shownViews(root).first { it is TextView && it.text.toString() == text }

        private val basic = "Basic " + java.util.Base64.getEncoder().encodeToString("merchant-android:merchant-secret".toByteArray())

        fun smsCode(mobile: String, type: String): String {
            call("POST", "sms/code", mapOf("mobile" to mobile, "smsType" to type), basic)
            return lastCode(mobile)
        }

        fun lastCode(mobile: String) = JsonParser().parse(admin("sms/last", "mobile" to mobile)).asJsonObject["data"].asString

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

        /** The merchant's details as the server keeps them. */
        fun details(mobile: String): JsonObject = JsonParser().parse(call("GET", "merchant/details",
                auth = "bearer " + token(mobile, "secret1")["access_token"].asString)).asJsonObject["data"].asJsonObject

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
