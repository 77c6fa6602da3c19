/*
 * Lets the merchant request settlement of part or all of the available balance. The balance comes
 * from a UserViewModel shared through the host activity and is cached in mUsableBalance. That
 * cached value caps the amount field both while typing and again on submit. After the server
 * accepts a request, the shared merchant details get the amount subtracted, the success page opens
 * with the typed amount, and the field is cleared.
 */
package com.prilaria.disco.merchant.ui.fund

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import com.pelnotix.basic.ui.CommonFragment
import com.prilaria.core.ext.isEmpty
import com.prilaria.core.ext.showToast
import com.prilaria.core.models.ApiResponse
import com.prilaria.core.rx.SimpleResourceObserver
import com.prilaria.disco.merchant.R
import com.prilaria.disco.merchant.data.DataManager
import com.prilaria.disco.merchant.data.UserViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.fragment_apply_settlement.*
import java.text.DecimalFormat

//申请结算
class ApplySettlementFragment : CommonFragment() {

    /**
     * Stays 0.0 until merchant details arrive, so until then any positive input is cut down to
     * "0.0" and the settle-all button only shows a toast.
     */
    private var mUsableBalance: Double = 0.0

    override fun getRootViewLayoutId(): Int {
        return R.layout.fragment_apply_settlement
    }

    override fun parseArguments(extras: Bundle?) {

    }

    override fun initializedView(savedInstanceState: Bundle?) {
        back_btn.setOnClickListener(this)
        settlement_bill_btn.setOnClickListener(this)
        all_settlement_btn.setOnClickListener(this)
        settlement_btn.setOnClickListener(this)
        amount_edt.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                //以0开头时，后面只允许跟小数点
                if(s.toString().startsWith("0") && s.toString().trim().length > 1){
                    // Takes the second character, e.g. "05" gives "5", which resets the text to
                    // "0", while "0.5" passes through.
                    val it = s.toString().substring(1,2)
                    if(it != "."){
                        // The setText call runs this watcher again, but "0" has length 1 and the
                        // balance check then finds nothing to cut. The return skips the balance
                        // check for the discarded text.
                        amount_edt.setText(s.subSequence(0, 1))
                        amount_edt.setSelection(1)
                        return
                    }
                }

                if (s.trim().length > 0) {
                    // Any amount above the balance is replaced by the balance, e.g. "200" becomes
                    // "120.5" when 120.5 is available. The setText call runs this watcher again,
                    // but the new text equals the balance, so it stops there. Text that is no
                    // number yet, such as ".", counts as 0.
                    if ((s.trim().toString().toDoubleOrNull() ?: 0.0) > mUsableBalance) {
                        amount_edt.setText(mUsableBalance.toString())
                        amount_edt.setSelection(amount_edt.text.toString().length)
                    }
                }
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })

    }

    override fun initializedData() {
        // The provider is scoped to the host activity, so this is the same model instance that the
        // success handler in doPost updates.
        ViewModelProviders.of(hostActivity)
                .get(UserViewModel::class.java)
                .getMerchantDetails()
                .observe(this, Observer {
                    if (it != null){
                        // A details object whose usableBalance is null throws here. The label
                        // rounds to at most two decimals, e.g. 3.456 shows "3.46", while the cap
                        // uses the unrounded value.
                        mUsableBalance = it.usableBalance!!
                        balance_tv.text="可结算余额 ¥"+ DecimalFormat("#.##").format(it.usableBalance!!)
                    }
                })
    }

    override fun isStatusBarDarkFont(): Boolean {
        return true
    }

    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.back_btn ->pop()
            R.id.settlement_bill_btn -> jump2Page(SettlementBillFragment.newInstance())
            R.id.all_settlement_btn -> {
                // Also covers the time before details have loaded, because the balance is still
                // 0.0 then.
                if (mUsableBalance <= 0){
                    showToast("当前无可结算金额")
                    return
                }
                // Writes the plain Double text, e.g. 120.5 gives "120.5". The watcher sees a value
                // equal to the balance and keeps it.
                amount_edt.setText(mUsableBalance.toString())
            }
            R.id.settlement_btn -> doPost()
        }
    }

    private fun doPost() {
        if(amount_edt.isEmpty()){
            showToast("金额不能为空")
            return
        }

        // The same limit is checked again here before the amount is submitted; the server refuses
        // text that is no number.
        if((amount_edt.text.toString().trim().toDoubleOrNull() ?: 0.0) > mUsableBalance){
            showToast("输入金额不能大于可结算余额")
            return
        }

        showLoadingDialog()
        addDisposable(DataManager.ins
                .settlementApply(amount_edt.text.toString().trim())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : SimpleResourceObserver<ApiResponse<String>>(this) {
                    override fun onSuccess(t: ApiResponse<String>) {
                        if (t.isSuccessful) {

                            ViewModelProviders.of(hostActivity).get(UserViewModel::class.java)
                                .apply {
                                    val value = getMerchantDetailsValue()
                                    // The balance is adjusted locally rather than fetched again,
                                    // e.g. 120.5 minus "50" leaves 70.5 for the shared model.
                                    value!!.usableBalance = value.usableBalance?.minus(amount_edt.text.toString().trim().toDouble())
                                    setMerchantDetails(value)
                                }

                            // The field is read here and at the subtraction before it is cleared
                            // below. Clearing first would pass an empty amount.
                            jump2Page(ApplySettlementSuccessFragment.newInstance(amount_edt.text.toString().trim()), false)

                            amount_edt.setText("")
                        }
                    }
                })
        )
    }

    companion object {
        /**
         * Needs no arguments, which is why parseArguments is empty.
         */
        fun newInstance(): ApplySettlementFragment {
            return ApplySettlementFragment()
        }
    }
}
