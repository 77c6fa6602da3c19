/*
 * Runs the merchant sign-up page: the user agrees to the terms, enters a phone number, requests a
 * verification code and sets a password, and a successful sign-up leads to the first application
 * step. Every button tap reaches the fragment's single onClick, which dispatches by view id.
 * getVerCode disables the code button and, when the server accepts, hands the button to
 * startCountDown, which enables it again at the end. Both requests and the countdown are added
 * with addDisposable, so they share the page's subscription lifetime.
 */
package com.prilaria.disco.merchant.ui.login

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView

import cn.iwgang.simplifyspan.SimplifySpanBuild
import cn.iwgang.simplifyspan.customspan.CustomClickableSpan
import cn.iwgang.simplifyspan.other.OnClickableSpanListener
import cn.iwgang.simplifyspan.unit.SpecialClickableUnit
import cn.iwgang.simplifyspan.unit.SpecialTextUnit

import com.pelnotix.basic.router.RRequest
import com.pelnotix.basic.router.SimpleRouter
import com.pelnotix.basic.ui.CommonFragment
import com.prilaria.core.ext.isEmpty
import com.prilaria.core.ext.showToast
import com.prilaria.core.models.ApiResponse
import com.prilaria.core.rx.SimpleResourceObserver
import com.prilaria.disco.merchant.R
import com.prilaria.disco.merchant.data.DataManager
import com.prilaria.disco.merchant.data.UserViewModel
import com.prilaria.disco.merchant.ui.apply.ApplyStepOneFragment
import com.prilaria.disco.merchant.ui.launcher.LauncherFragment

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.fragment_register.*

class RegisterFragment : CommonFragment() {

    companion object {

        fun newInstance(): RegisterFragment {
            return RegisterFragment()
        }

    }

    override fun getRootViewLayoutId(): Int {
        return R.layout.fragment_register
    }

    override fun isStatusBarDarkFont(): Boolean {
        return true
    }

    override fun parseArguments(extras: Bundle?) {

    }

    // The fragment itself is the listener for all four views, and onClick tells them apart by id.
    override fun initializedView(savedInstanceState: Bundle?) {
        back_btn.setOnClickListener(this)
        send_verify_code_tv.setOnClickListener(this)
        confirm_btn.setOnClickListener(this)
        login_tv.setOnClickListener(this)
    }

    override fun initializedData() {
        // The agreement line has two spans: plain lead-in text, then a colored link whose click
        // sends the user agreement address to SimpleRouter with the host activity.
        val agreementText = SimplifySpanBuild()
            .append(
                SpecialTextUnit("我已阅读并同意")
                    .setTextSize(12F)
                    .setTextColor(Color.BLACK)
            )
            .append(
                SpecialTextUnit("用户协议")
                    .setTextSize(12F)
                    .setTextColor(Color.parseColor("#DB62A9"))
                    .setClickableUnit(SpecialClickableUnit(user_agreement, object : OnClickableSpanListener {
                        override fun onClick(tv: TextView, clickableSpan: CustomClickableSpan) {
                            SimpleRouter.navigation(hostActivity, RRequest.create().action(SimpleRouter.USER_AGREEMENT_URL))
                        }
                    }))
            )
            .build()
        user_agreement.text = agreementText
    }

    override fun onClick(v: View?) {
        // An id not listed here falls through, and nothing happens.
        when (v!!.id) {
            R.id.login_tv -> {
                // Going to login uses startWithPopTo with LauncherFragment as the class to pop to,
                // instead of opening login on top of this page.
                startWithPopTo(LoginFragment.newInstance(), LauncherFragment::class.java, false)
            }
            R.id.send_verify_code_tv -> {
                getVerCode()
            }
            R.id.confirm_btn -> {
                register()
            }
            R.id.back_btn -> {
                pop()
            }
        }
    }

    // Checks run in order and stop at the first failure: agreement, phone, code, then password.
    // The phone rule is only a length of exactly 11 characters. The password is checked on its
    // trimmed length and sent trimmed, as login sends it.
    private fun register() {
        if (!checkbox.isChecked) {
            showToast("您还未同意用户协议")
            return
        }
        if (phone_number_edt.isEmpty()) {
            showToast("手机号码不能为空")
            return
        }
        val cellPhone = phone_number_edt.text.toString()
        // Only the length is tested, so any 11 characters pass, while a 10-digit number is refused
        // before any request is made.
        if (cellPhone.length != 11) {
            showToast("请输入正确的手机号码")
            return
        }
        if (verify_code_edt.isEmpty()) {
            showToast("验证码不能为空")
            return
        }
        if (password_edt.isEmpty()) {
            showToast("密码不能为空")
            return
        }
        val password = password_edt.text.toString()
        // Because the input is trimmed first, a value like "  abc12  " counts as 5 characters and
        // is refused, even though the field was not empty.
        if (password.trim().length < 6) {
            showToast("密码长度为6~12位")
            return
        }
        // Stored user data is cleared before sending, so it is gone even if the sign-up then
        // fails.
        UserViewModel.clear()
        showLoadingDialog()
        addDisposable(DataManager.ins
            .registerMerchant(cellPhone, this.verify_code_edt.getText().toString(), this.password_edt.getText().toString().trim())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : SimpleResourceObserver<ApiResponse<Int>>(this@RegisterFragment) {
                // The server message is shown for every reply. The page moves on only when the
                // reply is successful and carries data, and that Int is handed to
                // ApplyStepOneFragment.
                override fun onSuccess(response: ApiResponse<Int>) {
                    showToast(response.message)
                    if (response.isSuccessful()) {
                        if (response.data != null) {
                            jump2Page(ApplyStepOneFragment.newInstance(response.data!!), false)
                        }
                    }
                }
            }))
    }

    // Applies the same empty and 11-character phone checks as register, so a code is never
    // requested for a number that register would refuse.
    private fun getVerCode() {
        if (phone_number_edt.isEmpty()) {
            showToast("手机号码不能为空")
            return
        }
        val cellPhone = phone_number_edt.text.toString()
        if (cellPhone.length != 11) {
            showToast("请输入正确的手机号码")
            return
        }
        showLoadingDialog()
        send_verify_code_tv.isEnabled = false;
        // "REG" is passed as the code type for registration, and the button stays disabled while
        // the request runs and, once a code is sent, until the countdown ends. Kept with the
        // page's subscriptions, so leaving the page ends the request's callbacks.
        addDisposable(DataManager.ins.getVerifyCode(cellPhone,"REG")
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError {
                // The safe call skips re-enabling when the synthetic view lookup gives null.
                send_verify_code_tv?.isEnabled = true;
            }
            .subscribeWith(object : SimpleResourceObserver<ApiResponse<String>>(this@RegisterFragment) {
                override fun onSuccess(response: ApiResponse<String>) {
                    showToast(response.message)
                    if (response.isSuccessful()) {
                        //开始倒计时
                        startCountDown(60, send_verify_code_tv);
                    } else {
                        // A refused request enables the button again at once, because no countdown
                        // will run to do it.
                        send_verify_code_tv.isEnabled = true
                    }
                }
            }))
    }

    @SuppressLint("SetTextI18n")
    private fun startCountDown(time: Long, tv: TextView) {
        // With time 60, the interval ticks 0, 1, 2… map to 60, 59, 58…. take(61) stops after 0, so
        // the label runs from 60s to 0s over 60 seconds, and then completion restores the original
        // text.
        addDisposable(
            Observable.interval(0, 1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .map { aLong -> time - aLong }
                .take(time + 1)
                .doFinally {
                    // doFinally runs on completion, error or disposal, so the button comes back
                    // even if the page's subscriptions are cleared during the countdown.
                    tv.setEnabled(true);
                }
                .subscribe({
                    tv.setText(it.toString() + "s")
                }, {
                    it.printStackTrace();
                }, {
                    tv.setText("获取验证码")
                })
        )
    }


}
