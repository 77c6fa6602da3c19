/*
 * Settings menu with three actions: back pops this fragment, the basic-info row pushes a
 * BasicInfoFragment, and logout asks for confirmation before signing out. On confirmation the push
 * alias for the merchant id is deleted, the user data in UserViewModel is cleared, and navigation
 * restarts at the splash screen, popping everything back to MainFragment. The alias is removed
 * first because its id comes from UserViewModel.getUser(), which is read before clear() runs.
 */
package com.prilaria.disco.merchant.ui.settings

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import cn.jpush.android.api.JPushInterface

import com.pelnotix.basic.ui.CommonFragment
import com.prilaria.core.widgets.SuperButton
import com.prilaria.disco.merchant.R
import com.prilaria.disco.merchant.data.UserViewModel
import com.prilaria.disco.merchant.ui.MainFragment
import com.prilaria.disco.merchant.ui.launcher.SplashFragment
import com.lxj.xpopup.XPopup

class SettingsFragment : CommonFragment() {

    override fun initializedView(savedInstanceState: Bundle?) {
        requireView().findViewById<ImageView>(R.id.back_btn).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.basic_info).setOnClickListener(this)
        requireView().findViewById<SuperButton>(R.id.logout).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.back_btn -> {
                pop()
            }
            R.id.basic_info -> {
                // The false flag is passed through to jump2Page; its meaning lives in
                // CommonFragment.
                jump2Page(BasicInfoFragment.newInstance(), false)
            }
            R.id.logout -> {
                // The dialog title and message ask the user to confirm logging out. The block
                // passed here runs only when the user confirms, so cancelling changes nothing.
                XPopup.get(context).asConfirm("提示", "您确定退出登录吗？") {
                    JPushInterface.deleteAlias(context, UserViewModel.getUser()!!.mchId)
                    UserViewModel.clear()
                    // 退出登录后，跳转到启动页
                    startWithPopTo(SplashFragment.newInstance(), MainFragment::class.java, true)
                }.show()
            }
        }
    }

    override fun initializedData() {

    }

    override fun parseArguments(extras: Bundle?) {

    }

    override fun isStatusBarDarkFont(): Boolean {
        return true
    }

    override fun getRootViewLayoutId(): Int {
        return R.layout.fragment_settings
    }

    companion object {
        fun newInstance(): SettingsFragment {
            return SettingsFragment()
        }
    }
}
