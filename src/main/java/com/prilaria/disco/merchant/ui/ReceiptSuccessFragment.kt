/*
 * Shows the amount received, prefixed with ¥, taken from the "amount" argument set by newInstance.
 * Its back button pops the fragment.
 */
package com.prilaria.disco.merchant.ui

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.pelnotix.basic.ui.CommonFragment
import com.prilaria.disco.merchant.R

/**
 * 收款成功
 */
class ReceiptSuccessFragment : CommonFragment() {

    /**
     * Stays an empty string when no arguments bundle is given.
     */
    private var amount = ""
    override fun getRootViewLayoutId(): Int {
        return R.layout.fragment_receipt_success
    }

    override fun isStatusBarDarkFont(): Boolean {
        return true
    }

    override fun initializedData() {

    }

    override fun parseArguments(bundle: Bundle?) {
        if (bundle != null) {
            // Requires the "amount" key to be present. The label is written from here, so this
            // step needs the root view to exist already.
            amount = bundle.getString("amount")!!
            requireView().findViewById<TextView>(R.id.receipt_tv).text = "¥$amount"
        }
    }

    override fun initializedView(savedInstanceState: Bundle?) {
        requireView().findViewById<ImageView>(R.id.back_btn).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.back_btn -> {
                pop()
            }
            else -> {
            }
        }
    }

    companion object {
        /**
         * The amount is stored under "amount", the key parseArguments reads back.
         */
        fun newInstance(amount: String): ReceiptSuccessFragment {
            val receiptSuccessFragment = ReceiptSuccessFragment()
            val bundle = Bundle()
            bundle.putString("amount",amount)
            receiptSuccessFragment.arguments = bundle
            return receiptSuccessFragment
        }
    }
}
