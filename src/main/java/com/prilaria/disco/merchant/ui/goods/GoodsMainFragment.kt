/*
 * Shows the merchant's goods in a two-column grid that pages through
 * DataManager.getMerchantGoodsList. Pull-to-refresh reloads from page 1, and load-more asks for
 * the next page. Each fetched page is passed to GoodsMainViewModel2, and the LiveData it returns
 * feeds the adapter. A toggle switches to edit mode, where each row's checkbox writes its tick
 * into the item. In that mode the ticked goods' ids are sent to DataManager.lowerGoods, and the
 * list is then refreshed.
 */
package com.prilaria.disco.merchant.ui.goods

import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.view.View
import android.widget.ImageView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.pelnotix.basic.ui.CommonFragment
import com.prilaria.core.ext.gone
import com.prilaria.core.ext.isVisible
import com.prilaria.core.ext.showToast
import com.prilaria.core.ext.visible
import com.prilaria.core.models.ApiResponse
import com.prilaria.core.models.PagingBean
import com.prilaria.core.rx.SimpleResourceObserver
import com.prilaria.disco.merchant.R
import com.prilaria.disco.merchant.data.DataManager
import com.prilaria.disco.merchant.data.model.GoodsList
import com.prilaria.disco.merchant.ui.UploadNewProductsFragment
import com.prilaria.disco.merchant.utils.ImageLoaderUtils
import com.yanyusong.y_divideritemdecoration.Y_Divider
import com.yanyusong.y_divideritemdecoration.Y_DividerBuilder
import com.yanyusong.y_divideritemdecoration.Y_DividerItemDecoration

import io.reactivex.android.schedulers.AndroidSchedulers

import kotlinx.android.synthetic.main.fragment_goods_main.*

class GoodsMainFragment : CommonFragment() {

    // Page cursor for getData: mPageIndex goes back to 1 on refresh and advances only after a
    // non-empty page. It is sent as the offset, with mPageSize as the limit.
    private val mPagingBean = PagingBean()

    // Assigned in initializedData; convert and the click handlers read it, so any access before
    // that assignment throws UninitializedPropertyAccessException.
    private lateinit var mViewModel: GoodsMainViewModel2

    private lateinit var mAdapter: BaseQuickAdapter<GoodsList, BaseViewHolder>

    override fun isStatusBarDarkFont(): Boolean {
        return true
    }

    override fun getRootViewLayoutId(): Int {
        return R.layout.fragment_goods_main
    }

    override fun initializedView(savedInstanceState: Bundle?) {
        back_btn.setOnClickListener {
            pop()
        }

        add_goods_layout.setOnClickListener {
            // Request code 100 is matched in onFragmentResult, which reloads the list when the
            // upload page returns RESULT_OK.
            jump2Page(UploadNewProductsFragment.newInstance(), false, 100)
        }

        // The autoRefresh calls in onLazyInitView, onFragmentResult and obtained all run through
        // this listener, so every reload starts at page 1.
        mSmartRefreshLayout.setOnRefreshListener { getData(true) }

        mSmartRefreshLayout.setOnLoadMoreListener { getData(false) }

        mRecyclerView.addItemDecoration(object : Y_DividerItemDecoration(hostActivity) {
            override fun getDivider(itemPosition: Int): Y_Divider {
                // With the two-span grid set below, even positions sit in the left column and odd
                // ones in the right. Both columns get 10 of top, left and bottom spacing, and only
                // the right column adds a right side. For example, position 0 has left 10 only,
                // while position 1 has left and right 10, which leaves a 10 gap at both outer
                // edges and between the columns.
                return if (itemPosition % 2 != 1) {
                    Y_DividerBuilder()
                        .setTopSideLine(true, Color.TRANSPARENT, 10F, 0F, 0F)
                        .setLeftSideLine(true, Color.TRANSPARENT, 10F, 0F, 0F)
                        .setBottomSideLine(true, Color.TRANSPARENT, 10F, 0F, 0F).create()
                } else Y_DividerBuilder()
                    .setTopSideLine(true, Color.TRANSPARENT, 10F, 0F, 0F)
                    .setRightSideLine(true, Color.TRANSPARENT, 10F, 0F, 0F)
                    .setLeftSideLine(true, Color.TRANSPARENT, 10F, 0F, 0F)
                    .setBottomSideLine(true, Color.TRANSPARENT, 10F, 0F, 0F).create()
            }
        })
        mRecyclerView.layoutManager = GridLayoutManager(hostActivity, 2)

        mAdapter =
            object : BaseQuickAdapter<GoodsList, BaseViewHolder>(R.layout.goods_main_list_item) {
                override fun convert(helper: BaseViewHolder, item: GoodsList) {
                    // setGone shows the checkbox only in edit mode. The listener writes the tick
                    // back into the item, so the state survives rebinding and can be read back for
                    // selection. A recycled row's listener is dropped first, so setting this
                    // item's tick does not write into the item the row showed before.
                    helper.setGone(com.lxj.xpopup.R.id.checkbox, mViewModel.isEdit())
                        .setOnCheckedChangeListener(com.lxj.xpopup.R.id.checkbox, null)
                        .setChecked(com.lxj.xpopup.R.id.checkbox, item.isSelect)
                        .setOnCheckedChangeListener(
                            com.lxj.xpopup.R.id.checkbox
                        ) { _, isChecked ->
                            item.isSelect = isChecked
                        }
                    helper.setText(R.id.goods_name_tv, item.name)
                        .setText(R.id.price_tv, "预定金额：¥${item.price}")
                        .setText(R.id.price_pre_tv, "商品金额：¥${item.minimumCharge}")
                        .setText(R.id.sell_count_tv, "销量：${item.salesVolume}")
                    val imgView = helper.getView<ImageView>(R.id.goods_img_iv)
                    ImageLoaderUtils.loadFullSizeImage(this@GoodsMainFragment, item.images, imgView)
                }
            }
        mRecyclerView.adapter = mAdapter
        all_edit_btn.setOnClickListener(this)
        obtained_tv.setOnClickListener(this)
        // Select-all only hands the tick to the view model; each row shows item.isSelect whenever
        // convert next binds it.
        checkbox.setOnCheckedChangeListener { buttonView, isChecked ->
            mViewModel.selectAll(isChecked)
        }
    }

    override fun initializedData() {
        mViewModel = ViewModelProviders.of(this).get(GoodsMainViewModel2::class.java)
    }

    override fun onLazyInitView(savedInstanceState: Bundle?) {
        super.onLazyInitView(savedInstanceState)
        // The first load goes through the refresh listener, so it runs getData(true) with page 1.
        mSmartRefreshLayout.autoRefresh()
    }

    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                100 -> {
                    mSmartRefreshLayout.autoRefresh()
                }
            }
        }
    }

    override fun parseArguments(extras: Bundle?) {

    }

    // Only the two views registered with this fragment as their click listener in initializedView
    // are handled; other views fall through.
    override fun onClick(v: View?) {
        when (v) {
            all_edit_btn -> {
                changeBottomLayout()
            }
            obtained_tv -> {
                obtained()
            }
        }
    }

    private fun changeBottomLayout() {
        // Toggles between browse mode, with the add button shown, and edit mode, with the
        // take-down bar shown. setEdit runs before notifyDataSetChanged so that convert reads the
        // new mode when it rebinds each row's checkbox.
        if (edit_layout.isVisible()) {
            edit_layout.gone()
            add_goods_layout.visible()
            all_edit_btn.text = "批量处理"
            mViewModel.setEdit(false)
        } else {
            edit_layout.visible()
            add_goods_layout.gone()
            all_edit_btn.text = "完成"
            mViewModel.setEdit(true)
        }
        mAdapter.notifyDataSetChanged()
    }

    private fun getData(refresh: Boolean) {

        if (refresh) {
            // A refresh restarts at page 1; a load-more reuses whatever index the last non-empty
            // page left.
            mPagingBean.mPageIndex = 1
        }
        val params =
            mapOf("offset" to mPagingBean.mPageIndex, "limit" to mPagingBean.mPageSize)
        val disposable = DataManager.ins.getMerchantGoodsList(params)
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                // doFinally runs after success, error or disposal, so the spinner of whichever
                // gesture started this request is stopped in every outcome.
                if (refresh) {
                    mSmartRefreshLayout?.finishRefresh()
                } else {
                    mSmartRefreshLayout?.finishLoadMore()
                }
            }
            .subscribeWith(object : SimpleResourceObserver<ApiResponse<ArrayList<GoodsList>>>(this) {
                override fun onSuccess(t: ApiResponse<ArrayList<GoodsList>>) {
                    if (t.isSuccessful()) {
                        t.data?.let {
                            if (refresh) {
                                setData(it)
                            } else {
                                addData(it)
                            }
                            // The index advances only when the page had rows. Example: a refresh
                            // loads page 1 with rows and the index becomes 2; a load-more then
                            // gets an empty page 2, the index stays 2, and the next load-more asks
                            // for page 2 again.
                            if (it.isNotEmpty()) {
                                mPagingBean.addIndex()
                            }
                        }
                    } else {
                        // A failed refresh only shows the toast; a failed load-more also puts the
                        // adapter's load-more footer into its failed state.
                        if (!refresh) {
                            mAdapter.loadMoreFail()
                        }
                        showToast(t.message)
                    }
                }
            })
        addDisposable(disposable)
    }

    private fun setData(goodsList: ArrayList<GoodsList>) {
        mViewModel.setData(goodsList)
            .observe(this, Observer {
                mAdapter.setNewData(goodsList)
            })
    }

    private fun addData(goodsList: ArrayList<GoodsList>) {
        // The model appends the page to the list the adapter already shows, so the adapter takes
        // that list again rather than adding the page a second time.
        mViewModel.addData(goodsList)
            .observe(this, Observer {
                mAdapter.setNewData(it)
            })
    }

    private fun obtained() {
        val list = mViewModel.getSelect()
        var ids = ""
        if (list != null && list.isEmpty()) {
            showToast("请选择需要下架的商品")
            return
        }
        // Joins the ids with commas and no trailing comma; for example, goodsIds 3, 7 and 9 give
        // 3,7,9.
        list?.forEachIndexed { index, goodsList ->
            ids = if (list.size - 1 == index) {
                ids + goodsList.goodsId
            } else {
                "$ids${goodsList.goodsId},"
            }
        }
        showLoadingDialog()
        val disposable = DataManager.ins.lowerGoods(ids)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : SimpleResourceObserver<ApiResponse<String>>(this) {
                override fun onSuccess(t: ApiResponse<String>) {
                    showToast(t.message)
                    // The server message is shown either way; only a successful take-down reloads
                    // the list from page 1 through the refresh listener.
                    if (t.isSuccessful()) {
                        //刷新数据
                        mSmartRefreshLayout.autoRefresh()
                    }
                }
            })
        addDisposable(disposable)
    }

    companion object {
        fun newInstance(): GoodsMainFragment {
            return GoodsMainFragment()
        }
    }

}
