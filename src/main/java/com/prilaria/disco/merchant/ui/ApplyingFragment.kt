/*
 * Shows the review state of a merchant application from a status int that newInstance stores in
 * the arguments and parseArguments reads back. The UI for that status is applied in
 * onLazyInitView. Status 0 clears user data, shows an error toast and pops. Status 2 shows the
 * in-review text in green and hides the reapply button; 3 shows the rejected text in red and shows
 * it. Other values leave the layout as inflated. Reapplying opens ApplyStepOneFragment with the
 * merchant id taken from the host activity's UserViewModel.
 */
package com.prilaria.disco.merchant.ui

import android.arch.lifecycle.ViewModelProviders
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.pelnotix.basic.ui.CommonFragment
import com.prilaria.core.ext.showToast
import com.prilaria.core.widgets.SuperButton
import com.prilaria.disco.merchant.R
import com.prilaria.disco.merchant.data.UserViewModel
import com.prilaria.disco.merchant.ui.apply.ApplyStepOneFragment

class ApplyingFragment : CommonFragment() {

    /**
     * Stays 0 if the argument is missing, because getInt defaults to 0, which onLazyInitView
     * treats as a data error.
     */
    private var status = 0

    companion object {
        fun newInstance(status: Int): ApplyingFragment {
            val fragment = ApplyingFragment()
            val bundle = Bundle()
            bundle.putInt("status", status)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun parseArguments(extras: Bundle?) {
        // Requires arguments, so the fragment must be built through newInstance or have arguments
        // set.
        status = extras!!.getInt("status")
    }

    override fun getRootViewLayoutId() = R.layout.fragment_applying

    override fun initializedView(savedInstanceState: Bundle?) {
        // The fragment is the listener for both buttons, and onClick dispatches on the view id.
        view!!.findViewById<ImageView>(R.id.back_btn).setOnClickListener(this)
        view!!.findViewById<SuperButton>(R.id.reapplyy_btn).setOnClickListener(this)
    }

    override fun initializedData() {

    }

    override fun onLazyInitView(savedInstanceState: Bundle?) {
        super.onLazyInitView(savedInstanceState)
        // Runs in the lazy-init step rather than initializedView, so status is applied once the
        // view is first shown.
        when (status) {
            0 -> {
                UserViewModel.clear()
                showToast("数据错误")
                pop()
            }
            2 -> {
                view!!.findViewById<TextView>(R.id.review_result_tv).text = "审核中"
                view!!.findViewById<TextView>(R.id.review_result_tv).setTextColor(Color.parseColor("#FF7DDE57"))
                view!!.findViewById<SuperButton>(R.id.reapplyy_btn).visibility = View.GONE
            }
            3 -> {
                view!!.findViewById<TextView>(R.id.review_result_tv).text = "未通过"
                view!!.findViewById<TextView>(R.id.review_result_tv).setTextColor(Color.parseColor("#FFEA0C5F"))
                view!!.findViewById<SuperButton>(R.id.reapplyy_btn).visibility = View.VISIBLE
            }
        }
    }

    override fun isStatusBarDarkFont() = true

    override fun onClick(view: View?) {

        when (view!!.id) {
            R.id.back_btn -> pop()
            R.id.reapplyy_btn -> {
                val userInfoValue =
                        ViewModelProviders.of(hostActivity).get(UserViewModel::class.java).userInfoValue!!
                jump2Page(ApplyStepOneFragment.newInstance(userInfoValue.mchId))
            }
        }

    }

}
