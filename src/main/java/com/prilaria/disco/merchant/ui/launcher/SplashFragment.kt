/*
 * Shows a splash logo that fades in over one second and then routes the user by login state. A
 * user who is not logged in, and a logged-in user with any status other than 4, is sent to
 * LauncherFragment by startWithPopTo. Status 4 goes straight to the main screen through
 * MainActivity. The screen has no buttons and asks for no permissions, so onClick has nothing to
 * handle.
 */
package com.prilaria.disco.merchant.ui.launcher

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import com.pelnotix.basic.ui.CommonFragment
import com.prilaria.disco.merchant.R
import com.prilaria.disco.merchant.data.UserViewModel
import com.prilaria.disco.merchant.ui.MainActivity

class SplashFragment : CommonFragment() {

    override fun getRootViewLayoutId() = R.layout.fragment_splash

    override fun parseArguments(extras: Bundle?) {

    }

    override fun initializedView(savedInstanceState: Bundle?) {
        // The alpha goes from 0.8 to 1 over 1000 ms, and routing starts only when the fade ends.
        ObjectAnimator.ofFloat(view!!.findViewById<ImageView>(R.id.logo_iv), "alpha", 0.8f, 1f)
            .setDuration(1000)
            .apply {
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator?) {
                        super.onAnimationEnd(animation)
                        if (UserViewModel.isLogin()) {

                            val user = UserViewModel.getUser()

                            // A logged-in state without a user leaves the splash screen as it is
                            if (user != null) {
                                // Statuses 1, 2 and 3 and the else branch all make the same call;
                                // only 4 leads somewhere else.
                                when (user.status) {

                                    1 -> {
                                        startWithPopTo(
                                            LauncherFragment.newInstance(),
                                            SplashFragment::class.java, true
                                        )
                                    }

                                    2 -> {
                                        startWithPopTo(
                                            LauncherFragment.newInstance(),
                                            SplashFragment::class.java, true
                                        )
                                    }

                                    3 -> {
                                        startWithPopTo(
                                            LauncherFragment.newInstance(),
                                            SplashFragment::class.java, true
                                        )
                                    }

                                    4 -> {
                                        (hostActivity as MainActivity).onSignInSuccess()
                                    }

                                    else -> {
                                        startWithPopTo(
                                            LauncherFragment.newInstance(),
                                            SplashFragment::class.java, true
                                        )
                                    }
                                }
                            }
                        } else {
                            // Not being logged in takes the same route as a logged-in user whose
                            // status is not 4.
                            startWithPopTo(LauncherFragment.newInstance(), SplashFragment::class.java, true)
                        }
                    }
                })
            }.start()
    }

    override fun initializedData() {
    }

    override fun onClick(view: View?) {
        // The when has no branches, so a click does nothing, though a null view still throws.
        when (view!!.id) {
        }
    }

    companion object {
        fun newInstance() = SplashFragment()
    }
}
