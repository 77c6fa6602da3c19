package com.prilaria.disco.merchant

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.JsonParser
import com.prilaria.disco.merchant.ui.MainFragment
import com.prilaria.disco.merchant.ui.UploadNewProductsFragment
import com.prilaria.disco.merchant.ui.goods.GoodsMainFragment
import com.prilaria.disco.merchant.ui.storesettings.SetUpFeaturedTagsFragment
import com.prilaria.disco.merchant.ui.storesettings.ShowBackgroundImageFragment
import com.prilaria.disco.merchant.ui.storesettings.StoreSettingsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

class StoreTest : TestBase() {
    /** Answers the image picker the page started with a new PNG file. */
    private fun pick(name: String) {
        val file = File(activity.cacheDir, "$name.png")
        file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val asked = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.action)
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle()
    }

    // top() would take the view-less fragments Glide adds to the activity for the page shown.
    private fun page() = activity.supportFragmentManager.fragments.lastOrNull { it.isAdded && !it.isHidden && it.view != null }
    private inline fun <reified T> onPage() = waitFor(T::class.java.simpleName) { page() is T }
    private fun <T : View> v(id: Int): T = page()!!.view!!.findViewById(id)
    private fun tap(id: Int) {
        assertTrue(v<View>(id).performClick())
        idle()
    }

    /** A bitmap of the view's size is Glide's centre-cropped image, loaded from the stand-in. */
    private fun shown(row: View, id: Int) = row.findViewById<ImageView>(id).let { iv ->
        (iv.drawable as? BitmapDrawable)?.bitmap?.let { it.width == iv.width && it.height == iv.height } == true
    }

    /** Opens a page from the dashboard of a new approved merchant. */
    private fun open(button: Int) = storeLogin(merchant(4), 4).also {
        launch()
        onPage<MainFragment>()
        tap(button)
    }

    private fun rows(id: Int) = v<RecyclerView>(id).let { r -> (0 until r.childCount).map { r.getChildAt(it) } }

    @Test
    fun goodsListAddAndTakeDown() {
        open(R.id.product_management)
        onPage<GoodsMainFragment>()
        fun names() = rows(R.id.mRecyclerView).map { it.findViewById<TextView>(R.id.goods_name_tv).text.toString() }
        for (name in listOf("Gin", "Rum")) {
            tap(R.id.add_goods_layout)
            onPage<UploadNewProductsFragment>()
            for ((id, msg) in listOf(R.id.product_name_edt to "商品名称不能为空", R.id.commodity_price_edt to "预定金额不能为空",
                    R.id.commodity_price_edt2 to "最低消费不能为空", 0 to "请选择商品图片")) {
                tap(R.id.confirm_btn)
                assertEquals(msg, toast())
                if (id != 0) v<TextView>(id).text = "20"
            }
            v<TextView>(R.id.product_name_edt).text = name
            rows(R.id.recycler)[0].performClick()
            pick(name)
            tap(R.id.confirm_btn)
            onPage<GoodsMainFragment>()
            waitFor("$name added") { names().firstOrNull() == name }
        }
        val (rum, gin) = rows(R.id.mRecyclerView)
        assertTrue(rum.top == gin.top && rum.right <= gin.left)
        waitFor("images shown") { shown(rum, R.id.goods_img_iv) && shown(gin, R.id.goods_img_iv) }

        fun box(row: View) = row.findViewById<CheckBox>(R.id.checkbox)
        tap(R.id.all_edit_btn)
        assertTrue(rows(R.id.mRecyclerView).all { box(it).visibility == View.VISIBLE && !box(it).isChecked })
        tap(R.id.obtained_tv)
        assertEquals("请选择需要下架的商品", toast())
        v<View>(R.id.edit_layout).findViewById<CheckBox>(R.id.checkbox).performClick()
        idle()
        assertTrue(rows(R.id.mRecyclerView).all { box(it).isChecked })
        box(rows(R.id.mRecyclerView)[1]).performClick()
        tap(R.id.obtained_tv)
        waitFor("Rum taken down") { names() == listOf("Gin") }
    }

    @Test
    fun storeSettingsSaveTagsAndSlideshow() {
        val user = open(R.id.store_settings)
        onPage<StoreSettingsFragment>()
        waitFor("details") { v<TextView>(R.id.tv_per_capita_consumption).text.isNotEmpty() }
        fun edit(row: Int, field: Int, value: String, empty: String) {
            tap(row)
            waitFor("edit page") { page() !is StoreSettingsFragment }
            v<TextView>(field).text = ""
            tap(R.id.save)
            assertEquals(empty, toast())
            v<TextView>(field).text = value
            tap(R.id.save)
            onPage<StoreSettingsFragment>()
        }
        edit(R.id.per_capita_consumption_lyt, R.id.per_capita_consumption, "88", "人均消费不能为空")
        assertEquals("¥88.0", v<TextView>(R.id.tv_per_capita_consumption).text.toString())
        edit(R.id.tv_business_hours, R.id.business_hours, "10:00-02:00", "营业时间不能为空")
        edit(R.id.tv_tel, R.id.tel, "02888886666", "客服电话号码不能为空")

        tap(R.id.tv_featured_label)
        onPage<SetUpFeaturedTagsFragment>()
        fun tags() = rows(R.id.flow).map { (it as TextView).text.toString() }
        for (tag in listOf("A", "B", "C", "D")) {
            v<TextView>(R.id.featured_label).text = tag
            tap(R.id.save)
            waitFor("tag $tag") { tags().lastOrNull() == tag }
        }
        v<TextView>(R.id.featured_label).text = "E"
        tap(R.id.save)
        assertEquals("最多创建4个特色标签", toast())
        rows(R.id.flow)[0].performClick()
        waitFor("A deleted") { tags() == listOf("B", "C", "D") }
        tap(R.id.back_btn)

        for (i in 1..2) {
            tap(R.id.tv_show_background_image)
            onPage<ShowBackgroundImageFragment>()
            waitFor("stored images") { rows(R.id.recycler).let { r -> r.size == i && r.dropLast(1).all { shown(it, R.id.fiv) } } }
            rows(R.id.recycler).last().performClick()
            pick("s$i")
            tap(R.id.save)
            onPage<StoreSettingsFragment>()
        }
        val d = JsonParser().parse(call("GET", "merchant/details", auth = "bearer " + user.access_token)).asJsonObject["data"].asJsonObject
        assertEquals("88.0 10:00-02:00 02888886666 [\"B\",\"C\",\"D\"]", listOf("percapita", "officeHours", "tel", "label").joinToString(" ") { d[it].asString })
        val keys = JsonParser().parse(d["slideshow"].asString).asJsonArray.map { it.asString }
        assertEquals(2, keys.size)
        for (k in keys) assertEquals(200, (URL("http://images.oss.example/$k").openConnection() as HttpURLConnection).responseCode)
    }
}
