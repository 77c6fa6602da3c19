/*
 * Shows the merchant's orders as a paged list with pull-to-refresh and load-more, and opens an
 * order's details when an item is tapped. Each time the fragment becomes visible it starts a
 * refresh. Both gestures go through getData, which shares one mPagingBean. A refresh resets the
 * page to the first and replaces the list, and load-more appends to it. After any call, the
 * matching refresh or load indicator is stopped.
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
import com.prilaria.disco.merchant.data.model.OrdersList
import com.prilaria.disco.merchant.utils.TimeUtil

import io.reactivex.android.schedulers.AndroidSchedulers

import java.text.SimpleDateFormat

import kotlinx.android.synthetic.main.fragment_order_list.*

class OrderListFragment : CommonFragment() {

  companion object {
    fun newInstance() = OrderListFragment()
  }

  override fun getRootViewLayoutId(): Int {
    return R.layout.fragment_order_list
  }

  override fun parseArguments(extras: Bundle?) {

  }

  private lateinit var mAdapter: BaseQuickAdapter<OrdersList, BaseViewHolder>

  override fun initializedView(savedInstanceState: Bundle?) {
    back_btn.setOnClickListener(this)

    // Pull-down reloads from the first page, while load-more requests the page currently held in
    // mPagingBean.
    mSmartRefreshLayout.setOnRefreshListener {
      getData(true)
    }
    mSmartRefreshLayout.setOnLoadMoreListener {
      getData(false)
    }

    mRecyclerView.layoutManager = LinearLayoutManager(hostActivity)
    // Each row shows the create date as yyyy.MM.dd, the arrival time as MM.dd HH:mm, and the total
    // prefixed by the rmb string resource.
    mAdapter = object : BaseQuickAdapter<OrdersList, BaseViewHolder>(R.layout.order_list_item) {
      override fun convert(helper: BaseViewHolder, item: OrdersList) {
        helper.setText(R.id.order_number_tv, "订单编号：${item.no}")
          .setText(R.id.shop_name_tv, item.merchantName)
          .setText(R.id.time, TimeUtil.millis2String(item.createDate, SimpleDateFormat("yyyy.MM.dd")))
          .setText(R.id.consumer_content, item.goodsName)
          .setText(R.id.people_num_tv, "人数：${item.number}")
          .setText(
            R.id.shop_time_tv,
            String.format("到店时间：%s", TimeUtil.longToTimeStr(item.arrivalTime, "MM.dd HH:mm"))
          )
          .setText(R.id.money_tv, getString(R.string.rmb) + item.totalMoney)
      }
    }
    mRecyclerView.adapter = mAdapter
    // Opens the detail page keyed by the tapped row's ordersId.
    mAdapter.setOnItemClickListener { adapter, view, position ->
      val item = adapter.getItem(position) as OrdersList
      jump2Page(OrderDetailsFragment.newInstance(item.ordersId), false)
    }
  }

  override fun initializedData() {

  }


  override fun onClick(view: View?) {
    when (view!!.id) {
      R.id.back_btn -> pop()
    }
  }

  // Refreshes on every return to visibility, so the list reloads after coming back from an order's
  // details.
  override fun onSupportVisible() {
    super.onSupportVisible()
    mSmartRefreshLayout.autoRefresh()
  }

  override fun isStatusBarDarkFont() = true

  private val mPagingBean = PagingBean()

  // The page index is sent as offset and the page size as limit, and refresh decides whether the
  // result replaces or extends the adapter data.
  private fun getData(refresh: Boolean) {
    if (refresh) mPagingBean.mPageIndex = 1
    val params = mapOf(
      Pair("offset", mPagingBean.mPageIndex),
      Pair("limit", mPagingBean.mPageSize)
    )

    addDisposable(
      DataManager.ins.getMerchantOrdersList(params)
        .observeOn(AndroidSchedulers.mainThread())
        .doFinally {
          if (refresh) mSmartRefreshLayout?.finishRefresh()
          else mSmartRefreshLayout?.finishLoadMore()
        }
        .subscribeWith(object : SimpleResourceObserver<ApiResponse<ArrayList<OrdersList>>>(this) {
          override fun onSuccess(t: ApiResponse<ArrayList<OrdersList>>) {
            if (t.isSuccessful) {
              t.data?.apply {
                if (refresh) mAdapter.setNewData(this)
                else mAdapter.addData(this)
                // The index advances only on a non-empty page, so a load-more after an empty page
                // asks for the same page again.
                if (!isEmpty()) mPagingBean.addIndex()
              }
            } else {
              // A failed load-more marks the adapter's load as failed, and every failure shows the
              // server message.
              if (!refresh) mAdapter.loadMoreFail()
              showToast(t.message)
            }
          }
        })

    )
  }
}
