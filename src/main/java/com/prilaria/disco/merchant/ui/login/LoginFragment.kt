/*
 * Signs a merchant in with phone and password, then routes to the page that matches the merchant's
 * review state. doLogin validates the inputs and requests a token. It chains a merchant-details
 * request only when the token response has no message field. Between the two requests it stores
 * the parsed user locally and in the host activity's UserViewModel, and registers a JPush alias.
 * The details response writes the merchant status back into the stored user and picks the next
 * page for status 1 to 4. Both requests run in one stream registered with addDisposable, and the
 * loading dialog is shown just before it starts.
 */
package com.prilaria.disco.merchant.ui.login

import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import cn.jpush.android.api.JPushInterface
import com.pelnotix.basic.net.CommonObserver
import com.pelnotix.basic.ui.CommonFragment
import com.prilaria.core.ext.isEmpty
import com.prilaria.core.ext.showToast
import com.prilaria.core.models.ApiResponse
import com.prilaria.core.utils.JsonParser
import com.prilaria.core.widgets.SuperButton
import com.prilaria.disco.merchant.R
import com.prilaria.disco.merchant.data.DataManager
import com.prilaria.disco.merchant.data.UserViewModel
import com.prilaria.disco.merchant.data.model.MerchantDetails
import com.prilaria.disco.merchant.data.model.User
import com.prilaria.disco.merchant.data.net.AppException
import com.prilaria.disco.merchant.ui.ApplyingFragment
import com.prilaria.disco.merchant.ui.MainFragment
import com.prilaria.disco.merchant.ui.apply.ApplyStepOneFragment
import com.prilaria.disco.merchant.ui.launcher.LauncherFragment
import com.google.gson.JsonObject
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function

class LoginFragment : CommonFragment() {

    override fun getRootViewLayoutId(): Int {
        return R.layout.fragment_login
    }

    override fun initializedView(savedInstanceState: Bundle?) {
        view!!.findViewById<ImageView>(R.id.back_btn).setOnClickListener(this)
        view!!.findViewById<SuperButton>(R.id.login).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.forget_password_tv).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.back_btn -> pop()
            R.id.login -> doLogin()
            // The inputs are blanked before the reset page opens, so returning here shows empty
            // fields rather than the old phone and password.
            R.id.forget_password_tv -> {
                view!!.findViewById<EditText>(R.id.phone_number).setText("")
                view!!.findViewById<EditText>(R.id.password).setText("")
                jump2Page(ForgetPasswordFragment.newInstance())
            }
        }
    }

    /**
     * Validation stops at the first failure: phone present, phone exactly 11 characters, password
     * present. Unlike the reset page, no minimum password length is enforced.
     */
    private fun doLogin() {
        if (isEmpty(view!!.findViewById<EditText>(R.id.phone_number))) {
            showToast("手机号码不能为空")
            return
        }

        var phone = view!!.findViewById<EditText>(R.id.phone_number).text.toString()

        if (phone.length != 11) {
            showToast("请输入正确的手机号码")
            return
        }

        if (isEmpty(view!!.findViewById<EditText>(R.id.password))) {
            showToast("密码不能为空")
            return
        }

        // Any previously saved user is cleared first, and saveUserInfo is reached only after a
        // message-free token response, so a rejected login leaves no user stored.
        UserViewModel.clear()

        showLoadingDialog()

        // The first observeOn puts the concatMap body on the main thread, where it shows toasts
        // and reads the activity's ViewModel.
        addDisposable(
                DataManager.ins.oauthToken("password", phone, view!!.findViewById<EditText>(R.id.password).text.toString().trim())
                        .observeOn(AndroidSchedulers.mainThread())
                        .concatMap(object : Function<JsonObject, ObservableSource<ApiResponse<MerchantDetails>>> {
                            override fun apply(it: JsonObject): ObservableSource<ApiResponse<MerchantDetails>> {
                                // The token response counts as a failure whenever it has a message
                                // field. The toast is shown here, and the AppException built from
                                // status and message ends the stream, so the details request is
                                // never made.
                                if (it.has("message")) {
                                    showToast(it.getAsJsonPrimitive("message").asString)
                                    return Observable.error(AppException(it.getAsJsonPrimitive("status").asInt, it.getAsJsonPrimitive("message").asString))
                                }

                                // The parsed user is marked logged in and written both to local
                                // storage and to the activity-scoped ViewModel, which other
                                // fragments of the same activity share.
                                val user = JsonParser.deserializeByJson(it.toString(), User::class.java)

                                user?.is_login = true
                                UserViewModel.saveUserInfo(user) //将用户信息保存到本地

                                val userViewModel = ViewModelProviders.of(hostActivity).get(UserViewModel::class.java)
                                userViewModel.setUserInfo(user)

                                //注册极光推送alias
                                JPushInterface.setAlias(context, user!!.mchId, user.mchId.toString())
                                // The JPush alias is keyed by mchId; user!! throws if parsing gave
                                // null, and RxJava turns that throw into the stream's error.
                                // Returning this request from concatMap makes the details call
                                // wait for the token step, and its result reaches onSuccess below.
                                return DataManager.ins.getMerchantDetails()
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(
                                object : CommonObserver<ApiResponse<MerchantDetails>>(this) {
                                    // Only successful responses are handled here, and data and its
                                    // status are forced non-null.
                                    override fun onSuccess(t: ApiResponse<MerchantDetails>) {
                                        if (t.isSuccessful) {
                                            // The user read back is the one saved in the token
                                            // step. Its status is replaced by the merchant's and
                                            // saved again, so storage and the ViewModel both hold
                                            // the current review state.
                                            val user = UserViewModel.getUser()
                                            user?.status = t.data!!.status!!
                                            UserViewModel.saveUserInfo(user)
                                            val userViewModel = ViewModelProviders.of(hostActivity).get(UserViewModel::class.java)
                                            userViewModel.setUserInfo(user)
                                            userViewModel.setMerchantDetails(t.data!!)
                                            // A status outside 1 to 4 matches no branch, so the
                                            // login page stays open and nothing else happens.
                                            when (t.data!!.status) {
                                                // Status 1 opens the first application step with the
                                                // stored merchant id, passing false to jump2Page.
                                                1 -> {
                                                    /**
                                                     * 注册之后,需要填写信息
                                                     */
                                                    jump2Page(ApplyStepOneFragment.newInstance(UserViewModel.getUser()!!.mchId), false)
                                                }
                                                // Status 2 and 3 open the same ApplyingFragment with
                                                // the status as its argument and pop back to
                                                // LauncherFragment, passing false.
                                                2 -> {
                                                    /**
                                                     * 正在审核中
                                                     */
                                                    startWithPopTo(ApplyingFragment.newInstance(2), LauncherFragment::class.java, false)
                                                }
                                                3 -> {
                                                    /**
                                                     * 审核被拒绝
                                                     */
                                                    startWithPopTo(ApplyingFragment.newInstance(3), LauncherFragment::class.java, false)
                                                }
                                                // Status 4 opens MainFragment and pops to
                                                // LauncherFragment with true as the last argument,
                                                // unlike the other branches; here the class comes
                                                // from a new LauncherFragment instance.
                                                4 -> {
                                                    /**
                                                     * 完成审核
                                                     */
                                                    startWithPopTo(MainFragment.newInstance(), LauncherFragment.newInstance().javaClass, true)
                                                }
                                            }
                                        }
                                    }
                                }
                        )
        )
    }

    override fun initializedData() {
    }

    override fun parseArguments(extras: Bundle?) {
    }

    override fun isStatusBarDarkFont(): Boolean {
        return true
    }

    /**
     * Takes no arguments, matching the empty parseArguments.
     */
    companion object {
        fun newInstance(): LoginFragment {
            return LoginFragment()
        }
    }

}
