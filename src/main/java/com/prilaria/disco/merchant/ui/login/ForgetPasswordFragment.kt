/*
 * Lets a user reset a forgotten password by requesting a verification code for a phone number and
 * then submitting the phone, code and new password. Clicks go through one onClick dispatcher to
 * getVerCode or resetPassword. Each of these reads its inputs straight from the view and stops
 * with a toast at the first failed check. The code button is disabled while a request is pending
 * and during a countdown that starts only after the server accepts; it is enabled again on error,
 * on refusal or when the countdown ends. Every subscription is registered with addDisposable,
 * which ties its lifetime to the fragment.
 */
package com.prilaria.disco.merchant.ui.login

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.pelnotix.basic.ui.CommonFragment
import com.prilaria.core.ext.isEmpty
import com.prilaria.core.ext.showToast
import com.prilaria.core.models.ApiResponse
import com.prilaria.core.rx.SimpleResourceObserver
import com.prilaria.core.widgets.SuperButton
import com.prilaria.disco.merchant.R
import com.prilaria.disco.merchant.data.DataManager
import com.prilaria.disco.merchant.data.UserViewModel
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

class ForgetPasswordFragment : CommonFragment() {


    override fun getRootViewLayoutId(): Int {
        return R.layout.fragment_forget_password
    }

    /**
     * The fragment itself is the click listener for all three views, so onClick below must handle
     * each id registered here.
     */
    override fun initializedView(savedInstanceState: Bundle?) {
        view!!.findViewById<ImageView>(R.id.back_btn).setOnClickListener(this)
        view!!.findViewById<TextView>(R.id.send_verify_code_tv).setOnClickListener(this)
        view!!.findViewById<SuperButton>(R.id.confirm_btn).setOnClickListener(this)
    }

    /**
     * Ids not listed are ignored; v is forced non-null because only the three registered views
     * call back here.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.back_btn -> pop()
            R.id.send_verify_code_tv -> getVerCode()
            R.id.confirm_btn -> resetPassword()
        }
    }

    /**
     * Checks run in order: phone present, phone exactly 11 characters, code present, password
     * present, then trimmed password of at least six; only the first failure is reported. Only the
     * length of the phone text is checked.
     */
    private fun resetPassword() {
        if (isEmpty(view!!.findViewById<EditText>(R.id.phone_number_edt))) {
            showToast("手机号码不能为空")
            return
        }

        var phone = view!!.findViewById<EditText>(R.id.phone_number_edt).text.toString()

        if (phone.length != 11) {
            showToast("请输入正确的手机号码")
            return
        }

        if (isEmpty(view!!.findViewById<EditText>(R.id.verify_code_edt))) {
            showToast("验证码不能为空")
            return
        }

        if (isEmpty(view!!.findViewById<EditText>(R.id.password_edt))) {
            showToast("密码不能为空")
            return
        }

        var password = view!!.findViewById<EditText>(R.id.password_edt).text.toString()
        // Length is measured after trimming, and the request sends the trimmed text too, as login
        // does. Only the lower bound of six is checked.
        if (password.trim().length < 6) {
            showToast("密码长度为6~12位")
            return
        }

        // The saved user is cleared before the request is sent, whether or not the reset later
        // succeeds.
        UserViewModel.clear()
        showLoadingDialog()

        addDisposable(
                DataManager.ins.resetPassword(
                        phone,
                        view!!.findViewById<EditText>(R.id.verify_code_edt).text.toString(),
                        view!!.findViewById<EditText>(R.id.password_edt).text.toString().trim())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(object : SimpleResourceObserver<ApiResponse<String>>(this) {

                            // A successful reset pops back to the previous page. The server's
                            // message is shown either way, so that toast is the only sign of a
                            // refusal.
                            override fun onSuccess(t: ApiResponse<String>) {
                                if (t.isSuccessful) {
                                    pop()
                                }
                                showToast(t.message)
                            }
                        })
        )
    }

    /**
     * Applies the same phone checks as resetPassword; the code and password inputs are not read
     * here.
     */
    private fun getVerCode() {


        if (isEmpty(view!!.findViewById<EditText>(R.id.phone_number_edt))) {
            showToast("手机号码不能为空")
            return
        }

        var phone = view!!.findViewById<EditText>(R.id.phone_number_edt).text.toString()

        if (phone.length != 11) {
            showToast("请输入正确的手机号码")
            return
        }

        showLoadingDialog()

        // The view is disabled before subscribing, so repeated taps cannot send a second request
        // while this one is pending.
        val tv = view!!.findViewById<TextView>(R.id.send_verify_code_tv)
        tv.isEnabled = false

        // Kept with the page's subscriptions, so leaving the page ends the request's callbacks.
        addDisposable(DataManager.ins.getVerifyCode(phone, "REST")
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError {
                    // A failed request never starts the countdown, so the view is enabled again
                    // here and the user can retry.
                    view!!.findViewById<TextView>(R.id.send_verify_code_tv)?.isEnabled = true
                }
                .subscribeWith(
                        object : SimpleResourceObserver<ApiResponse<String>>(this) {
                            override fun onSuccess(t: ApiResponse<String>) {
                                showToast(t.message)
                                // The countdown starts only after the server accepted the request;
                                // a refusal re-enables the view.
                                if (t.isSuccessful) {
                                    startCountDown(60, view!!.findViewById(R.id.send_verify_code_tv))
                                } else {
                                    view!!.findViewById<TextView>(R.id.send_verify_code_tv).isEnabled = true
                                }
                            }
                        }
                ))

    }

    /**
     * interval emits 0, 1, 2, … once a second, starting at once; map turns these into time,
     * time−1, …; take(time + 1) stops after 0. With time 60 the label shows 60s down to 0s over
     * about 60 seconds. Completion then restores the prompt text.
     */
    @SuppressLint("SetTextI18n")
    private fun startCountDown(time: Long, tv: TextView) {
        addDisposable(Observable.interval(0, 1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .map { time - it }
                .take(time + 1)
                .doFinally {
                    // doFinally runs on completion, error or disposal, so the view is enabled
                    // again even if the page's subscriptions are disposed mid-countdown.
                    tv.isEnabled = true
                }
                .subscribe(
                        { tv.text = it.toString() + "s" },
                        { it.printStackTrace() },
                        { tv.text = "获取验证码" }
                )
        )
    }

    /**
     * Nothing loads up front; all work starts from clicks.
     */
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
        fun newInstance(): ForgetPasswordFragment {
            return ForgetPasswordFragment()
        }
    }

}
