/*
 * Shows a merchant's offline payment bills in a list that pages through server results with
 * pull-to-refresh and load-more. Becoming visible triggers an automatic refresh. Both refresh and
 * load-more go through getData: a refresh resets the shared page counter and replaces the list,
 * while load-more appends to it. The counter advances only after a page that returned items, and
 * doFinally stops whichever spinner started the request.
 */
package com.prilaria.disco.merchant.ui

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.pelnotix.basic.ui.CommonFragment
import com.prilaria.core.ext.showToast
import com.prilaria.core.models.ApiResponse
import com.prilaria.core.models.PagingBean
import com.prilaria.core.rx.SimpleResourceObserver
import com.prilaria.disco.merchant.R
import com.prilaria.disco.merchant.data.DataManager
import com.prilaria.disco.merchant.data.model.OfflineBill
import com.prilaria.disco.merchant.utils.TimeUtil

import io.reactivex.android.schedulers.AndroidSchedulers

import kotlinx.android.synthetic.main.fragment_offline_payment.*

class OfflineManagementFragment : CommonFragment() {

    companion object {
        fun newInstance() = OfflineManagementFragment()
    }

    // Created in initializedView. getData uses it only from refresh and load-more callbacks, so it
    // must be assigned before either of those fires.
    private lateinit var mAdapter: BaseQuickAdapter<OfflineBill, BaseViewHolder>

    // Page counter shared by refresh and load-more. Its index is sent as the offset parameter and
    // its size as the limit parameter.
    private val mPagingBean = PagingBean()

    override fun parseArguments(extras: Bundle?) {

    }

    override fun initializedView(savedInstanceState: Bundle?) {
        back_btn.setOnClickListener(this)
        mSmartRefreshLayout.setOnRefreshListener {
            getData(true)
        }
        mSmartRefreshLayout.setOnLoadMoreListener {
            getData(false)
        }
        mRecyclerView.layoutManager = LinearLayoutManager(hostActivity)
        mAdapter = object : BaseQuickAdapter<OfflineBill, BaseViewHolder>(R.layout.offline_management_list_item) {

            // Every row needs a non-null createDate, because !! throws otherwise. The amount is
            // shown with a leading plus, so 25 displays as +25.
            override fun convert(helper: BaseViewHolder, item: OfflineBill) {
                // paymentWay 1 is Alipay, anything else is WeChat Pay
                helper.setText(R.id.account_tv, if (item.paymentWay != null && 1 == item.paymentWay)
                    "支付宝支付"
                else
                    "微信支付")
                        .setText(R.id.money_tv, "+" + item.amount)
                        .setText(R.id.time_tv, TimeUtil.longToTimeStr(item.createDate!!, "yyyy.MM.dd HH:mm"))
            }

        }
        mRecyclerView.adapter = mAdapter
    }

    override fun initializedData() {

    }

    override fun isStatusBarDarkFont(): Boolean = true

    override fun getRootViewLayoutId(): Int = R.layout.fragment_offline_payment

    override fun onClick(view: View?) {
        when(view!!.id) {
            R.id.back_btn -> {
                pop()
            }
        }
    }

    override fun onSupportVisible() {
        super.onSupportVisible()
        // Fires the refresh listener set in initializedView, so the list reloads from page index 1
        // each time the fragment becomes visible.
        mSmartRefreshLayout.autoRefresh()
    }

    private fun getData(refresh: Boolean) {
        if (refresh)
            // Only a refresh resets the index, so the request right after a refresh sends
            // offset=1. Load-more continues from whatever index the last non-empty page left.
            mPagingBean.mPageIndex = 1
        addDisposable(DataManager.ins.getOfflineBill(mapOf(Pair("offset", mPagingBean.mPageIndex), Pair("limit", mPagingBean.mPageSize)))
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally {
                    if (refresh)
                        // Runs after both success and error. The ?. calls skip finishing when the
                        // view lookup yields null.
                        mSmartRefreshLayout?.finishRefresh()
                    else
                        mSmartRefreshLayout?.finishLoadMore()
                }
                .subscribeWith(object : SimpleResourceObserver<ApiResponse<ArrayList<OfflineBill>>>(this) {

                    override fun onSuccess(t: ApiResponse<ArrayList<OfflineBill>>) {
                        if (t.isSuccessful) {
                            t.data?.let { data ->
                                when (refresh) {
                                    true -> mAdapter.setNewData(data)
                                    false -> mAdapter.addData(data)
                                }
                                // An empty page leaves the index unchanged, so the next load-more
                                // asks for the same offset again.
                                if (data.isNotEmpty())
                                    mPagingBean.addIndex()
                            }
                        } else {
                            // A failed refresh only shows the toast. A failed load-more also marks
                            // the adapter's load-more state as failed.
                            if (!refresh)
                                mAdapter.loadMoreFail()
                            showToast(this@OfflineManagementFragment, t.message)
                        }
                    }

                })
        )
    }

}
