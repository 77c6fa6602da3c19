/*
 * Shows the launch screen: the logo fades in and the login and register buttons each open their
 * own fragment. When the fade ends, a logged-in user whose status is 4 is sent on to the main
 * screen. The fragment also asks for storage, location, audio and camera permissions as soon as
 * its view is built. The permission subscription is held in disposable, which requestPermission
 * replaces and onDestroy releases.
 */
package com.prilaria.disco.merchant.ui.launcher

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import com.pelnotix.basic.ui.CommonFragment
import com.prilaria.core.ext.showToast
import com.prilaria.core.widgets.SuperButton
import com.prilaria.disco.merchant.R
import com.prilaria.disco.merchant.data.UserViewModel
import com.prilaria.disco.merchant.ui.MainActivity
import com.prilaria.disco.merchant.ui.login.LoginFragment
import com.prilaria.disco.merchant.ui.login.RegisterFragment
import com.luck.picture.lib.permissions.RxPermissions

import io.reactivex.disposables.Disposable

class LauncherFragment : CommonFragment() {

    private lateinit var rxPermissions: RxPermissions
    private var disposable: Disposable? = null

    override fun getRootViewLayoutId() = R.layout.fragment_launcher

    companion object {
        fun newInstance() = LauncherFragment()
    }

    override fun parseArguments(extras: Bundle?) {

    }

    override fun initializedView(savedInstanceState: Bundle?) {

        // The alpha goes from 0.8 to 1 over 1000 ms, and the login check waits until the fade
        // ends.
        ObjectAnimator.ofFloat(view!!.findViewById<ImageView>(R.id.logo_iv), "alpha", 0.8f, 1f)
            .setDuration(1000)
            .apply {
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator?) {
                        super.onAnimationEnd(animation)
                        // A logged-out user, or one with any status other than 4, stays on this
                        // screen and uses the buttons.
                        if (UserViewModel.isLogin()) {

                            val user = UserViewModel.getUser()

                            // Only a user with status 4 goes straight on to the main screen
                            when (user?.status) {

                                4 -> {
                                    (hostActivity as MainActivity).onSignInSuccess()
                                }
                            }

                        }
                    }
                })
            }.start()

        // The fragment itself listens to both buttons, and onClick tells them apart by view id.
        view!!
            .findViewById<SuperButton>(R.id.login)
            .setOnClickListener(this)

        view!!
            .findViewById<SuperButton>(R.id.register)
            .setOnClickListener(this)

        requestPermission()
    }

    override fun initializedData() {
    }

    override fun onClick(view: View?) {
        // A null view throws here, and an id other than the two buttons does nothing.
        when (view!!.id) {

            R.id.register -> jump2Page(RegisterFragment.newInstance())
            R.id.login -> jump2Page(LoginFragment.newInstance())
        }
    }

    private fun requestPermission() {
        // A new RxPermissions bound to the host activity is created on every call, including each
        // repeated request.
        rxPermissions = RxPermissions(hostActivity)
        // requestEach emits one result per permission, so each denial is handled on its own; the
        // subscription is kept for disposal in onDestroy. A new request replaces the one before,
        // which is disposed first.
        disposable?.dispose()
        disposable = rxPermissions.requestEach(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA
        )
            .subscribe { request ->
                if (!request.granted) {
                    // This permission was denied
                    if (request.shouldShowRequestPermissionRationale) {
                        // Denied without "never ask again"
                        requestPermission()
                        // The call above disposes this subscription and starts a new request for
                        // all five permissions before the toast appears.
                        showToast("请授予相关权限以便更好地为您提供服务")
                    } else {
                        // Denied with "never ask again": asking again would be refused at once,
                        // so only the toast is shown.
                        showToast("请授予相关权限以便更好地为您提供服务")
                    }
                }
            }
    }

    override fun onDestroy() {
        super.onDestroy()
        // disposable is null if requestPermission never subscribed, so this check stops a call on
        // null or a second dispose.
        if (disposable != null && !disposable!!.isDisposed) {
            disposable!!.dispose()
        }
    }
}
