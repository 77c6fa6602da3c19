/*
 * Shows one order's details, loaded from the server by the id passed in through newInstance. The
 * id travels in the arguments bundle and is read back in parseArguments. The fetch starts from
 * onLazyInitView. A successful response is written field by field into the layout by bindData, and
 * a failed one is shown as a toast with the server message.
 */
package com.prilaria.disco.merchant.ui

import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.pelnotix.basic.ui.CommonFragment
import com.prilaria.core.ext.showToast
import com.prilaria.core.models.ApiResponse
import com.prilaria.core.rx.SimpleResourceObserver
import com.prilaria.disco.merchant.R
import com.prilaria.disco.merchant.data.DataManager
import com.prilaria.disco.merchant.data.model.OrderDetails
import com.prilaria.disco.merchant.data.model.OrderStatus
import com.prilaria.disco.merchant.utils.IntentUtil
import com.prilaria.disco.merchant.utils.TimeUtil

import io.reactivex.android.schedulers.AndroidSchedulers

import java.text.SimpleDateFormat

class OrderDetailsFragment : CommonFragment() {

    companion object {
        /**
         * Stores the id under the key ordersId, which is the same key parseArguments reads.
         */
        fun newInstance(ordersId: Int): OrderDetailsFragment {
            return OrderDetailsFragment().apply {
                val bundle = Bundle()
                bundle.putInt("ordersId", ordersId)
                arguments = bundle
            }
        }
    }

    /**
     * Stays 0 until parseArguments runs, and getData sends whatever value it holds then.
     */
    private var ordersId: Int = 0

    override fun parseArguments(extras: Bundle?) {
        // Requires a non-null bundle, because !! throws if no arguments were given.
        ordersId = extras!!.getInt("ordersId")
    }

    override fun initializedData() {

    }

    override fun initializedView(savedInstanceState: Bundle?) {
        view!!.findViewById<View>(R.id.back_btn).setOnClickListener(this)
    }

    override fun onLazyInitView(savedInstanceState: Bundle?) {
        super.onLazyInitView(savedInstanceState)
        // This is the only place getData is called, so the details are fetched when lazy init runs
        // and not on later visibility changes.
        getData()
    }

    override fun isStatusBarDarkFont(): Boolean = true

    override fun getRootViewLayoutId(): Int = R.layout.fragment_order_details

    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.back_btn -> {
                pop()
            }
        }
    }

    private fun getData() {
        addDisposable(DataManager.ins.getOrderDetails(ordersId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : SimpleResourceObserver<ApiResponse<OrderDetails>>(this) {

                    override fun onSuccess(t: ApiResponse<OrderDetails>) {
                        if (t.isSuccessful) {
                            // A successful response must carry data, because !! throws if it is
                            // null.
                            bindData(t.data!!)
                        } else {
                            showToast(this@OrderDetailsFragment, t.message)
                        }
                    }

                })
        )
    }

    private fun bindData(ordersDetails: OrderDetails) {
        // A status that matches none of the five branches leaves the status text as the layout set
        // it.
        when(ordersDetails.status) {
            OrderStatus.WAIT_PAYMENT.type -> view!!.findViewById<TextView>(R.id.order_status).text = "待付款"
            OrderStatus.WAIT_CONSUMPTION.type -> view!!.findViewById<TextView>(R.id.order_status).text = "可使用"
            OrderStatus.WAIT_EVALUATE.type -> view!!.findViewById<TextView>(R.id.order_status).text = "已完成"
            OrderStatus.REFUND.type -> view!!.findViewById<TextView>(R.id.order_status).text = "退款中"
            OrderStatus.COMPLETE.type -> view!!.findViewById<TextView>(R.id.order_status).text = "已评价"
        }
        // The ¥ here is a literal, while deposit_amount below formats the same totalMoney with the
        // rmb string resource.
        view!!.findViewById<TextView>(R.id.amount).text = "¥" + ordersDetails.totalMoney
        view!!.findViewById<TextView>(R.id.store_name).text = ordersDetails.merchantName
        view!!.findViewById<TextView>(R.id.store_address).text = ordersDetails.address
        view!!.findViewById<TextView>(R.id.store_telephone).text = ordersDetails.tel
        view!!.findViewById<TextView>(R.id.goods_name).text = ordersDetails.goodsName
        view!!.findViewById<TextView>(R.id.pre_people_num).text = ordersDetails.number.toString()
        // arrivalTime, createDate and paymentDate must all be non-null, because each is forced
        // with !!.
        view!!.findViewById<TextView>(R.id.arrival_time).text = String.format("到店时间：%s", TimeUtil.longToTimeStr(ordersDetails.arrivalTime!!, "MM.dd HH:mm"))
        // The name and salutation are joined with no separator between them.
        view!!.findViewById<TextView>(R.id.customer_nickname).text = ordersDetails.fullname + ordersDetails.salutation
        view!!.findViewById<TextView>(R.id.contact_phone_number).text = ordersDetails.mobile
        view!!.findViewById<TextView>(R.id.order_number).text = ordersDetails.no
        view!!.findViewById<TextView>(R.id.order_time).text = TimeUtil.millis2String(ordersDetails.createDate!!, SimpleDateFormat("yyyy.MM.dd HH:mm"))
        view!!.findViewById<TextView>(R.id.deposit_amount).text = getString(R.string.rmb) + ordersDetails.totalMoney
        view!!.findViewById<TextView>(R.id.payment_time).text = TimeUtil.longToTimeStr(ordersDetails.paymentDate!!, "yyyy.MM.dd HH:mm")
        // Tapping the shop phone number dials ordersDetails.tel through IntentUtil. The click
        // listener is set again on every bind.
        view!!.findViewById<TextView>(R.id.store_telephone).setOnClickListener {
            IntentUtil.dial(_mActivity, ordersDetails.tel)
        }
    }
}
