/*
 * Collects a payment request and turns it into a payment code. The merchant picks one of two
 * payment methods, enters a required non-zero amount in amount_discount_edt, an optional amount in
 * amount_edt and an optional coupon, and doPost sends these to DataManager.getQrcode. A successful
 * response opens ReceiptCodeFragment. paymentWay is the shared state: the two item rows only
 * record it, while rl_wechat and rl_alipay record it and submit at once. The coupon field can be
 * filled from launch extras or from a scan result, using the same merchant check in both paths.
 */
package com.prilaria.disco.merchant.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.arch.lifecycle.ViewModelProviders
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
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
import com.prilaria.disco.merchant.data.model.ReceivablesQrCode

import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.TreeMap

/**
 * 收款
 */
@SuppressLint("ValidFragment")
class ReceiptFragment constructor(private var extras: Bundle?) : CommonFragment() {

    /**
     * The framework recreates fragments through a no-argument constructor, so extras start as null
     * here until parseArguments sets them.
     */
    constructor() : this(null)

    private var paymentWay: Int? = null//1：支付宝，2：微信

    /**
     * Scoped to the host activity, so the merchant details it holds are the same instance other
     * fragments of that activity see. It is built on first use.
     */
    private val userViewModel: UserViewModel by lazy {
        ViewModelProviders.of(hostActivity).get(UserViewModel::class.java)
    }

    override fun getRootViewLayoutId(): Int {
        return R.layout.fragment_receipt
    }

    override fun parseArguments(bundle: Bundle?) {
        extras = bundle
    }

    /**
     * Four views route through onClick. The two item rows only mark a method as selected.
     * rl_wechat and rl_alipay set the method and submit in one tap.
     */
    override fun initializedView(savedInstanceState: Bundle?) {
        requireView().findViewById<ImageView>(R.id.back_btn).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.coupon_iv).setOnClickListener(this)
        requireView().findViewById<SuperButton>(R.id.generate_code_btn).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.discount_rlt).setOnClickListener(this)

        requireView().findViewById<RelativeLayout>(R.id.item_alipay).setOnClickListener {
            setChecked(requireView().findViewById(R.id.alipay_status_iv))
        }
        requireView().findViewById<RelativeLayout>(R.id.item_wechatpay).setOnClickListener {
            setChecked(requireView().findViewById(R.id.wechatpay_status_iv))
        }

        requireView().findViewById<RelativeLayout>(R.id.rl_wechat).setOnClickListener {
            paymentWay = 2
            doPost()
        }

        requireView().findViewById<RelativeLayout>(R.id.rl_alipay).setOnClickListener {
            paymentWay = 1
            doPost()
        }
    }

    /**
     * Pre-fills the coupon field from launch extras. Without guideId, the plain coupon is used.
     * With guideId, the id is used only when merchantId matches this merchant's id. A missing
     * merchantId does nothing.
     */
    override fun initializedData() {
        if (extras!=null) {
            if (extras!!.getString("guideId") == null) {
                requireView().findViewById<EditText>(R.id.coupon_edt).setText(extras!!.getString("coupon"))
            } else {
                val merchantId = extras!!.getString("merchantId")
                if (merchantId != null) {
                    // Both sides are compared as text, so a merchant id of 42 matches "42". If
                    // merchant details are not loaded yet, the left side becomes "null" and the
                    // toast shows.
                    if ("${userViewModel.getMerchantDetailsValue()?.id}" == merchantId){
                        requireView().findViewById<EditText>(R.id.coupon_edt).setText(extras!!.getString("guideId"))
                    }else{
                        showToast(this, "非本店二维码")
                    }
                }

            }
        }
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.back_btn -> {
                pop()
            }
            R.id.coupon_iv -> {
                // The request code 100 must match the check in onFragmentResult, or the scan
                // result is ignored.
                jump2Page(ScanCodeFragment.newInstance(), false, 100)
            }
            R.id.generate_code_btn -> {
                doPost()
            }
            R.id.discount_rlt -> {
                // Only GONE counts as closed. Any other visibility takes the hide branch, so the
                // panel, label colour and arrow always change together.
                if (requireView().findViewById<LinearLayout>(R.id.discount_llt).visibility == View.GONE) {
                    requireView().findViewById<LinearLayout>(R.id.discount_llt).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.discount_tv).setTextColor(Color.BLACK)
                    requireView().findViewById<ImageView>(R.id.arrow).setImageResource(R.mipmap.ic_arrow_down_gray)
                } else {
                    requireView().findViewById<LinearLayout>(R.id.discount_llt).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.discount_tv).setTextColor(Color.parseColor("#666666"))
                    requireView().findViewById<ImageView>(R.id.arrow).setImageResource(R.mipmap.ic_arrow_right_gray)
                }
            }
            else -> {

            }
        }
    }

    override fun isStatusBarDarkFont(): Boolean {
        return true
    }

    /**
     * Applies a scan result with the same guideId and merchantId rules as initializedData, but
     * only for request code 100 with RESULT_OK.
     */
    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == 100) {
            if (data!!.getString("guideId") == null) {
                requireView().findViewById<EditText>(R.id.coupon_edt).setText(data.getString("coupon"))
            } else {
                val merchantId = data.getString("merchantId")
                if (merchantId != null) {
                    if ("${userViewModel.getMerchantDetailsValue()?.id}" == merchantId){
                        requireView().findViewById<EditText>(R.id.coupon_edt).setText(data.getString("guideId"))
                    }else{
                        showToast(this, "非本店二维码")
                    }
                }
            }
        }
    }


    /**
     * 请求后台
     */
    private fun doPost() {

        // Checks run in order: method chosen, then amount present, then amount non-zero. The first
        // failure shows its toast and nothing is sent.
        if (paymentWay == null) {
            showToast(this, "请选择收款方式")
            return
        }

        if (requireView().findViewById<EditText>(R.id.amount_discount_edt).isEmpty()) {
            showToast(this, "打折金额不能为空")
            return
        }

        // Any value that parses to zero, such as "0" or "0.00", is rejected, and so is text that is
        // no number, such as ".".
        if ((requireView().findViewById<EditText>(R.id.amount_discount_edt).text.toString().trim().toDoubleOrNull() ?: 0.0) == 0.0) {
            showToast(this, "打折金额不能为0")
            return
        }

        // A TreeMap keeps the keys sorted, so the request parameters always come out as coupon,
        // foodPrice, paymentWay, winePrice.
        val map: TreeMap<String, String> = TreeMap()

        // When amount_edt is empty, "0" is sent in its place.
        map["winePrice"] = if (requireView().findViewById<EditText>(R.id.amount_edt).isEmpty()) {
            "0"
        } else {
            requireView().findViewById<EditText>(R.id.amount_edt).text.toString().trim()
        }

        map["foodPrice"] = requireView().findViewById<EditText>(R.id.amount_discount_edt).text.toString().trim()
        map["paymentWay"] = paymentWay.toString()

        // The coupon key is added only when the field has text. Otherwise the request has no
        // coupon entry at all.
        if (!requireView().findViewById<EditText>(R.id.coupon_edt).isEmpty()) {
            map["coupon"] = requireView().findViewById<EditText>(R.id.coupon_edt).text.toString().trim()
        }

        showLoadingDialog()

        // Results are moved to the main thread because onSuccess navigates to another fragment.
        addDisposable(DataManager.ins.getQrcode(map)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : SimpleResourceObserver<ApiResponse<ReceivablesQrCode>>(this) {
                    override fun onSuccess(t: ApiResponse<ReceivablesQrCode>) {
                        // A response that is not successful causes no navigation here.
                        if (t.isSuccessful) {
                            // paymentWay is read when the response arrives, so a method change
                            // made while waiting is what gets passed on.
                            jump2Page(ReceiptCodeFragment.newInstance("${t.data!!.qrcode}", t.data!!.discountPrice!!, t.data!!.outTradeNo, paymentWay!!), false)
                        }
                    }
                })
        )
    }

    /**
     * Holds the indicator that was last marked selected, so the next selection can reset it. It
     * starts null, so the first selection resets nothing.
     */
    private var mCurrentWay: ImageView? = null
    private fun setChecked(item: ImageView) {
        // Tapping the same row twice resets its icon and then selects it again, so it ends up
        // selected.
        mCurrentWay?.setImageResource(R.mipmap.ic_unselect)
        item.setImageResource(R.mipmap.ic_selected)
        mCurrentWay = item

        // Compares the passed view with freshly looked-up indicators to choose the code. Any other
        // view leaves paymentWay unchanged.
        when (item) {
            requireView().findViewById<ImageView>(R.id.alipay_status_iv) -> {
                paymentWay = 1
            }
            requireView().findViewById<ImageView>(R.id.wechatpay_status_iv) -> {
                paymentWay = 2
            }
        }

    }

    companion object {
        /**
         * Extras are kept in the fragment arguments too, so a recreated fragment reads them back in
         * parseArguments.
         */
        fun newInstance(extras: Bundle?): ReceiptFragment {
            return ReceiptFragment(extras).apply { arguments = extras }
        }
    }
}
