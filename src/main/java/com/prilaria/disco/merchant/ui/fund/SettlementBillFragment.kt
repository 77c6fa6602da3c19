/*
 * Shows the merchant's settlement records as a paged list with pull-to-refresh and load-more. Each
 * time the fragment becomes visible it auto-refreshes, which calls getData(true), and load-more
 * calls getData(false). getData requests a page by the index in mPagingBean, then on the main
 * thread replaces or appends adapter rows and ends the matching indicator.
 */
package com.prilaria.disco.merchant.ui.fund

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
import com.prilaria.disco.merchant.data.model.SettlementRecord
import com.prilaria.disco.merchant.utils.TimeUtil

import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.fragment_settlement_bill.*

class SettlementBillFragment : CommonFragment() {
    override fun isStatusBarDarkFont(): Boolean {
        return true
    }

    companion object {
        fun newInstance(): SettlementBillFragment {
            return SettlementBillFragment()
        }
    }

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
        // Status 1 and 2 get their own labels; any other status value gets the third label.
        mAdapter = object : BaseQuickAdapter<SettlementRecord, BaseViewHolder>(R.layout.settlement_bill_list_item){
            override fun convert(helper: BaseViewHolder, item: SettlementRecord) {
                helper.setText(R.id.status_tv, when (item.status) {
                    1 -> {
                        "等待处理"
                    }
                    2 -> {
                        "申请通过"
                    }
                    else -> {
                        "申请驳回"
                    }
                })
                        .setText(R.id.money_tv, item.amount.toString())
                        .setText(R.id.time_tv, TimeUtil.longToTimeStr(item.createDate!!, "yyyy.MM.dd HH:mm"))
            }
        }
        mRecyclerView.adapter = mAdapter
    }

    override fun initializedData() {
    }

    private val mPagingBean = PagingBean()

    // Assigned in initializedView; getData reads it, so a load before view setup would throw.
    private lateinit var mAdapter: BaseQuickAdapter<SettlementRecord, BaseViewHolder>

    override fun onSupportVisible() {
        super.onSupportVisible()
        // Runs on every return to visibility, so the list reloads from page 1 each time.
        mSmartRefreshLayout.autoRefresh()
    }

    private fun getData(refresh: Boolean) {
        if (refresh)
            mPagingBean.mPageIndex = 1
        // The page index itself goes under the offset key; for example, a refresh sends offset 1
        // with the page size as limit.
        val map = mapOf("offset" to mPagingBean.mPageIndex, "limit" to mPagingBean.mPageSize)
        addDisposable(DataManager.ins.getSettlementRecord(map).observeOn(AndroidSchedulers.mainThread()).doFinally {
            if (refresh)
                // The safe calls skip finishing if the view is already gone when the request ends.
                mSmartRefreshLayout?.finishRefresh()
            else
                mSmartRefreshLayout?.finishLoadMore()
        }.subscribeWith(object : SimpleResourceObserver<ApiResponse<ArrayList<SettlementRecord>>>(this) {
            override fun onSuccess(t: ApiResponse<ArrayList<SettlementRecord>>) {
                if (t.isSuccessful) {
                    t.data?.let {
                        if (refresh)
                            mAdapter.setNewData(it)
                        else
                            mAdapter.addData(it)
                        // An empty page leaves the index unchanged, so the next load-more asks for
                        // the same page again.
                        if (it.isNotEmpty()) {
                            mPagingBean.addIndex()
                        }
                    }
                } else {
                    // Only load-more has a failure state; a failed refresh keeps the old rows and
                    // just shows the message.
                    if (!refresh)
                        mAdapter.loadMoreFail()
                    showToast(t.message)
                }
            }
        }))
    }

    override fun getRootViewLayoutId(): Int {
        return R.layout.fragment_settlement_bill
    }

    override fun onClick(v: View?) {
        // Only back_btn is handled, and it pops this fragment.
        when(v!!.id){
            R.id.back_btn -> {
                pop()
            }
        }
    }
}
