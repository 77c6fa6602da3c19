/*
 * Shows the amount that was just submitted for settlement. The amount arrives as a string under
 * "amount", is put there by newInstance, and is shown with a "¥" prefix without reformatting, e.g.
 * "50.00" shows "¥50.00". The back button pops the page.
 */
package com.prilaria.disco.merchant.ui.fund

import android.os.Bundle
import android.view.View
import com.pelnotix.basic.ui.CommonFragment
import com.prilaria.disco.merchant.R
import kotlinx.android.synthetic.main.fragment_apply_settlement_success.*

//申请结算处理中
class ApplySettlementSuccessFragment : CommonFragment() {

    private var amount="";

    override fun getRootViewLayoutId(): Int {
        return R.layout.fragment_apply_settlement_success
    }

    override fun parseArguments(extras: Bundle?) {
        extras?.let {
            // When arguments exist, a missing "amount" entry throws here. Without any arguments,
            // the label keeps its layout text.
            amount = it.getString("amount")!!
            apply_tv.text = "¥"+amount
        }
    }

    override fun initializedView(savedInstanceState: Bundle?) {
        back_btn.setOnClickListener(this)
    }

    override fun initializedData() {

    }

    override fun isStatusBarDarkFont(): Boolean {
        return true
    }

    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.back_btn ->pop()
        }
    }

    companion object {
        fun newInstance(amount: String): ApplySettlementSuccessFragment {
            val fragment = ApplySettlementSuccessFragment()
            val args = Bundle()
            // The key must match the one read in parseArguments.
            args.putString("amount", amount)
            fragment.arguments = args
            return fragment
        }
    }
}
