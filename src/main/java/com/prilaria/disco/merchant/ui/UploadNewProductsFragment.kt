/*
 * Lets a merchant pick a product image, upload it to object storage and create the product with
 * the returned file key. initializedView wires the image grid and the buttons, and builds the
 * upload service when a user is logged in. The picker result replaces selectList, which the grid,
 * the preview and the upload loop all read. Confirm checks three text fields, then uploads each
 * selected image. Each success arrives in uploadComplete, and once every image has a key, publish
 * sends the create request and pops the page on a successful response.
 */
package com.prilaria.disco.merchant.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.pelnotix.basic.ui.CommonFragment
import com.prilaria.core.ext.isEmpty
import com.prilaria.core.ext.showToast
import com.prilaria.core.models.ApiResponse
import com.prilaria.core.rx.SimpleResourceObserver
import com.prilaria.disco.merchant.R
import com.prilaria.disco.merchant.data.DataManager
import com.prilaria.disco.merchant.data.UserViewModel
import com.prilaria.disco.merchant.ui.storesettings.FullyGridLayoutManager
import com.prilaria.disco.merchant.ui.storesettings.GridImageAdapter
import com.prilaria.disco.merchant.wrapper.oss.OssService
import com.prilaria.disco.merchant.wrapper.oss.OssUploadListener
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.fragment_upload_new_products.*
import java.util.Calendar

class UploadNewProductsFragment : CommonFragment(), OssUploadListener{

    /**
     * Assigned only in initializedView when UserViewModel has a user, with the access token sent
     * as a bearer value and this fragment passed as the upload listener.
     */
    private lateinit var ossService: OssService
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: GridImageAdapter
    /**
     * File keys from uploadComplete, in arrival order; publish's success handler empties it so the
     * next confirm counts from zero.
     */
    private var imgList: MutableList<String>? = null

    /**
     * The current selection, handed to the grid adapter, the picker and the preview;
     * onActivityResult swaps in a new list.
     */
    private var selectList: MutableList<LocalMedia>? = ArrayList()
    private val maxSelectNum = 1
    override fun parseArguments(extras: Bundle?) {

    }

    override fun initializedView(savedInstanceState: Bundle?) {
        back_btn.setOnClickListener(this)
        recyclerView = findViewById(R.id.recycler)
        val manager = FullyGridLayoutManager(getHostActivity(), 3, GridLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = manager
        adapter = GridImageAdapter(activity, onAddPicClickListener)
        adapter.setList(selectList)
        adapter.setSelectMax(maxSelectNum)
        recyclerView.adapter = adapter
        adapter.setOnItemClickListener(object : GridImageAdapter.OnItemClickListener {
            override fun onItemClick(position: Int, v: View) {
                // The position indexes selectList; only media whose converted type is 1 opens the
                // preview, and other types do nothing.
                val media = selectList!![position]
                val mediaType: Int = PictureMimeType.pictureToVideo(media.pictureType)
                when (mediaType) {
                    1 ->                         // 预览图片
                        PictureSelector.create(_mActivity)
                            .externalPicturePreview(position, selectList)
                    else -> {
                    }
                }
            }
        })
        confirm_btn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Each empty field shows its own toast and returns before any upload starts, so a
                // later field is checked only once the earlier ones are filled.
                if (product_name_edt.isEmpty()){
                    showToast("商品名称不能为空")
                    closeLoadingDialog()
                    return
                }
                if (commodity_price_edt.isEmpty()){
                    showToast("预定金额不能为空")
                    closeLoadingDialog()
                    return
                }
                if (commodity_price_edt2.isEmpty()){
                    showToast("最低消费不能为空")
                    closeLoadingDialog()
                    return
                }
                // The loading dialog is shown once here and closed in onFailure or in publish's
                // success handler.
                if (selectList!!.size > 0) {
                    showLoadingDialog()
                    for (media in selectList!!) {
                        val calendar = Calendar.getInstance()
                        // The key has the form images/year/month/day/A, then a random number, then
                        // the epoch millis; Calendar.MONTH counts from zero, hence the +1.
                        // Math.random() times 9 plus 1 lies in [1,10), so times 10000000 it
                        // truncates to 10000000..99999999; for example, 0.5 gives 55000000.
                        val imagesDir = "images/" + calendar[Calendar.YEAR] + "/" + (calendar[Calendar.MONTH]+1) + "/" + calendar[Calendar.DAY_OF_MONTH] + "/A" + ((Math.random() * 9 + 1) * 10000000).toInt() + System.currentTimeMillis()
                        ossService.asyncPutImage(imagesDir, media.compressPath, 100)
                    }
                } else {
                    showToast("请选择商品图片")
                }
            }

        })
        if (UserViewModel.getUser() != null) {
            ossService = OssService(
                _mActivity,
                "https://merchant.example/oss/authorize",
                "bearer " + UserViewModel.getUser()!!.access_token, this
            )
        }
    }

    /**
     * 打开Gallery，默认选择图片
     */
    fun selectPhoto() {
        // Opens an image-only gallery with the current selection preselected; the chosen media
        // come back through onActivityResult under CHOOSE_REQUEST.
        PictureSelector.create(this@UploadNewProductsFragment)
            .openGallery(PictureMimeType.ofImage())
            .theme(R.style.picture_default_style) // 主题样式设置
            .maxSelectNum(maxSelectNum) // 最大图片选择数量
            .minSelectNum(1) // 最小选择数量
            .selectionMedia(selectList) // 当前已选中的图片
            .selectionMode(PictureConfig.MULTIPLE) // 多选or单选
            .previewImage(true) // 是否可预览图片
            .isCamera(true) // 是否显示拍照按钮
            .compress(true) // 是否压缩
            .glideOverride(160, 160)
            .previewEggs(true) // 预览图片时 是否增强左右滑动图片体验
            .isGif(false) // 是否显示gif图片
            .openClickSound(false) // 是否开启点击声音
            .forResult(PictureConfig.CHOOSE_REQUEST) //结果回调onActivityResult code
    }





    /**
     * Only back_btn is registered with this listener, so other ids fall through.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.back_btn -> pop()
            else -> {
            }
        }
    }
    private val onAddPicClickListener = object : GridImageAdapter.onAddPicClickListener {
        override fun onAddPicClick() {
            selectPhoto()
        }

    }

    override fun initializedData() {

    }

    override fun getRootViewLayoutId(): Int {
        return R.layout.fragment_upload_new_products
    }

    /**
     * The dialog is closed and the message shown; keys from uploads that already succeeded stay in
     * imgList.
     */
    override fun onFailure(msg: String?) {
        showToast(msg)
        closeLoadingDialog()
    }

    /**
     * Counts keys against the selection size, so publish runs only after every selected image has
     * uploaded, and only the first key is sent. With one image, the first callback gives 1 == 1
     * and publishes that key.
     */
    override fun uploadComplete(fileKey: String?,code:Int) {
        if (imgList == null){
            imgList = ArrayList()
        }
        imgList!!.add(fileKey!!)
        if (imgList!!.size==selectList!!.size){
            publish(imgList!![0])
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any OK result replaces selectList, but only CHOOSE_REQUEST refreshes the grid; the
        // adapter is handed the new list because selectList now refers to a different list.
        if (resultCode == Activity.RESULT_OK) {
            // 图片选择结果回调
            selectList =
                PictureSelector.obtainMultipleResult(data)

            when (requestCode) {
                PictureConfig.CHOOSE_REQUEST -> {
                    adapter.setList(selectList)
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }
    /**
     * Sends the trimmed name, the image key and the two price fields, and observes the response on
     * the main thread; the subscription goes to addDisposable.
     */
    private fun publish(images:String){
        addDisposable(
            DataManager.ins.createGoods(product_name_edt.text.toString().trim(),images,commodity_price_edt.text.toString().trim(),commodity_price_edt2.text.toString().trim())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : SimpleResourceObserver<ApiResponse<String>>(this) {
                    override fun onSuccess(resp: ApiResponse<String>) {
                        showToast(resp.message)
                        // Cleared whether or not the response reports success, so a retry uploads
                        // again and collects fresh keys.
                        if (imgList != null){
                            imgList!!.clear()
                        }
                        // The observer has closed the loading dialog already; the page is popped
                        // only on success, otherwise it stays open with the toast for a retry.
                        if (resp.isSuccessful){
                            closeLoadingDialog()
                            setFragmentResult(Activity.RESULT_OK, null);
                            pop()
                        }
                    }
                }))
    }
    override fun isStatusBarDarkFont(): Boolean = true
    companion object{
        fun newInstance(): UploadNewProductsFragment {
            return UploadNewProductsFragment()
        }
    }
}
