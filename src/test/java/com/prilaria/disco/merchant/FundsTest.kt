/*
 * Covers the money screens reached from the dashboard: the order list and its details, offline
 * payments, monthly fund totals with a month picker, settlement requests and their records. Each
 * test seeds bookings with book and payments with payQr inside dashboard's setup block, opens a
 * screen, then waits on the RecyclerView adapter's count, since lists arrive ten items per page.
 * Rows are read through row, which scrolls the item into view first. Pull to refresh is played as
 * raw touch events on the layout around the list.
 */
package com.prilaria.disco.merchant

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.NumberPicker
import android.widget.TextView
import com.prilaria.disco.merchant.data.DataManager
import com.prilaria.disco.merchant.ui.OfflineManagementFragment
import com.prilaria.disco.merchant.ui.OrderDetailsFragment
import com.prilaria.disco.merchant.ui.OrderListFragment
import com.prilaria.disco.merchant.ui.fund.ApplySettlementFragment
import com.prilaria.disco.merchant.ui.fund.ApplySettlementSuccessFragment
import com.prilaria.disco.merchant.ui.fund.FundFragment
import com.prilaria.disco.merchant.ui.fund.SettlementBillFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

class FundsTest : TestBase() {
    private fun list(): RecyclerView = view(R.id.mRecyclerView)

    /**
     * Scrolls to the item and runs pending work so its holder is laid out; an item off screen has
     * no holder, and the !! would throw.
     */
    private fun row(i: Int, id: Int): String {
        list().scrollToPosition(i)
        idle()
        return list().findViewHolderForAdapterPosition(i)!!.itemView.findViewById<TextView>(id).text.toString()
    }

    private fun scrollToEnd() {
        // A large scroll reaches the bottom, where reaching the end loads the next page.
        list().scrollBy(0, 100000)
        idle()
    }

    @Test
    fun ordersPageOpenDetailsAndDial() {
        // Eleven bookings of 11 to 21: the first page holds ten with the last booked first, so row
        // 0 is Set 21, and Set 11 only comes with the second page.
        dashboard { m -> for (i in 1..11) book(m, 10 + i) }
        click(R.id.order_management)
        waitForScreen<OrderListFragment>()
        waitFor("first page") { list().adapter!!.itemCount == 10 }
        assertEquals("Set 21", row(0, R.id.consumer_content))
        scrollToEnd()
        waitFor("second page") { list().adapter!!.itemCount == 11 }
        assertEquals("Set 11", row(10, R.id.consumer_content))
        list().scrollToPosition(0)
        idle()
        assertEquals(true, list().findViewHolderForAdapterPosition(0)!!.itemView.performClick())
        waitForScreen<OrderDetailsFragment>()
        waitFor("details") { text(R.id.order_status) == "可使用" }
        assertEquals("Set 21", text(R.id.goods_name))
        // The amount is shown with one decimal.
        assertEquals("¥21.0", text(R.id.amount))
        assertEquals("2", text(R.id.pre_people_num))
        assertEquals("Wang先生", text(R.id.customer_nickname))
        click(R.id.store_telephone)
        // Tapping the phone starts a dial intent whose data is tel: plus the shown number.
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:" + text(R.id.store_telephone), dial.dataString)
    }

    @Test
    fun offlinePaymentsRefreshAndLoadMore() {
        // Payments of 1 to 11, with type 1 only for the eleventh, so row 0 and row 1 show
        // different payment names.
        dashboard { for (i in 1..11) payQr(i, if (i == 11) 1 else 2) }
        click(R.id.offline_payment)
        waitForScreen<OfflineManagementFragment>()
        waitFor("first page") { list().adapter!!.itemCount == 10 }
        assertEquals("支付宝支付", row(0, R.id.account_tv))
        assertEquals("+11.0", row(0, R.id.money_tv))
        // Times follow the pattern yyyy.MM.dd HH:mm.
        assertEquals(true, row(0, R.id.time_tv).matches(Regex("\\d{4}\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d")))
        assertEquals("微信支付", row(1, R.id.account_tv))
        scrollToEnd()
        waitFor("second page") { list().adapter!!.itemCount == 11 }
        assertEquals("+1.0", row(10, R.id.money_tv))
        payQr(12, 2)
        pullDown()
        // After a new payment and a refresh, the list is back to one page of ten with the new
        // payment first.
        waitFor("refreshed first page") { list().adapter!!.itemCount == 10 && row(0, R.id.money_tv) == "+12.0" }
    }

    private fun pullDown() {
        list().scrollToPosition(0)
        idle()
        val layout = list().parent as View
        val t = android.os.SystemClock.uptimeMillis()
        // Actions 0, 2 and 1 are down, move and up: a drag at x 50 from y 10 to 400, far enough to
        // pull the refresh layout.
        for ((action, y) in listOf(0 to 10f, 2 to 60f, 2 to 400f, 1 to 400f)) layout.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 50f, y, 0))
        idle()
    }

    @Test
    fun fundMonthsSettleAndRecords() {
        // A 100 booking and a 20.5 scan payment give total income 120.5.
        dashboard { m -> book(m, 100); payQr(20.5, 1) }
        click(R.id.bill_management)
        waitForScreen<FundFragment>()
        waitFor("totals") { text(R.id.total_income_tv) == "120.5" }
        assertEquals("100.0", text(R.id.online_booking_tv))
        assertEquals("20.5", text(R.id.offline_scanning_code_tv))
        val types = (0 until list().adapter!!.itemCount).map { list().adapter!!.getItemViewType(it) }
        // Today's entries form one header row followed by two content rows.
        assertEquals(listOf(FundFragment.TYPE_HEADER, FundFragment.TYPE_CONTENT, FundFragment.TYPE_CONTENT), types)
        // The header starts with today's day of the month as two digits, followed by the weekday.
        assertEquals(true, row(0, R.id.time_tv).startsWith(String.format("%02d日-星期", Calendar.getInstance().get(Calendar.DAY_OF_MONTH))))
        assertEquals("线上预定：100.0 线下扫码：20.5", row(0, R.id.day_count_tv))
        assertEquals("+20.5", row(1, R.id.money_tv))
        // another month: the picker reloads, and the empty month empties the list
        val last = Calendar.getInstance().apply { add(Calendar.MONTH, -1) }
        click(R.id.time_lyt)
        val picker = ShadowDialog.getLatestDialog().window!!.decorView
        val wheels = shownViews(picker).filterIsInstance<NumberPicker>()
        wheels[0].value = last.get(Calendar.YEAR)
        // The month wheel counts from 1, while Calendar months count from 0.
        wheels[1].value = last.get(Calendar.MONTH) + 1
        withText(picker, "确定").performClick()
        idle()
        // The past month is empty, so the list clears and online booking reads 0.0, while total
        // income stays 120.5 whichever month is picked.
        waitFor("empty month") { list().adapter!!.itemCount == 0 && text(R.id.total_income_tv) == "120.5" && text(R.id.online_booking_tv) == "0.0" }
        assertEquals(String.format("%02d", last.get(Calendar.MONTH) + 1), text(R.id.month_tv))
        // apply settlement: capped at the balance, "all" fills it, empty stops, submit lowers it
        click(R.id.apply_settlement_btn)
        waitForScreen<ApplySettlementFragment>()
        waitFor("balance") { text(R.id.balance_tv) == "可结算余额 ¥120.5" }
        type(R.id.amount_edt, "500")
        // An amount above the balance is capped at the balance.
        assertEquals("120.5", text(R.id.amount_edt))
        type(R.id.amount_edt, "")
        click(R.id.settlement_btn)
        assertEquals("金额不能为空", toast())
        click(R.id.all_settlement_btn)
        assertEquals("120.5", text(R.id.amount_edt))
        type(R.id.amount_edt, "20")
        click(R.id.settlement_btn)
        waitForScreen<ApplySettlementSuccessFragment>()
        assertEquals("¥20", text(R.id.apply_tv))
        // 120.5 less the 20 requested leaves 100.5 usable on the server.
        assertEquals(100.5, DataManager.ins.getMerchantDetails().blockingFirst().data!!.usableBalance!!, 0.001)
        click(R.id.back_btn)
        waitForScreen<ApplySettlementFragment>()
        assertEquals("可结算余额 ¥100.5", text(R.id.balance_tv))
        click(R.id.settlement_bill_btn)
        waitForScreen<SettlementBillFragment>()
        waitFor("record") { list().adapter!!.itemCount == 1 }
        assertEquals("等待处理", row(0, R.id.status_tv))
        assertEquals("20.0", row(0, R.id.money_tv))
    }

    @Test
    fun settlementWithNoBalance() {
        dashboard()
        click(R.id.bill_management)
        waitForScreen<FundFragment>()
        click(R.id.apply_settlement_btn)
        waitForScreen<ApplySettlementFragment>()
        waitFor("balance") { text(R.id.balance_tv) == "可结算余额 ¥0" }
        click(R.id.all_settlement_btn)
        assertEquals("当前无可结算金额", toast())
        assertEquals("", text(R.id.amount_edt))
        type(R.id.amount_edt, "5")
        // With no balance, any typed amount is capped to 0.0, while a lone dot is kept.
        assertEquals("0.0", text(R.id.amount_edt))
        type(R.id.amount_edt, ".")
        assertEquals(".", text(R.id.amount_edt))
        click(R.id.settlement_btn)
        waitForAnswers()
        // Submitting a lone dot stays on the page.
        assertTrue(top() is ApplySettlementFragment)
    }
}
