/*
 * Shows a merchant's cash income and spending for one chosen month. On lazy start it sets the
 * shared year and month to today's calendar month and calls getData. getData requests that month's
 * bills, fills the three totals and flattens the per-day "bills" object into one list of Head
 * rows, each followed by that day's Bill rows. Picking a year and month in the bottom time picker
 * stores them and reloads. Head.parseDate reads the same companion year and month when a header is
 * bound, so headers depend on whichever month was stored last.
 */
package com.prilaria.disco.merchant.ui.fund

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.bigkoo.pickerview.view.TimePickerView
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.chad.library.adapter.base.entity.MultiItemEntity
import com.pelnotix.basic.ui.CommonFragment
import com.prilaria.core.ext.showToast
import com.prilaria.core.rx.SimpleResourceObserver
import com.prilaria.disco.merchant.R
import com.prilaria.disco.merchant.data.DataManager
import com.prilaria.disco.merchant.data.model.Bill
import com.prilaria.disco.merchant.utils.TimeUtil
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.oushangfeng.pinnedsectionitemdecoration.PinnedHeaderItemDecoration
import com.oushangfeng.pinnedsectionitemdecoration.utils.FullSpanUtil
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import io.reactivex.android.schedulers.AndroidSchedulers
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

//现金收支
class FundFragment : CommonFragment() {

    /**
     * TYPE_HEADER and TYPE_CONTENT are the view types shared by the adapter, FullSpanUtil and the
     * pinned-header decoration. mYear and mMonth live here so the nested Head class can read them,
     * which also makes them shared by every FundFragment instance.
     */
    companion object {
        val TYPE_HEADER = 1
        val TYPE_CONTENT = 2

        /**
         * These starting values are overwritten in onLazyInitView before the first getData call.
         * mMonth is 1-based, for example 3 for March.
         */
        private var mYear = 2019
        private var mMonth = 2

        fun newInstance() = FundFragment()
    }

    override fun parseArguments(extras: Bundle?) {

    }

    override fun getRootViewLayoutId(): Int = R.layout.fragment_fund

    override fun initializedView(savedInstanceState: Bundle?) {
        view!!.findViewById<ImageView>(R.id.back_btn).setOnClickListener { pop() }

        // apply settlement
        view!!.findViewById<TextView>(R.id.apply_settlement_btn).setOnClickListener {
            jump2Page(ApplySettlementFragment.newInstance())
        }

        // set the timer picker
        view!!.findViewById<LinearLayout>(R.id.time_lyt).setOnClickListener {
            // The type array enables only the year and month wheels. On confirm, both labels and
            // the shared month are updated before getData, so the request uses the new month.
            // getMonth pads to two digits: March shows "03" here but "3" after onLazyInitView,
            // while toInt stores 3 in both cases.
            val pvTime: TimePickerView = TimePickerBuilder(_mActivity, OnTimeSelectListener { date, v ->
                v.findViewById<TextView>(R.id.year_tv).text = "${getYear(date)}年"
                mYear = getYear(date).toInt()

                v.findViewById<TextView>(R.id.month_tv).text = getMonth(date)
                mMonth = getMonth(date).toInt()

                getData()

            }).setTimeSelectChangeListener { }
                    .setType(booleanArrayOf(true, true, false, false, false, false))
                    .isDialog(true)
                    .addOnCancelClickListener { }
                    .build()

            // In dialog mode the picker's container is set to full width with no side margins and
            // pinned to the bottom. The window slides in from the bottom with a light 0.1 dim.
            pvTime.dialog?.let {
                val params = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM)
                params.leftMargin = 0
                params.rightMargin = 0
                pvTime.dialogContainerLayout.layoutParams = params

                it.window?.run {
                    setWindowAnimations(R.style.picker_view_slide_anim)
                    setGravity(Gravity.BOTTOM)
                    setDimAmount(0.1f)
                }
            }

            pvTime.show(findViewById(R.id.time_lyt))
        }

        // Pull-to-refresh only stops the spinner after 500 ms and does not call getData, so the
        // list stays as loaded.
        view!!.findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout).setOnRefreshListener {
            view!!.findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout).postDelayed({
                view!!.findViewById<SmartRefreshLayout>(R.id.mSmartRefreshLayout).finishRefresh()
            }, 500)
        }

        view!!.findViewById<RecyclerView>(R.id.mRecyclerView).layoutManager = LinearLayoutManager( getHostActivity())

        // The adapter starts with no data and maps each item type to its row layout.
        mAdapter = object : BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder>(null) {
            init {
                addItemType(TYPE_HEADER, R.layout.fund_list_header_item)
                addItemType(TYPE_CONTENT, R.layout.fund_list_item)
            }

            // Marks header rows as full-span when the RecyclerView is attached, so headers cover
            // the whole row if the layout manager uses spans.
            override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
                super.onAttachedToRecyclerView(recyclerView)
                FullSpanUtil.onAttachedToRecyclerView(recyclerView, this, TYPE_HEADER)
            }

            // Also applies the full-span setting per holder, for layout managers that assign spans
            // as views attach.
            override fun onViewAttachedToWindow(holder: BaseViewHolder) {
                super.onViewAttachedToWindow(holder)
                FullSpanUtil.onViewAttachedToWindow(holder, this, TYPE_HEADER)
            }


            // The cast is chosen by the holder's view type, so each item's getItemType must match
            // its class, or the cast fails.
            override fun convert(helper: BaseViewHolder, item: MultiItemEntity) {
                when (helper.itemViewType) {
                    TYPE_HEADER -> {
                        (item as Head).run {
                            helper.setText(R.id.time_tv, this.parseDate())
                            helper.setText(R.id.day_count_tv, String.format("线上预定：%s 线下扫码：%s", this.onlineIncome.toString(), this.unLineIncome.toString()))
                        }
                    }
                    TYPE_CONTENT -> {
                        (item as Bill).run {
                            helper.setText(R.id.order_type_tv, this.remark)
                            // createDate is asserted non-null, so a bill without a creation time
                            // throws here.
                            helper.setText(R.id.order_time_tv, TimeUtil.longToTimeStr(this.createDate!!, "MM.dd HH:mm"))
                            // Only type 1 counts as income. Any other value, including null, is
                            // shown as spending. For example, amount 12.5 shows "+12.5" for type 1
                            // and "-12.5" for type 2.
                            helper.setText(R.id.money_tv, if (null != this.type && 1 == this.type) {
                                "+" + this.amount
                            } else {
                                "-" + this.amount
                            })
                        }
                    }
                }
            }
        }
        view!!.findViewById<RecyclerView>(R.id.mRecyclerView).adapter = mAdapter

        val mGroupDecor = PinnedHeaderItemDecoration.Builder(TYPE_HEADER).setDividerId(R.drawable.list_divider_line).enableDivider(true).create()
        view!!.findViewById<RecyclerView>(R.id.mRecyclerView).addItemDecoration(mGroupDecor)
    }

    override fun initializedData() {

    }

    /**
     * Calendar.MONTH is 0-based, so March gives 2 and mMonth becomes 3.
     */
    override fun onLazyInitView(savedInstanceState: Bundle?) {
        super.onLazyInitView(savedInstanceState)

        val calendar = Calendar.getInstance()
        mYear = calendar.get(Calendar.YEAR)
        mMonth = calendar.get(Calendar.MONTH) + 1

        view!!.findViewById<TextView>(R.id.year_tv).text = "${mYear}年"
        view!!.findViewById<TextView>(R.id.month_tv).text = "${mMonth}"

        getData()
    }

    override fun onClick(v: View?) {

    }

    private lateinit var mAdapter: BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder>

    /**
     * Loads the bills for the current mYear and mMonth. The result is observed on the main thread
     * because onSuccess writes to views and the adapter directly.
     */
    fun getData() {
        showLoadingDialog()
        addDisposable(DataManager.ins
                .getBillList(mYear, mMonth)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(
                        object : SimpleResourceObserver<JsonObject>(this@FundFragment) {
                            // Errors reported through the observer's error callback are shown to
                            // the user as a toast.
                            override fun customErrorHandler(errorCode: Int, message: String?) {
                                showToast(this@FundFragment, message)
                            }

                            override fun onSuccess(jDataObj: JsonObject) {
                                // Only a body carrying "status" 0 updates the screen. Any other
                                // status leaves the totals and the list unchanged.
                                if (jDataObj.has("status")) {
                                    val data = JSONObject(jDataObj.toString())
                                    val status = data.getInt("status")
                                    if (status == 0) {
                                        val dataObj = data.getJSONObject("data")

                                        val onlineIncome = dataObj.getDouble("onlineIncome")
                                        val unLineIncome = dataObj.getDouble("unLineIncome")
                                        val allMoney = dataObj.getDouble("usableBalance")

                                        this@FundFragment.view!!.findViewById<TextView>(R.id.total_income_tv).text = allMoney.toString() // 总收益
                                        this@FundFragment.view!!.findViewById<TextView>(R.id.online_booking_tv).text = onlineIncome.toString() // 线上预定
                                        this@FundFragment.view!!.findViewById<TextView>(R.id.offline_scanning_code_tv).text = unLineIncome.toString() // 线下扫码

                                        // "bills" maps each day string to that day's totals and
                                        // its own "bills" array.
                                        val bills = dataObj.getJSONObject("bills")
                                        if (null != bills) {
                                            val keys = bills.keys()
                                            // A month with no days empties the adapter and returns
                                            // before the totals are used any further.
                                            if (!keys.hasNext()) {
                                                mAdapter.data.clear()
                                                mAdapter.notifyDataSetChanged()
                                                return
                                            }

                                            // replace the entries of the previously loaded month
                                            datas.clear()
                                            // Rows are added in the key order that JSONObject
                                            // returns. For example, {"05": {bills: [a, b]}, "06":
                                            // {bills: [c]}} becomes [Head "05", a, b, Head "06",
                                            // c].
                                            while (keys.hasNext()) {
                                                val date = keys.next()
                                                val billItem = bills.getJSONObject(date)
                                                val dayOnlineIncome = billItem.getDouble("onlineIncome")
                                                val dayUnLineIncome = billItem.getDouble("unLineIncome")

                                                // The day's online and offline totals go on the
                                                // header row, and the key becomes its date.
                                                datas.add(Head(dayOnlineIncome, dayUnLineIncome, date))

                                                val billList = billItem.getJSONArray("bills")
                                                val gson = Gson()
                                                // When the array is empty the range 0..-1 has no
                                                // steps, so that day gets only its header row.
                                                for (i in 0..(billList.length() - 1)) {
                                                    val billObj = gson.fromJson<Bill>(billList.get(i).toString(), Bill::class.java)
                                                    datas.add(billObj)
                                                }
                                            }

                                            // Replaces the adapter's rows with the freshly built
                                            // list, so the pinned headers are recomputed from it.
                                            mAdapter.setNewData(datas)
                                        }

                                    }
                                }
                            }
                        }
                )
        )
    }

    /**
     * The flat list of Head and Bill rows handed to the adapter. It is cleared at the start of
     * each non-empty load.
     */
    val datas = ArrayList<MultiItemEntity>()


    /**
     * A day header row. onlineIncome and unLineIncome are that day's totals, and date is the day
     * key from the response.
     */
    data class Head(val onlineIncome: Double, val unLineIncome: Double, val date: String) : MultiItemEntity {
        override fun getItemType(): Int = TYPE_HEADER

        fun parseDate(): String {
            // Joins the shared year, month and day key with no separators before asking TimeUtil
            // for the weekday. For example, 2019, 3 and "05" give "2019305".
            return date + "日" + "-" + TimeUtil.getWeek("${mYear}${mMonth}${date}")
        }
    }


    /**
     * Formats the picked date's four-digit year, for example "2019".
     */
    fun getYear(date: Date): String {
        return SimpleDateFormat("yyyy", Locale.CHINA).format(date) //年
    }

    /**
     * Formats the month zero-padded to two digits, for example "03", and getMonth's caller parses
     * it back to 3.
     */
    fun getMonth(date: Date): String {
        return SimpleDateFormat("MM", Locale.CHINA).format(date) //月
    }
}
