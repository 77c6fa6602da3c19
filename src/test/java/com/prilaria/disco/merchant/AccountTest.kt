/*
 * Drives the account screens end to end through TestBase helpers: each test launches the activity,
 * waits for a fragment to reach the top, types and clicks by view id, then checks toasts, fragment
 * arguments or saved preferences. Registration, login, password reset, settings, logout and token
 * expiry are covered. Accounts come from newMobile or merchant(status), and mchId gives the id
 * each number should map to. Steps must run in screen order, because each waitForScreen call
 * blocks until the previous click's navigation has landed. One test swaps RxJava's global error
 * handler and restores it in finally, so later tests keep the default.
 */
package com.prilaria.disco.merchant

import android.app.AlertDialog
import android.app.ProgressDialog
import android.util.Base64
import android.widget.TextView
import com.pelnotix.basic.router.SimpleRouter
import com.pelnotix.basic.ui.SimpleWebViewFragment
import com.prilaria.disco.merchant.data.DataManager
import com.prilaria.disco.merchant.data.UserViewModel
import com.prilaria.disco.merchant.data.model.User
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
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import io.reactivex.plugins.RxJavaPlugins
import org.robolectric.shadows.ShadowDialog
import retrofit2.HttpException

class AccountTest : TestBase() {
    /**
     * Every flow starts from a freshly launched launcher screen, tapping one of its buttons.
     */
    private fun open(button: Int) {
        launch()
        waitForScreen<LauncherFragment>()
        click(button)
    }

    /**
     * Reads the alias saved in the jpush_stub preferences; null means no alias is set, which the
     * logout test expects.
     */
    private fun alias() = activity.getSharedPreferences("jpush_stub", 0).getString("alias", null)

    /**
     * Clicks and expects exactly this toast, so validation can be walked one rule at a time: each
     * later call fixes the field the previous one rejected.
     */
    private fun stops(button: Int, message: String) {
        click(button)
        assertEquals(message, toast())
    }

    @Test
    fun registerOpensApplyStepOneForTheNewMerchant() {
        open(R.id.register)
        waitForScreen<RegisterFragment>()
        clickLink(R.id.user_agreement)
        assertEquals(SimpleRouter.USER_AGREEMENT_URL, waitForScreen<SimpleWebViewFragment>().arguments!!.getString("url"))
        back()
        waitForScreen<RegisterFragment>()
        val mobile = newMobile()
        type(R.id.phone_number_edt, mobile)
        click(R.id.send_verify_code_tv)
        // After the send click the button counts down; seeing 59s means one tick has passed, and
        // the button stays disabled while counting.
        waitFor("countdown") { text(R.id.send_verify_code_tv) == "59s" }
        assertFalse(view<TextView>(R.id.send_verify_code_tv).isEnabled)
        // The code comes from lastCode for this number, so it can only be read after the send
        // click.
        type(R.id.verify_code_edt, lastCode(mobile))
        type(R.id.password_edt, " secret1 ")
        view<TextView>(R.id.checkbox).performClick()
        click(R.id.confirm_btn)
        // Registration lands on step one carrying the new merchant's id, which must equal what
        // mchId reports for the number.
        val userId = waitForScreen<ApplyStepOneFragment>().arguments!!.getInt("userId")
        assertEquals(mchId(mobile), userId)
    }

    @Test
    fun registerAndLoginStopAtTheFirstBadField() {
        open(R.id.register)
        waitForScreen<RegisterFragment>()
        // The agreement checkbox is checked before any field, even an empty phone number.
        stops(R.id.confirm_btn, "您还未同意用户协议")
        view<TextView>(R.id.checkbox).performClick()
        stops(R.id.confirm_btn, "手机号码不能为空")
        // A ten-digit number fails the format rule here, as a twelve-digit one does on the login
        // page below.
        type(R.id.phone_number_edt, "1390000000")
        stops(R.id.confirm_btn, "请输入正确的手机号码")
        type(R.id.phone_number_edt, newMobile())
        type(R.id.verify_code_edt, "123456")
        // Trimmed, this password has five characters, one short of the six-character minimum, so
        // surrounding blanks are not counted.
        type(R.id.password_edt, " 12345 ")
        stops(R.id.confirm_btn, "密码长度为6~12位")
        back()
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
        // Each status routes differently: 1 goes back to step one with the user id, 4 goes to the
        // dashboard, and 2 or 3 go to the applying page carrying that status.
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
            // The saved user is Base64 text of JSON under _merchant in _merchant_info; decoding it
            // shows whether status, id and the login flag were stored.
            val json = String(Base64.decode(activity.getSharedPreferences("_merchant_info", 0).getString("_merchant", ""), 0))
            val saved = com.prilaria.core.utils.JsonParser.deserializeByJson(json, User::class.java)!!
            assertEquals(listOf(status, id, true), listOf(saved.status, saved.mchId, saved.is_login))
            // The push alias is the merchant id as text.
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
        waitFor("countdown") { text(R.id.send_verify_code_tv).endsWith("s") }
        type(R.id.verify_code_edt, lastCode(mobile))
        // The password is typed with blanks around it, yet the later login uses secret2 without
        // them, so it must be trimmed before it is sent.
        type(R.id.password_edt, " secret2 ")
        click(R.id.confirm_btn)
        waitForScreen<LoginFragment>()
        login(mobile)
        // The credentials used before the reset must now be refused.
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
        waitForScreen<BasicInfoFragment>()
        // Basic info must show the shop name, type, address and phone that merchant(4) set up.
        assertEquals(listOf("Shop $mobile", "酒吧", "Road 1", mobile), listOf(R.id.store_name_tv, R.id.store_type_tv, R.id.location_tv, R.id.tel_tv).map { text(it) })
        back()
        waitForScreen<SettingsFragment>()
        click(R.id.logout)
        // Logout asks for confirmation; the positive button confirms it.
        dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitForScreen<LauncherFragment>()
        // Logout clears both the push alias and the stored user.
        assertNull(alias())
        assertNull(UserViewModel.getUser())
    }

    @Test
    fun expiredTokenShowsOneDialogWhoseConfirmOpensTheLauncher() {
        val mobile = merchant(4)
        // A stored login lets the splash go straight to the dashboard, and the token is expired
        // before launch, so its first requests fail.
        storeLogin(mobile, 4)
        admin("token/expire", "mobile" to mobile)
        launch()
        waitForScreen<MainFragment>()
        waitForAnswers()
        // Several requests may fail on the expired token, yet only one dialog other than progress
        // dialogs may be shown.
        assertEquals(1, ShadowDialog.getShownDialogs().count { it !is ProgressDialog })
        dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitForScreen<LauncherFragment>()
        assertNull(UserViewModel.getUser())
        // logged in again, the next expiry shows the dialog again
        click(R.id.login)
        waitForScreen<LoginFragment>()
        login(mobile)
        waitForScreen<MainFragment>()
        waitForAnswers()
        // Expiring again after all answers have arrived makes the bill screen's request the one
        // that meets the expiry.
        admin("token/expire", "mobile" to mobile)
        click(R.id.bill_management)
        waitFor("second dialog") { dialog() != null }
    }

    @Test
    fun leavingBeforeTheCodeArrivesEndsTheRequest() {
        // an answer reaching a page that is gone would crash the app; RxJava reports such errors here
        val crashes = mutableListOf<Throwable>()
        // Errors RxJava cannot deliver are collected here instead of crashing the test.
        RxJavaPlugins.setErrorHandler { crashes += it }
        try {
            open(R.id.register)
            waitForScreen<RegisterFragment>()
            type(R.id.phone_number_edt, newMobile())
            // Going back right after the send click leaves the code request in flight when the
            // page goes away.
            view<TextView>(R.id.send_verify_code_tv).performClick()
            back()
            waitForScreen<LauncherFragment>()
            waitForAnswers()
            click(R.id.login)
            waitForScreen<LoginFragment>()
            click(R.id.forget_password_tv)
            waitForScreen<ForgetPasswordFragment>()
            type(R.id.phone_number_edt, merchant(4))
            view<TextView>(R.id.send_verify_code_tv).performClick()
            back()
            waitForScreen<LoginFragment>()
            waitForAnswers()
        } finally {
            // Restores RxJava's default error handling before the assertion, even if a step fails.
            RxJavaPlugins.setErrorHandler(null)
        }
        assertEquals(emptyList<Throwable>(), crashes)
    }

    @Test
    fun requestsCarryClientCredentialsOrTheUsersToken() {
        val mobile = merchant(4)
        // Without a login the category request succeeds while merchant details answer 401; after a
        // stored login the details request returns this merchant.
        assertTrue(DataManager.ins.getClassify().blockingFirst().isSuccessful)
        assertEquals(401, (runCatching { DataManager.ins.getMerchantDetails().blockingFirst() }.exceptionOrNull() as HttpException).code())
        storeLogin(mobile, 4)
        assertEquals(mobile, DataManager.ins.getMerchantDetails().blockingFirst().data!!.tel)
    }
}
