/*
 * Exercises the goods list and the store settings pages of an approved merchant by clicking
 * through the UI with the TestBase helpers. Results are checked on screen, in the server's stored
 * details and in the server log. rows reads only the child views a RecyclerView has laid out, so
 * the paging test reads the adapter's data instead.
 */
package com.prilaria.disco.merchant

import android.graphics.drawable.BitmapDrawable
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.google.gson.JsonParser
import com.prilaria.disco.merchant.data.DataManager
import com.prilaria.disco.merchant.data.model.GoodsList
import com.prilaria.disco.merchant.ui.UploadNewProductsFragment
import com.prilaria.disco.merchant.ui.goods.GoodsMainFragment
import com.prilaria.disco.merchant.ui.storesettings.SetUpFeaturedTagsFragment
import com.prilaria.disco.merchant.ui.storesettings.ShowBackgroundImageFragment
import com.prilaria.disco.merchant.ui.storesettings.StoreSettingsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.URL

class StoreTest : TestBase() {
    /** A bitmap of the view's size is Glide's centre-cropped image, loaded from the stand-in. */
    private fun shown(row: View, id: Int) = row.findViewById<ImageView>(id).let { iv ->
        (iv.drawable as? BitmapDrawable)?.bitmap?.let { it.width == iv.width && it.height == iv.height } == true
    }

    /** Opens a page from the dashboard of a new approved merchant; returns its mobile. */
    private fun open(button: Int) = dashboard().also { click(button) }

    /**
     * Only laid-out children are returned, in on-screen order; items scrolled out of view are
     * absent.
     */
    private fun rows(id: Int) = view<RecyclerView>(id).let { r -> (0 until r.childCount).map { r.getChildAt(it) } }

    @Test
    fun goodsListAddAndTakeDown() {
        open(R.id.product_management)
        waitForScreen<GoodsMainFragment>()
        fun names() = rows(R.id.mRecyclerView).map { it.findViewById<TextView>(R.id.goods_name_tv).text.toString() }
        for (name in listOf("Gin", "Rum")) {
            click(R.id.add_goods_layout)
            waitForScreen<UploadNewProductsFragment>()
            // Confirm is pressed with each field still empty in turn, so the toast names the first
            // missing field; that field then gets "20", and the 0 entry types nothing because only
            // the image is left.
            for ((id, msg) in listOf(R.id.product_name_edt to "商品名称不能为空", R.id.commodity_price_edt to "预定金额不能为空",
                    R.id.commodity_price_edt2 to "最低消费不能为空", 0 to "请选择商品图片")) {
                click(R.id.confirm_btn)
                assertEquals(msg, toast())
                if (id != 0) type(id, "20")
            }
            type(R.id.product_name_edt, name)
            rows(R.id.recycler)[0].performClick()
            pick(png())
            click(R.id.confirm_btn)
            waitForScreen<GoodsMainFragment>()
            // New goods come first, so after Gin and Rum the list reads Rum, Gin.
            waitFor("$name added") { names().firstOrNull() == name }
        }
        val (rum, gin) = rows(R.id.mRecyclerView)
        // Both rows share a top and Rum ends left of Gin, so goods are laid out side by side.
        assertTrue(rum.top == gin.top && rum.right <= gin.left)
        waitFor("images shown") { shown(rum, R.id.goods_img_iv) && shown(gin, R.id.goods_img_iv) }

        fun box(row: View) = row.findViewById<CheckBox>(R.id.checkbox)
        click(R.id.all_edit_btn)
        assertTrue(rows(R.id.mRecyclerView).all { box(it).visibility == View.VISIBLE && !box(it).isChecked })
        click(R.id.obtained_tv)
        assertEquals("请选择需要下架的商品", toast())
        // The box in edit_layout ticks every row at once.
        view<View>(R.id.edit_layout).findViewById<CheckBox>(R.id.checkbox).performClick()
        idle()
        assertTrue(rows(R.id.mRecyclerView).all { box(it).isChecked })
        // Unticking the second row, Gin, leaves only Rum to take down.
        box(rows(R.id.mRecyclerView)[1]).performClick()
        click(R.id.obtained_tv)
        waitFor("Rum taken down") { names() == listOf("Gin") }
    }

    @Test
    fun goodsListLoadsMoreAndKeepsTicksThroughScrolling() {
        // before runs after storeLogin and ahead of launch, so all twelve goods exist when the
        // list first loads; blockingFirst waits for each.
        dashboard { for (i in 1..12) DataManager.ins.createGoods("G$i", "g.png", "1", "1").blockingFirst() }
        click(R.id.product_management)
        waitForScreen<GoodsMainFragment>()
        val list = view<RecyclerView>(R.id.mRecyclerView)
        fun names() = (list.adapter as BaseQuickAdapter<*, *>).data.map { (it as GoodsList).name }
        // The first page holds ten goods; scrolling to the end loads the other two.
        waitFor("first page") { names().size == 10 }
        list.scrollBy(0, 100000)
        waitFor("second page") { names().size >= 12 }
        click(R.id.all_edit_btn)
        // Names come from the adapter because rows gives only laid-out items; newest first gives
        // G12 down to G1.
        assertEquals((12 downTo 1).map { "G$it" }, names())
        list.scrollToPosition(0)
        idle()
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<CheckBox>(R.id.checkbox).performClick()
        // The ticked first row leaves the screen and comes back, and the tick must survive that
        // for G12 to be taken down.
        list.scrollBy(0, 100000)
        idle()
        list.scrollBy(0, -100000)
        idle()
        click(R.id.obtained_tv)
        waitFor("G12 taken down") { names().firstOrNull() == "G11" }
    }

    @Test
    fun storeSettingsSaveTagsAndSlideshow() {
        val mobile = open(R.id.store_settings)
        waitForScreen<StoreSettingsFragment>()
        waitFor("details") { text(R.id.tv_per_capita_consumption).isNotEmpty() }
        fun edit(row: Int, field: Int, value: String, empty: String) {
            click(row)
            waitFor("edit page") { top() !is StoreSettingsFragment }
            type(field, "")
            click(R.id.save)
            assertEquals(empty, toast())
            type(field, value)
            click(R.id.save)
            waitForScreen<StoreSettingsFragment>()
        }
        edit(R.id.per_capita_consumption_lyt, R.id.per_capita_consumption, "88", "人均消费不能为空")
        assertEquals("¥88.0", text(R.id.tv_per_capita_consumption))
        edit(R.id.tv_business_hours, R.id.business_hours, "10:00-02:00", "营业时间不能为空")
        edit(R.id.tv_tel, R.id.tel, "02888886666", "客服电话号码不能为空")

        click(R.id.tv_featured_label)
        waitForScreen<SetUpFeaturedTagsFragment>()
        fun tags() = rows(R.id.flow).map { (it as TextView).text.toString() }
        for (tag in listOf("A", "B", "C", "D")) {
            type(R.id.featured_label, tag)
            click(R.id.save)
            waitFor("tag $tag") { tags().lastOrNull() == tag }
        }
        type(R.id.featured_label, "E")
        click(R.id.save)
        assertEquals("最多创建4个特色标签", toast())
        rows(R.id.flow)[0].performClick()
        waitFor("A deleted") { tags() == listOf("B", "C", "D") }
        click(R.id.back_btn)

        // one image, then two picked one after the other; the first save of those fails on the missing second
        // file, and the next save uploads both again and posts only their new keys
        val log = File("target/stub-server.log")
        // Takes each PUT line after the given log line and keeps the object key between
        // merchant-bucket/ and the next space.
        fun uploads(from: Int) = log.readLines().drop(from).filter { it.startsWith("PUT ") }.map { it.substringAfter("merchant-bucket/").substringBefore(" ") }
        val files = listOf(png("one"), png("two"), png("three"))
        for ((i, picks) in listOf(1 to files.take(1), 2 to files.drop(1))) {
            click(R.id.tv_show_background_image)
            val page = waitForScreen<ShowBackgroundImageFragment>()
            // The grid holds i rows: the i - 1 images already stored, each shown, plus the
            // trailing add tile; in round 1 there is only the tile.
            waitFor("stored images") { rows(R.id.recycler).let { r -> r.size == i && r.dropLast(1).all { shown(it, R.id.fiv) } } }
            for (f in picks) {
                rows(R.id.recycler).last().performClick()
                pick(f)
            }
            if (picks.size == 2) {
                // The third file's bytes are kept, then the file is deleted so its upload fails
                // while the second one succeeds.
                val bytes = picks[1].readBytes()
                picks[1].delete()
                click(R.id.save)
                // newImgList is private, so reflection reads it; one entry and no showing dialog
                // mean the failed save is over.
                val done = ShowBackgroundImageFragment::class.java.getDeclaredField("newImgList").apply { isAccessible = true }
                waitFor("failed upload") { (done.get(page) as List<*>).size == 1 && ShadowDialog.getLatestDialog()?.isShowing != true }
                picks[1].writeBytes(bytes)
            }
            val mark = log.readLines().size
            click(R.id.save)
            waitForScreen<StoreSettingsFragment>()
            val keys = JsonParser().parse(details(mobile)["slideshow"].asString).asJsonArray.map { it.asString }
            val uploaded = uploads(mark)
            // Round 1 stores one key, and round 2 stores three: the earlier image plus two new
            // ones.
            assertEquals(2 * i - 1, keys.size)
            // Only the keys past the i - 1 kept ones must be among this save's uploads.
            assertTrue(keys.drop(i - 1).all { it in uploaded })
            // Fetching each key from the image host and comparing the results as sets checks their
            // contents without relying on order.
            assertEquals(files.take(2 * i - 1).map { it.readBytes().toList() }.toSet(), keys.map { URL("http://images.oss.example/$it").readBytes().toList() }.toSet())
        }
        val d = details(mobile)
        // The stored details reflect every earlier edit, and label holds the three tags left after
        // A was deleted.
        assertEquals("88.0 10:00-02:00 02888886666 [\"B\",\"C\",\"D\"]", listOf("percapita", "officeHours", "tel", "label").joinToString(" ") { d[it].asString })
    }
}
