/*
 * Exercises dashboard figures and the payment screens: collecting by QR code until paid, and
 * scanning codes from the menu or from the coupon field. The activity's UserViewModel is read
 * directly, both to wait for merchant details and to get the merchant id that scan texts embed.
 * Scans are fed as PNG pictures of QR codes through the scanner's pick-from-storage button, and
 * the QR bitmap shown on screen is decoded with ZXing to check its text. Popup menu items are
 * found by their label.
 */
package com.prilaria.disco.merchant

import android.arch.lifecycle.ViewModelProviders
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.prilaria.disco.merchant.data.UserViewModel
import com.prilaria.disco.merchant.ui.*
import com.prilaria.disco.merchant.ui.fund.FundFragment
import com.prilaria.disco.merchant.ui.goods.GoodsMainFragment
import com.prilaria.disco.merchant.ui.settings.SettingsFragment
import com.prilaria.disco.merchant.ui.storesettings.StoreSettingsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class PaymentTest : TestBase() {
    /**
     * The ViewModel is fetched through the activity's provider, so it is scoped to the activity.
     */
    private fun model() = ViewModelProviders.of(activity).get(UserViewModel::class.java)

    /** An approved merchant's dashboard, with its details loaded. */
    private fun shop(mobile: String = merchant(4), before: (String) -> Unit = {}) {
        // Waits for the details because tests read the merchant id right after.
        dashboard(mobile, before)
        waitFor("merchant details") { model().getMerchantDetailsValue() != null }
    }

    private fun menu(label: String) {
        click(R.id.add_btn)
        (withText(shadowOf(app).latestPopupWindow.contentView, label).parent as View).performClick()
    }

    /** Scans a picture of a QR code of the text (none when null), picked in the system picker the scanner opens. */
    private fun scanPicture(text: String?) {
        click(R.id.tv_select_from_sdcard)
        pick(png(text))
    }

    private fun decode(b: Bitmap): String? {
        // RGBLuminanceSource takes the bitmap's pixels as packed ARGB ints, so they are copied out
        // row by row.
        val px = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
        return try {
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(b.width, b.height, px)))).text
        } catch (e: Exception) {
            // Any decode failure gives null, so waitFor keeps polling until a readable code is
            // drawn.
            null
        }
    }

    @Test
    fun dashboardShowsFiguresAndOpensScreens() {
        val mobile = merchant(4)
        shop(mobile) {
            for (amount in listOf(100, 50)) book(mobile, amount, "phone" to "13800000001")
            // This booking is 400 days old, so only the total counts it: 100 + 50 + 0.5 = 150.5
            // recently and 180.5 in all, and the third figure goes from 1 to 2, as this booking
            // uses a second phone number.
            book(mobile, 30, "phone" to "13800000002", "createDate" to System.currentTimeMillis() - 400 * 86400000L)
            payQr(0.5, 2)
        }
        assertEquals(mchId(mobile).toLong(), model().getMerchantDetailsValue()!!.id)
        // All three bookings count as scheduled orders.
        assertEquals("3", text(R.id.scheduled_order_tv))
        val pager = view<ViewPager>(R.id.mPager)
        val recent = listOf("150.5", "2", "1")
        listOf("今日" to recent, "本月" to recent, "总计" to listOf("180.5", "3", "2")).forEachIndexed { i, (title, figures) ->
            pager.currentItem = i
            idle()
            val page = pager.getChildAt(i)
            assertEquals(title, text(R.id.title_tv))
            assertEquals(figures, listOf(R.id.income_money_tv, R.id.order_count_tv, R.id.browse_count_tv)
                    .map { page.findViewById<TextView>(it).text.toString() })
        }
        // Each tile must open its screen, and back must return to the dashboard.
        mapOf(R.id.order_management to OrderListFragment::class.java, R.id.product_management to GoodsMainFragment::class.java,
                R.id.offline_payment to OfflineManagementFragment::class.java, R.id.bill_management to FundFragment::class.java,
                R.id.store_settings to StoreSettingsFragment::class.java, R.id.settings to SettingsFragment::class.java)
                .forEach { (id, screen) ->
                    click(id)
                    waitFor(screen.simpleName) { screen.isInstance(top()) }
                    back()
                    waitForScreen<MainFragment>()
                }
        menu("收款")
        waitForScreen<ReceiptFragment>()
        back()
        waitForScreen<MainFragment>()
        menu("扫一扫")
        waitForScreen<ScanCodeFragment2>()
    }

    @Test
    fun collectPaymentShowsQrUntilPaid() {
        shop()
        menu("收款")
        waitForScreen<ReceiptFragment>()
        click(R.id.generate_code_btn)
        assertEquals("请选择收款方式", toast())
        click(R.id.item_alipay)
        click(R.id.generate_code_btn)
        assertEquals("打折金额不能为空", toast())
        // Both 0.00 and a lone dot count as zero.
        for (zero in listOf("0.00", ".")) {
            type(R.id.amount_discount_edt, zero)
            click(R.id.generate_code_btn)
            assertEquals("打折金额不能为0", toast())
        }
        type(R.id.amount_discount_edt, "12.5")
        type(R.id.amount_edt, "20")
        type(R.id.coupon_edt, "C1")
        click(R.id.generate_code_btn)
        val code = waitForScreen<ReceiptCodeFragment>()
        // The code page shows the discount amount with two decimals, not the 20 typed as the
        // amount.
        assertEquals("12.50", text(R.id.amount_tv))
        assertEquals("请使用支付宝扫码付款", text(R.id.prompt))
        var qr: String? = null
        waitFor("QR bitmap") { qr = (view<ImageView>(R.id.qrcode_iv).drawable as? BitmapDrawable)?.let { decode(it.bitmap) }; qr != null }
        val outTradeNo = code.arguments!!.getString("outTradeNo")!!
        // The QR text is merchant-pay: followed by the order's outTradeNo.
        assertEquals("merchant-pay:$outTradeNo", qr)
        // Splitting the log on the status query gives more than two pieces once this order has
        // been polled at least twice, and the page must still be showing while unpaid.
        waitFor("two polls while unpaid") { File("target/stub-server.log").readText().split("status?outTradeNo=$outTradeNo").size > 2 }
        assertTrue(top() is ReceiptCodeFragment)
        // Marking the order paid moves the page on to success.
        admin("pay", "outTradeNo" to outTradeNo)
        waitForScreen<ReceiptSuccessFragment>()
        assertEquals("¥12.5", text(R.id.receipt_tv))
        back()
        waitForScreen<MainFragment>()
        click(R.id.offline_payment)
        waitForScreen<OfflineManagementFragment>()
        waitFor("offline payment") { view<RecyclerView>(R.id.mRecyclerView).childCount == 1 }
        val row = view<RecyclerView>(R.id.mRecyclerView).getChildAt(0)
        assertEquals("+12.5 支付宝支付", row.findViewById<TextView>(R.id.money_tv).text.toString() + " " +
                row.findViewById<TextView>(R.id.account_tv).text)
        back()
        waitForScreen<MainFragment>()
        click(R.id.bill_management)
        waitForScreen<FundFragment>()
        waitFor("balance") { text(R.id.total_income_tv) == "12.5" }
    }

    @Test
    fun scanFromMenuOpensReceiptWithCouponOrGuide() {
        shop()
        val id = model().getMerchantDetailsValue()!!.id
        menu("扫一扫")
        waitForScreen<ScanCodeFragment2>()
        click(R.id.iv_flash)
        // Each tap swaps the flash icon.
        assertEquals(R.mipmap.ic_flash_on_white_24dp, shadowOf(view<ImageView>(R.id.iv_flash).drawable).createdFromResId)
        click(R.id.iv_flash)
        assertEquals(R.mipmap.ic_flash_off_white_24dp, shadowOf(view<ImageView>(R.id.iv_flash).drawable).createdFromResId)
        scanPicture("disco://coupon?code=Z7")
        val first = waitForScreen<ReceiptFragment>()
        assertEquals("Z7", text(R.id.coupon_edt))
        // the page as the system recreates it: made by its no-argument constructor, given the arguments it kept
        activity.start(Fragment.instantiate(activity, ReceiptFragment::class.java.name, first.arguments) as ReceiptFragment)
        waitFor("recreated page") { top() is ReceiptFragment && top() !== first }
        assertEquals("Z7", text(R.id.coupon_edt))
        back()
        waitForScreen<ReceiptFragment>()
        back()
        waitForScreen<MainFragment>()
        menu("扫一扫")
        waitForScreen<ScanCodeFragment2>()
        // JSON carrying this shop's merchant id fills the coupon field with the guide id.
        scanPicture("""{"guideId":9,"merchantId":$id}""")
        waitForScreen<ReceiptFragment>()
        assertEquals("9", text(R.id.coupon_edt))
        back()
        waitForScreen<MainFragment>()
        menu("扫一扫")
        waitForScreen<ScanCodeFragment2>()
        // Plain text naming the keys is not JSON, so it goes to the result page.
        scanPicture("guideId, merchantId")
        waitForScreen<ScanCodeResultFragment>()
        assertEquals("guideId, merchantId", text(R.id.scan_result_tv))
    }

    @Test
    fun scanResultRules() {
        shop()
        menu("收款")
        waitForScreen<ReceiptFragment>()
        fun scan(text: String?) {
            click(R.id.coupon_iv)
            waitForScreen<ScanCodeFragment>()
            scanPicture(text)
        }
        scan("disco://coupon?code=C42")
        waitForScreen<ReceiptFragment>()
        assertEquals("C42", text(R.id.coupon_edt))
        // A merchant id that is not this shop's gives a toast and leaves the coupon unchanged.
        scan("""{"guideId":"8","merchantId":"1"}""")
        waitForScreen<ReceiptFragment>()
        assertEquals("非本店二维码", toast())
        assertEquals("C42", text(R.id.coupon_edt))
        scan("""{"guideId":7,"merchantId":${model().getMerchantDetailsValue()!!.id}}""")
        waitForScreen<ReceiptFragment>()
        assertEquals("7", text(R.id.coupon_edt))
        // A picture with no code gives a toast and stays on the scanner.
        scan(null)
        waitFor("no code") { toast() == "未识别到二维码" }
        waitForScreen<ScanCodeFragment>()
        scanPicture("hello")
        waitForScreen<ScanCodeResultFragment>()
        assertEquals("hello", text(R.id.scan_result_tv))
        back()
        waitForScreen<ScanCodeFragment>()
        // Text without JSON braces is shown as a plain result.
        scanPicture("guideId merchantId")
        waitForScreen<ScanCodeResultFragment>()
        assertEquals("guideId merchantId", text(R.id.scan_result_tv))
    }
}
