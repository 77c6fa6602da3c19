/*
 * Drives the merchant application: step one's name and category, step two's map, address search,
 * image uploads, agreement and submit, and the status page that follows the review. Tests enter
 * either by logging in a merchant of status 1 or 2, or by starting ApplyStepTwoFragment directly
 * over the launcher with an id and a category. Checks read toasts, fragment arguments, a private
 * field through reflection, and the details the server saved after submit. Between logins, admin
 * calls switch the review result, and each new login must show the page for it.
 */
package com.prilaria.disco.merchant

import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.pelnotix.basic.ui.MyWebView
import com.pelnotix.basic.ui.SimpleWebViewFragment
import com.prilaria.disco.merchant.data.model.StorePosition
import com.prilaria.disco.merchant.ui.ApplyingFragment
import com.prilaria.disco.merchant.ui.MainFragment
import com.prilaria.disco.merchant.ui.apply.AddressSearchFragment
import com.prilaria.disco.merchant.ui.apply.ApplyStepOneFragment
import com.prilaria.disco.merchant.ui.apply.ApplyStepTwoFragment
import com.prilaria.disco.merchant.ui.apply.MapFragment
import com.prilaria.disco.merchant.ui.launcher.LauncherFragment
import com.prilaria.disco.merchant.ui.login.LoginFragment
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.URL

class ApplyTest : TestBase() {
    /**
     * True while the latest dialog is showing, which serves as the loading indicator, so waiting
     * for false means the request has ended.
     */
    private fun busy() = ShadowDialog.getLatestDialog()?.isShowing == true

    private fun launcherLogin(mobile: String) {
        click(R.id.login)
        waitForScreen<LoginFragment>()
        login(mobile)
    }

    /**
     * Skips step one by pushing step two over the launcher with the given id, the name Shop and
     * the category id.
     */
    private fun stepTwo(id: Int, classifyId: Int): ApplyStepTwoFragment {
        launch()
        waitForScreen<LauncherFragment>()
        activity.start(ApplyStepTwoFragment.newInstance(id, "Shop", classifyId))
        return waitForScreen()
    }

    private fun openMap() {
        click(R.id.store_address_rlt)
        waitForScreen<MapFragment>()
        // The map is ready only once the located address text has been filled.
        waitFor("located address") { text(R.id.tv_location).isNotEmpty() }
    }

    @Test
    fun stepOneTakesNameAndCategoryFromTheServer() {
        val mobile = merchant(1)
        launch()
        waitForScreen<LauncherFragment>()
        launcherLogin(mobile)
        waitForScreen<ApplyStepOneFragment>()
        waitFor("categories") { !busy() }
        type(R.id.store_name_edt, "  ")
        click(R.id.next_btn1)
        assertEquals("请输入您的店铺名称", toast())
        type(R.id.store_name_edt, " Night Owl ")
        click(R.id.next_btn1)
        assertEquals("请选择您的店铺种类", toast())
        click(R.id.tv_select_category)
        // Picks KTV in the category dialog; the arguments for the next step then carry classify id
        // 3, and the name arrives trimmed.
        assertTrue(withText(ShadowDialog.getLatestDialog().window!!.decorView, "KTV").performClick())
        assertEquals("KTV", text(R.id.tv_select_category))
        click(R.id.next_btn1)
        val args = waitForScreen<ApplyStepTwoFragment>().arguments!!
        assertEquals(listOf(mchId(mobile), "Night Owl", 3), listOf(args.getInt("userId"), args.getString("name"), args.getInt("classifyId")))
    }

    /** Runs the main looper's tasks one at a time until the condition holds. */
    private fun stepUntil(what: String, cond: () -> Boolean) {
        // Checks the condition before each of at most 500 main-looper tasks, so a condition that
        // never holds fails instead of hanging.
        repeat(500) { if (cond()) return else shadowOf(Looper.getMainLooper()).runOneTask() }
        throw AssertionError("never came: $what")
    }

    @Test
    fun storePositionFromLocationFixAndKeywordSearch() {
        val two = stepTwo(1, 1)
        // Reads the private mStorePosition field by reflection to check the coordinates and city
        // it holds.
        fun position() = ApplyStepTwoFragment::class.java.getDeclaredField("mStorePosition").apply { isAccessible = true }.get(two) as StorePosition
        // finishing before any location fix or address does nothing
        view<View>(R.id.store_address_rlt).performClick()
        // Stepping task by task stops as soon as the map is on top, which can be before a location
        // fix arrives.
        stepUntil("map") { top() is MapFragment }
        val map = top() as MapFragment
        view<View>(R.id.finish).performClick()
        // Finish leaves the map on top while no address is known.
        assertTrue(top() === map)
        back()
        waitForScreen<ApplyStepTwoFragment>()
        openMap()
        assertEquals("四川省成都市锦江区总府路15号", text(R.id.tv_location))
        click(R.id.edit_btn)
        waitForScreen<AddressSearchFragment>()
        type(R.id.search_box_et, "春熙")
        val list = view<RecyclerView>(R.id.mRecyclerView)
        // Waiting for both the adapter count and the laid-out child count ensures the row view
        // exists before it is read.
        waitFor("search results") { list.adapter!!.itemCount == 1 && list.childCount == 1 }
        assertEquals("春熙路步行街", list.getChildAt(0).findViewById<TextView>(R.id.name_tv).text.toString())
        list.getChildAt(0).performClick()
        waitForScreen<MapFragment>()
        waitFor("moved map") { text(R.id.tv_location) == "四川省成都市锦江区春熙路北段8号" }
        type(R.id.edt_address, " 3楼 ")
        click(R.id.finish)
        waitForScreen<ApplyStepTwoFragment>()
        // The trimmed extra detail is appended to the chosen address with no separator.
        assertEquals("四川省成都市锦江区春熙路北段8号3楼", text(R.id.store_address_tv))
        // Coordinates and city come from the chosen search result, not from the first location
        // fix.
        assertEquals(listOf(30.6559, 104.0781, "成都市"), listOf(position().latitude, position().longitude, position().city))
    }

    @Test
    fun stepTwoUploadsImagesAgreesAndSubmits() {
        val mobile = merchant(1)
        stepTwo(mchId(mobile), 2)
        openMap()
        click(R.id.finish)
        waitForScreen<ApplyStepTwoFragment>()
        // One picture is used for all three images and later compared byte for byte with each
        // uploaded object.
        val png = png()
        for (id in listOf(R.id.store_logo_iv, R.id.business_license_iv, R.id.industry_license_iv)) {
            click(id)
            pick(png)
            // Each upload shows a dialog; waiting for it to close keeps the next pick from
            // overlapping it.
            waitFor("upload") { !busy() }
        }
        type(R.id.contact_name_edt, "Lee")
        type(R.id.contact_phone_number_edt, "12345678901")
        click(R.id.submit_btn)
        // This eleven-digit number still fails the contact phone rule.
        assertEquals("请输入正确的手机号", toast())
        type(R.id.contact_phone_number_edt, mobile)

        clickLink(R.id.user_agreement)
        val web = waitForScreen<SimpleWebViewFragment>()
        // Submit stays disabled while the agreement page is open; scrolling to the bottom ticks
        // the checkbox, and the next submit closes the page.
        assertFalse(view<View>(R.id.submit_btn).isEnabled)
        (web.getWebView() as MyWebView).scrollTo(0, 2000)
        assertTrue(view<CheckBox>(R.id.checkbox).isChecked)
        click(R.id.submit_btn)
        waitFor("agreement result") { !web.isAdded && view<CheckBox>(R.id.checkbox).isChecked }

        click(R.id.submit_btn)
        // A successful submit leads back to the login page.
        waitForScreen<LoginFragment>()
        val d = details(mobile)
        assertEquals(2, d["status"].asInt)
        // Address and coordinates are those of the first located fix, sent as text, with the
        // contact fields typed above.
        assertEquals(listOf("四川省成都市锦江区总府路15号", "成都市", "30.6576", "104.0752", "Lee", mobile),
                listOf("address", "city", "latitude", "longitude", "contactName", "contactMobile").map { d[it].asString })
        for (key in listOf("logo", "businessLicense", "hygienicLicense")) {
            // Each stored key, appended to the bucket URL, must serve the exact bytes of the
            // picked PNG.
            assertArrayEquals(png.readBytes(), URL("http://oss.merchant.example/merchant-bucket/" + d[key].asString).readBytes())
        }
    }

    @Test
    fun statusPageFollowsTheReview() {
        val mobile = merchant(2)
        launch()
        waitForScreen<LauncherFragment>()
        launcherLogin(mobile)
        waitForScreen<ApplyingFragment>()
        assertEquals("审核中", text(R.id.review_result_tv))
        // The reapply button is hidden while the review is pending.
        assertEquals(View.GONE, view<View>(R.id.reapplyy_btn).visibility)

        // The rejection shows only after logging in again.
        admin("merchant/reject", "mobile" to mobile)
        click(R.id.back_btn)
        waitForScreen<LauncherFragment>()
        launcherLogin(mobile)
        waitForScreen<ApplyingFragment>()
        assertEquals("未通过", text(R.id.review_result_tv))
        click(R.id.reapplyy_btn)
        assertEquals(mchId(mobile), waitForScreen<ApplyStepOneFragment>().arguments!!.getInt("userId"))

        // After approval, the next login opens the dashboard.
        admin("merchant/approve", "mobile" to mobile)
        click(R.id.back_btn)
        waitForScreen<ApplyingFragment>()
        click(R.id.back_btn)
        waitForScreen<LauncherFragment>()
        launcherLogin(mobile)
        waitForScreen<MainFragment>()
    }
}
