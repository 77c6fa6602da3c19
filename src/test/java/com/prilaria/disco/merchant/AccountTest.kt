package com.prilaria.disco.merchant

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ContextWrapper
import android.support.v4.app.Fragment
import android.text.Spanned
import android.text.style.ClickableSpan
import android.util.Base64
import android.view.View
import android.widget.TextView
import com.google.gson.JsonParser
import com.pelnotix.basic.router.SimpleRouter
import com.pelnotix.basic.ui.SimpleWebViewFragment
import com.prilaria.disco.merchant.data.DataManager
import com.prilaria.disco.merchant.data.UserViewModel
import com.prilaria.disco.merchant.data.model.User
import com.prilaria.disco.merchant.data.net.HttpManager
import com.prilaria.disco.merchant.ui.ApplyingFragment
import com.prilaria.disco.merchant.ui.MainFragment
import com.prilaria.disco.merchant.ui.apply.ApplyStepOneFragment
import com.prilaria.disco.merchant.ui.launcher.LauncherFragment
import com.prilaria.disco.merchant.ui.login.ForgetPasswordFragment
import com.prilaria.disco.merchant.ui.login.LoginFragment
import com.prilaria.disco.merchant.ui.login.RegisterFragment
import com.prilaria.disco.merchant.ui.settings.BasicInfoFragment
import com.prilaria.disco.merchant.ui.settings.SettingsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import retrofit2.HttpException

class AccountTest : TestBase() {
    private fun open(button: Int) {
        launch()
        waitForScreen<LauncherFragment>()
        click(button)
    }

    private fun login(mobile: String, password: String = "secret1") {
        type(R.id.phone_number, mobile)
        type(R.id.password, password)
        click(R.id.login)
    }

    private fun lastCode(mobile: String) = JsonParser().parse(admin("sms/last", "mobile" to mobile)).asJsonObject["data"].asString

    private fun alias() = activity.getSharedPreferences("jpush_stub", 0).getString("alias", null)

    /** Finds a shown screen even when a headless fragment (Glide's) sits last in the manager, where top() looks. */
    private inline fun <reified T : Fragment> shown(): T {
        waitFor(T::class.java.simpleName) { activity.supportFragmentManager.fragments.any { it is T && it.isVisible } }
        return activity.supportFragmentManager.fragments.first { it is T } as T
    }

    private fun stops(button: Int, message: String) {
        click(button)
        assertEquals(message, toast())
    }

    @Test
    fun registerOpensApplyStepOneForTheNewMerchant() {
        open(R.id.register)
        waitForScreen<RegisterFragment>()
        val link = view<TextView>(R.id.user_agreement)
        (link.text as Spanned).getSpans(0, link.text.length, ClickableSpan::class.java)[0].onClick(link)
        assertEquals(SimpleRouter.USER_AGREEMENT_URL, waitForScreen<SimpleWebViewFragment>().arguments!!.getString("url"))
        activity.onBackPressed()
        waitForScreen<RegisterFragment>()
        val mobile = newMobile()
        type(R.id.phone_number_edt, mobile)
        click(R.id.send_verify_code_tv)
        waitFor("countdown") { view<TextView>(R.id.send_verify_code_tv).text == "59s" }
        type(R.id.verify_code_edt, lastCode(mobile))
        type(R.id.password_edt, "secret1")
        view<TextView>(R.id.checkbox).performClick()
        click(R.id.confirm_btn)
        val step = waitForScreen<ApplyStepOneFragment>()
        assertEquals(mchId(mobile), step.arguments!!.getInt("userId"))
    }

    @Test
    fun registerAndLoginStopAtTheFirstBadField() {
        open(R.id.register)
        waitForScreen<RegisterFragment>()
        stops(R.id.confirm_btn, "您还未同意用户协议")
        view<TextView>(R.id.checkbox).performClick()
        stops(R.id.confirm_btn, "手机号码不能为空")
        type(R.id.phone_number_edt, "1390000000")
        stops(R.id.confirm_btn, "请输入正确的手机号码")
        type(R.id.phone_number_edt, newMobile())
        type(R.id.verify_code_edt, "123456")
        type(R.id.password_edt, " 12345 ")
        stops(R.id.confirm_btn, "密码长度为6~12位")
        activity.onBackPressed()
        waitForScreen<LauncherFragment>()
        click(R.id.login)
        waitForScreen<LoginFragment>()
        stops(R.id.login, "手机号码不能为空")
        type(R.id.phone_number, "139000000001")
        stops(R.id.login, "请输入正确的手机号码")
        type(R.id.phone_number, newMobile())
        stops(R.id.login, "密码不能为空")
    }

    @Test
    fun loginSavesTheUserSetsTheAliasAndOpensThePageForTheStatus() {
        for (status in 1..4) {
            val mobile = merchant(status)
            val id = mchId(mobile)
            open(R.id.login)
            waitForScreen<LoginFragment>()
            login(mobile)
            when (status) {
                1 -> assertEquals(id, waitForScreen<ApplyStepOneFragment>().arguments!!.getInt("userId"))
                4 -> waitForScreen<MainFragment>()
                else -> assertEquals(status, waitForScreen<ApplyingFragment>().arguments!!.getInt("status"))
            }
            val json = String(Base64.decode(activity.getSharedPreferences("_merchant_info", 0).getString("_merchant", ""), 0))
            val saved = com.prilaria.core.utils.JsonParser.deserializeByJson(json, User::class.java)!!
            assertEquals(listOf(status, id, true), listOf(saved.status, saved.mchId, saved.is_login))
            assertEquals("$id", alias())
        }
    }

    @Test
    fun resetPasswordLetsOnlyTheNewPasswordIn() {
        val mobile = merchant(4)
        open(R.id.login)
        waitForScreen<LoginFragment>()
        click(R.id.forget_password_tv)
        waitForScreen<ForgetPasswordFragment>()
        type(R.id.phone_number_edt, mobile)
        click(R.id.send_verify_code_tv)
        waitFor("countdown") { view<TextView>(R.id.send_verify_code_tv).text.endsWith("s") }
        type(R.id.verify_code_edt, lastCode(mobile))
        type(R.id.password_edt, "secret2")
        click(R.id.confirm_btn)
        waitForScreen<LoginFragment>()
        login(mobile)
        waitFor("refusal") { toast() == "手机号或密码错误" }
        login(mobile, "secret2")
        waitForScreen<MainFragment>()
    }

    @Test
    fun settingsShowBasicInfoAndLogoutReturnsToTheLauncher() {
        val mobile = merchant(4)
        open(R.id.login)
        waitForScreen<LoginFragment>()
        login(mobile)
        waitForScreen<MainFragment>()
        click(R.id.settings)
        waitForScreen<SettingsFragment>()
        click(R.id.basic_info)
        val info = shown<BasicInfoFragment>().view!!
        assertEquals(listOf("Shop $mobile", "酒吧", "Road 1", mobile),
                listOf(R.id.store_name_tv, R.id.store_type_tv, R.id.location_tv, R.id.tel_tv).map { info.findViewById<TextView>(it).text.toString() })
        activity.onBackPressed()
        shown<SettingsFragment>().view!!.findViewById<View>(R.id.logout).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitForScreen<LauncherFragment>()
        assertNull(alias())
        assertNull(UserViewModel.getUser())
    }

    @Test
    fun expiredTokenShowsOneDialogWhoseConfirmOpensTheLauncher() {
        val mobile = merchant(4)
        storeLogin(mobile, 4)
        admin("token/expire", "mobile" to mobile)
        launch()
        waitForScreen<MainFragment>()
        waitFor("answers") { HttpManager.ins.okHttpClient.dispatcher().runningCallsCount() == 0 }
        idle()
        // Activities of earlier tests stay registered for the broadcast: count this activity's dialogs only.
        val shown = ShadowDialog.getShownDialogs().filter { it !is ProgressDialog && (it.context as ContextWrapper).baseContext === activity }
        assertEquals(1, shown.size)
        (shown[0] as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitForScreen<LauncherFragment>()
        assertNull(UserViewModel.getUser())
    }

    @Test
    fun requestsCarryClientCredentialsOrTheUsersToken() {
        val mobile = merchant(4)
        assertTrue(DataManager.ins.getClassify().blockingFirst().isSuccessful)
        assertEquals(401, (runCatching { DataManager.ins.getMerchantDetails().blockingFirst() }.exceptionOrNull() as HttpException).code())
        storeLogin(mobile, 4)
        assertEquals(mobile, DataManager.ins.getMerchantDetails().blockingFirst().data!!.tel)
    }
}
