/*
 * Hosts a merchant home screen with a three-page swipeable statistics card, a badge for current
 * orders, a pop-up quick-action menu and a set of shortcut buttons that each open another fragment
 * through jump2Page. getIndex fetches the index figures, caches them in mIndex and fills the first
 * page. It then chains a merchant-details request whose result updates the stored user and an
 * activity-scoped UserViewModel. Swiping the pager re-reads mIndex to fill the selected page, so
 * page updates depend on getIndex having succeeded at least once. getIndex runs on lazy init and
 * again on every onResume.
 */
package com.prilaria.disco.merchant.ui

import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pelnotix.basic.net.CommonObserver
import com.pelnotix.basic.ui.CommonFragment
import com.prilaria.core.ext.dp2px
import com.prilaria.core.models.ApiResponse
import com.prilaria.disco.merchant.R
import com.prilaria.disco.merchant.data.DataManager
import com.prilaria.disco.merchant.data.UserViewModel
import com.prilaria.disco.merchant.data.model.Index
import com.prilaria.disco.merchant.data.model.MerchantDetails
import com.prilaria.disco.merchant.data.net.AppException
import com.prilaria.disco.merchant.ui.fund.FundFragment
import com.prilaria.disco.merchant.ui.goods.GoodsMainFragment
import com.prilaria.disco.merchant.ui.settings.SettingsFragment
import com.prilaria.disco.merchant.ui.storesettings.StoreSettingsFragment
import com.zaaach.toprightmenu.MenuItem
import com.zaaach.toprightmenu.TopRightMenu
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.fragment_main.*
import java.text.DecimalFormat
import java.util.concurrent.TimeUnit

class MainFragment : CommonFragment() {

    /**
     * Holds the most recent successful index response; it is written only inside getIndex and read
     * by the page-change listener, which checks isInitialized before using it.
     */
    private lateinit var mIndex: Index

    /**
     * Supplies three identical pages inflated from main_pager_item; the pages hold no data
     * themselves, and their text views are filled from outside by getIndex and onPageSelected.
     */
    private class MyPagerAdapter : PagerAdapter() {
        override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any) {
            super.setPrimaryItem(container, position, `object`)
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            // instantiateItem returns the inflated view itself as the page key, so a plain
            // equality check is enough to match a view to its key.
            return view == `object`
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // Inflating with attachToRoot false and then adding the view explicitly lets the
            // adapter control when the page joins the container, and destroyItem removes it again.
            val itemView = LayoutInflater.from(container.context).inflate(R.layout.main_pager_item, container, false)
            container.addView(itemView)
            return itemView
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }

        override fun getCount(): Int {
            // The count is fixed at three, matching the three cases handled in onPageSelected.
            return 3
        }
    }

    override fun initializedView(savedInstanceState: Bundle?) {
        add_btn.setOnClickListener(this)

        order_management.setOnClickListener(this)
        product_management.setOnClickListener(this)

        offline_payment.setOnClickListener(this)

        bill_management.setOnClickListener(this)

        store_settings.setOnClickListener(this)
        settings.setOnClickListener(this)

        mPager.adapter = MyPagerAdapter()
        // With three pages, a limit of 3 is at least count minus one, so every page stays
        // instantiated and none is destroyed while swiping.
        mPager.offscreenPageLimit = 3
        // The 10 dp gap between pages is converted to pixels for the current display density
        // before it is handed to the pager.
        mPager.pageMargin = context!!.dp2px(10)


        mPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                // Nothing to show until the index data has been loaded
                if (!::mIndex.isInitialized) return
                // Each case sets the header title and fills the page's three text views from the
                // matching period in mIndex: today for 0, this month for 1, total for 2.
                when (position) {
                    0 -> {
                        title_tv.text = "今日"
                        val page: View = mPager.getChildAt(position)
                        val income_money_tv = page.findViewById<TextView>(R.id.income_money_tv)
                        val order_count_tv = page.findViewById<TextView>(R.id.order_count_tv)
                        val browse_count_tv = page.findViewById<TextView>(R.id.browse_count_tv)
                        // The "#.##" pattern keeps at most two decimals and drops trailing zeros,
                        // for example 3.456 gives "3.46", 12.5 gives "12.5" and 7.0 gives "7".
                        val df = DecimalFormat("#.##")
                        income_money_tv.text = df.format(mIndex.todayIncomeMoney)
                        order_count_tv.text = "${mIndex.todayOrdersAmount}"
                        browse_count_tv.text = "${mIndex.todayBrowseAmount}"
                    }
                    1 -> {
                        title_tv.text = "本月"
                        val page: View = mPager.getChildAt(position)
                        val income_money_tv = page.findViewById<TextView>(R.id.income_money_tv)
                        val order_count_tv = page.findViewById<TextView>(R.id.order_count_tv)
                        val browse_count_tv = page.findViewById<TextView>(R.id.browse_count_tv)
                        val df = DecimalFormat("#.##")
                        income_money_tv.text = df.format(mIndex.thisMonthIncomeMoney)
                        order_count_tv.text = "${mIndex.thisMonthOrdersAmount}"
                        browse_count_tv.text = "${mIndex.thisMonthBrowseAmount}"
                    }
                    2 -> {
                        title_tv.text = "总计"
                        val page: View = mPager.getChildAt(position)
                        val income_money_tv = page.findViewById<TextView>(R.id.income_money_tv)
                        val order_count_tv = page.findViewById<TextView>(R.id.order_count_tv)
                        val browse_count_tv = page.findViewById<TextView>(R.id.browse_count_tv)
                        val df = DecimalFormat("#.##")
                        income_money_tv.text = df.format(mIndex.totalIncomeMoney)
                        order_count_tv.text = "${mIndex.totalOrdersAmount}"
                        browse_count_tv.text = "${mIndex.totalBrowseAmount}"
                    }
                }

            }
        })
    }

    /**
     * Loads the index once the base class reports the fragment's lazy initialisation; onResume
     * also calls getIndex, so figures are refreshed whenever the screen comes back into view.
     */
    override fun onLazyInitView(savedInstanceState: Bundle?) {
        super.onLazyInitView(savedInstanceState)
        getIndex()
    }

    /**
     * Dispatches on the clicked view's id; every shortcut opens a new fragment through jump2Page,
     * and a null view matches no branch.
     */
    override fun onClick(v: View?) {

        when (v?.id) {
            R.id.add_btn -> {

                val menuItems = ArrayList<MenuItem>()
                menuItems.add(MenuItem(R.mipmap.ic_receipt_code, "收款"))

                menuItems.add(MenuItem(R.mipmap.ic_scan_code, "扫一扫"))

                val rightMenu = TopRightMenu(_mActivity)
                // The menu is 380 pixels wide and is dropped below add_btn, shifted 240 pixels to
                // the left; the click positions 0 and 1 follow the order in which the two items
                // were added to menuItems.
                rightMenu.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                        .setWidth(380)
                        .showIcon(true)
                        .dimBackground(true)
                        .needAnimationStyle(true)
                        .setAnimationStyle(R.style.TRM_ANIM_STYLE)
                        .addMenuList(menuItems)
                        .setOnMenuItemClickListener { position ->
                            when (position) {
                                0 -> {
                                    jump2Page(ReceiptFragment.newInstance(null))
                                }
                                1 -> {
                                    jump2Page(ScanCodeFragment2.newInstance())
                                }
                            }

                        }.showAsDropDown(add_btn, -240, 0)
            }

            R.id.order_management -> {
                jump2Page(OrderListFragment.newInstance())
            }


            R.id.product_management -> {
                jump2Page(GoodsMainFragment.newInstance())
            }


            R.id.offline_payment -> {
                jump2Page(OfflineManagementFragment.newInstance())
            }

            R.id.bill_management -> {
                jump2Page(FundFragment.newInstance())
            }

            R.id.store_settings -> {
                jump2Page(StoreSettingsFragment.newInstance())
            }

            R.id.settings -> {
                jump2Page(SettingsFragment.newInstance())
            }


        }
    }


    override fun getRootViewLayoutId(): Int {
        return R.layout.fragment_main
    }

    override fun initializedData() {

    }

    override fun parseArguments(extras: Bundle?) {

    }

    /**
     * Calling getIndex here re-fetches the figures every time the fragment resumes, in addition to
     * the call from onLazyInitView.
     */
    override fun onResume() {
        super.onResume()
        getIndex()
    }

    private fun startTimer() {
        // Emits a first tick after one second and then one every two seconds, running a full
        // getIndex on each tick; errors in the timer stream are only printed.
        addDisposable(Observable.interval(1, 2, TimeUnit.SECONDS)
                .subscribe(
                        {
                            getIndex()
                        },
                        {
                            it.printStackTrace()
                        }
                )
        )
    }

    private fun getIndex() {

        // Shows the loading dialog before the request starts; the observer is built with this
        // fragment as its argument.
        showLoadingDialog()

        addDisposable(
                DataManager.ins.getIndex()
                        .observeOn(AndroidSchedulers.mainThread())
                        .concatMap {

                            // A failed index response becomes an AppException error carrying its
                            // status and message, so the merchant-details request is never made
                            // and the error reaches the observer.
                            if (it.isSuccessful) {
                                // When the response succeeds but data is null, no views are
                                // touched and the chain still moves on to the merchant-details
                                // request.
                                it.data?.let {
                                    mIndex = it

                                    // The badge count is force-unwrapped, so a successful response
                                    // is expected to always include currentOrdersAmount.
                                    val currentOrdersAmount = it.currentOrdersAmount!!
                                    if (currentOrdersAmount > 0) {
                                        scheduled_order_tv.visibility = View.VISIBLE
                                        scheduled_order_tv.text = "$currentOrdersAmount"
                                    } else {
                                        // INVISIBLE, rather than GONE, hides the badge but keeps
                                        // its space in the layout.
                                        scheduled_order_tv.visibility = View.INVISIBLE
                                    }

                                    // Only the first page is filled after loading, with today's
                                    // figures; the other pages get their values from
                                    // onPageSelected when they are swiped to.
                                    val page: View = mPager.getChildAt(0)
                                    val income_money_tv = page.findViewById<TextView>(R.id.income_money_tv)
                                    val order_count_tv = page.findViewById<TextView>(R.id.order_count_tv)
                                    val browse_count_tv = page.findViewById<TextView>(R.id.browse_count_tv)

                                    val df = DecimalFormat("#.##")
                                    income_money_tv.text = df.format(it.todayIncomeMoney!!)
                                    order_count_tv.text = "${it.todayOrdersAmount}"
                                    browse_count_tv.text = "${it.todayBrowseAmount}"
                                }

                                // Returning the merchant-details observable from concatMap makes
                                // it the next stage, so the observer below receives merchant
                                // details rather than the index response.
                                DataManager.ins.getMerchantDetails()
                            } else {
                                Observable.error(AppException(it.status, it.message))
                            }

                        }
                        .observeOn(AndroidSchedulers.mainThread())

                        .subscribeWith(object : CommonObserver<ApiResponse<MerchantDetails>>(this) {
                            override fun onSuccess(t: ApiResponse<MerchantDetails>) {

                                // An unsuccessful merchant-details response is silently ignored
                                // here.
                                if (t.isSuccessful) {

                                    val user = UserViewModel.getUser()

                                    // Copies the merchant status onto the cached user, if there is
                                    // one, before the user is saved and published.
                                    user?.status = t.data!!.status!!

                                    UserViewModel.saveUserInfo(user)

                                    // Scoping the view model to the host activity shares the
                                    // updated user and merchant details with other fragments in
                                    // the same activity.
                                    val model = android.arch.lifecycle.ViewModelProviders.of(hostActivity).get(UserViewModel::class.java)

                                    model.setUserInfo(user)
                                    model.setMerchantDetails(t.data!!)
                                }

                            }
                        })
        )
    }

    companion object {
        /**
         * Builds the fragment without arguments; parseArguments and initializedData are empty, so
         * no setup happens before the view is created.
         */
        fun newInstance(): MainFragment {
            return MainFragment()
        }
    }
}
