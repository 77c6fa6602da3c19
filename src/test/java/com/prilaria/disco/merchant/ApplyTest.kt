package com.prilaria.disco.merchant

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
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
import java.io.File
import java.net.URL

class ApplyTest : TestBase() {
    private fun busy() = ShadowDialog.getLatestDialog()?.isShowing == true

    private fun login(mobile: String) {
        click(R.id.login)
        waitForScreen<LoginFragment>()
        type(R.id.phone_number, mobile)
        type(R.id.password, "secret1")
        click(R.id.login)
    }

    private fun clickText(root: View, text: String): Boolean =
            if (root is TextView && root.text.toString() == text) root.performClick()
            else root is ViewGroup && (0 until root.childCount).any { clickText(root.getChildAt(it), text) }

    private fun stepTwo(id: Int, classifyId: Int): ApplyStepTwoFragment {
        launch()
        waitForScreen<LauncherFragment>()
        activity.start(ApplyStepTwoFragment.newInstance(id, "Shop", classifyId))
        return waitForScreen()
    }

    private fun openMap() {
        click(R.id.store_address_rlt)
        waitForScreen<MapFragment>()
        waitFor("located address") { view<TextView>(R.id.tv_location).text.isNotEmpty() }
    }

    @Test
    fun stepOneTakesNameAndCategoryFromTheServer() {
        val mobile = merchant(1)
        launch()
        waitForScreen<LauncherFragment>()
        login(mobile)
        waitForScreen<ApplyStepOneFragment>()
        waitFor("categories") { !busy() }
        type(R.id.store_name_edt, "  ")
        click(R.id.next_btn1)
        assertEquals("请输入您的店铺名称", toast())
        type(R.id.store_name_edt, " Night Owl ")
        click(R.id.next_btn1)
        assertEquals("请选择您的店铺种类", toast())
        click(R.id.tv_select_category)
        assertTrue(clickText(ShadowDialog.getLatestDialog().window!!.decorView, "KTV"))
        assertEquals("KTV", view<TextView>(R.id.tv_select_category).text.toString())
        click(R.id.next_btn1)
        val args = waitForScreen<ApplyStepTwoFragment>().arguments!!
        assertEquals(listOf(mchId(mobile), "Night Owl", 3), listOf(args.getInt("userId"), args.getString("name"), args.getInt("classifyId")))
    }

    @Test
    fun storePositionFromLocationFixAndKeywordSearch() {
        val two = stepTwo(1, 1)
        openMap()
        assertEquals("四川省成都市锦江区总府路15号", view<TextView>(R.id.tv_location).text.toString())
        click(R.id.edit_btn)
        waitForScreen<AddressSearchFragment>()
        type(R.id.search_box_et, "春熙")
        val list = view<RecyclerView>(R.id.mRecyclerView)
        waitFor("search results") { list.adapter!!.itemCount == 1 && list.childCount == 1 }
        assertEquals("春熙路步行街", list.getChildAt(0).findViewById<TextView>(R.id.name_tv).text.toString())
        list.getChildAt(0).performClick()
        waitForScreen<MapFragment>()
        waitFor("moved map") { view<TextView>(R.id.tv_location).text.toString() == "四川省成都市锦江区春熙路北段8号" }
        type(R.id.edt_address, " 3楼 ")
        click(R.id.finish)
        waitForScreen<ApplyStepTwoFragment>()
        assertEquals("四川省成都市锦江区春熙路北段8号3楼", view<TextView>(R.id.store_address_tv).text.toString())
        val p = ApplyStepTwoFragment::class.java.getDeclaredField("mStorePosition").apply { isAccessible = true }.get(two) as StorePosition
        assertEquals(listOf(30.6559, 104.0781, "成都市"), listOf(p.latitude, p.longitude, p.city))
    }

    @Test
    fun stepTwoUploadsImagesAgreesAndSubmits() {
        val mobile = merchant(1)
        val two = stepTwo(mchId(mobile), 2)
        openMap()
        click(R.id.finish)
        waitForScreen<ApplyStepTwoFragment>()
        val png = File(activity.cacheDir, "shop.png")
        png.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Glide adds its own view-less fragment to the activity, so step two's views are reached through `two`.
        for (id in listOf(R.id.store_logo_iv, R.id.business_license_iv, R.id.industry_license_iv)) {
            two.tap(id)
            val picker = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
            waitFor("upload") { !busy() }
        }
        two.v<EditText>(R.id.contact_name_edt).setText("Lee")
        two.v<EditText>(R.id.contact_phone_number_edt).setText("12345678901")
        two.tap(R.id.submit_btn)
        assertEquals("请输入正确的手机号", toast())
        two.v<EditText>(R.id.contact_phone_number_edt).setText(mobile)

        val agreement = two.v<TextView>(R.id.user_agreement)
        (agreement.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java)[0].onClick(agreement) }
        val web = waitForScreen<SimpleWebViewFragment>()
        assertFalse(view<View>(R.id.submit_btn).isEnabled)
        (web.getWebView() as MyWebView).scrollTo(0, 2000)
        assertTrue(view<CheckBox>(R.id.checkbox).isChecked)
        click(R.id.submit_btn)
        waitFor("agreement result") { !web.isAdded && two.v<CheckBox>(R.id.checkbox).isChecked }

        two.tap(R.id.submit_btn)
        waitForScreen<LoginFragment>()
        val d = details(mobile)
        assertEquals(2, d["status"].asInt)
        assertEquals(listOf("四川省成都市锦江区总府路15号", "成都市", "30.6576", "104.0752", "Lee", mobile),
                listOf("address", "city", "latitude", "longitude", "contactName", "contactMobile").map { d[it].asString })
        for (key in listOf("logo", "businessLicense", "hygienicLicense")) {
            assertArrayEquals(png.readBytes(), URL("http://oss.merchant.example/merchant-bucket/" + d[key].asString).readBytes())
        }
    }

    @Test
    fun statusPageFollowsTheReview() {
        val mobile = merchant(2)
        launch()
        waitForScreen<LauncherFragment>()
        login(mobile)
        waitForScreen<ApplyingFragment>()
        assertEquals("审核中", view<TextView>(R.id.review_result_tv).text.toString())
        assertEquals(View.GONE, view<View>(R.id.reapplyy_btn).visibility)

        admin("merchant/reject", "mobile" to mobile)
        click(R.id.back_btn)
        waitForScreen<LauncherFragment>()
        login(mobile)
        waitForScreen<ApplyingFragment>()
        assertEquals("未通过", view<TextView>(R.id.review_result_tv).text.toString())
        click(R.id.reapplyy_btn)
        assertEquals(mchId(mobile), waitForScreen<ApplyStepOneFragment>().arguments!!.getInt("userId"))

        admin("merchant/approve", "mobile" to mobile)
        click(R.id.back_btn)
        waitForScreen<ApplyingFragment>()
        click(R.id.back_btn)
        waitForScreen<LauncherFragment>()
        login(mobile)
        waitForScreen<MainFragment>()
    }

    private fun <T : View> Fragment.v(id: Int): T = view!!.findViewById(id)

    private fun Fragment.tap(id: Int) {
        assertTrue(v<View>(id).performClick())
        idle()
    }

    private fun details(mobile: String): JsonObject = JsonParser().parse(call("GET", "merchant/details",
            auth = "bearer " + storeLogin(mobile, 0).access_token)).asJsonObject["data"].asJsonObject
}
