/*
 * Lets a merchant edit a slideshow of up to nine background images and save the resulting list of
 * storage keys to the server. Stored keys arrive as a JSON array in the "slideshow" argument and
 * become grid tiles, with their keys in imgList. Gallery picks are appended to selectList and
 * queued in newSelectList. On save with nothing queued, the current key list is posted at once;
 * otherwise each queued image is uploaded through OssService, and uploadComplete posts once every
 * queued key has come back. A successful post writes the JSON into the shared merchant details and
 * leaves the page.
 */
package com.prilaria.disco.merchant.ui.storesettings

import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.pelnotix.basic.ui.CommonFragment
import com.prilaria.core.ext.showToast
import com.prilaria.core.models.ApiResponse
import com.prilaria.core.rx.SimpleResourceObserver
import com.prilaria.disco.merchant.R
import com.prilaria.disco.merchant.data.DataManager
import com.prilaria.disco.merchant.data.UserViewModel
import com.prilaria.disco.merchant.wrapper.oss.OssService
import com.prilaria.disco.merchant.wrapper.oss.OssUploadListener
import com.google.gson.Gson
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.Calendar

class ShowBackgroundImageFragment : CommonFragment(), OssUploadListener {

    /**
     * selectList holds every tile on screen, stored images first and then picks. newSelectList holds
     * only the latest pick batch, which still has to be uploaded.
     */
    private var selectList: MutableList<LocalMedia> = arrayListOf()
    private var newSelectList: MutableList<LocalMedia> = arrayListOf()
    /**
     * Caps the total number of tiles; selectPhoto hands the picker only the remaining room, so
     * with 6 tiles shown at most 3 more can be picked.
     */
    private val maxSelectNum = 9

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: GridImageAdapter

    /**
     * Storage keys that will be posted: it starts as the stored keys, loses the keys of removed
     * stored tiles and gains each key that an upload reports.
     */
    private var imgList: MutableList<String> = arrayListOf()
    /**
     * Keys returned for the current upload batch; its size is compared with newSelectList.size to
     * tell when the batch is finished.
     */
    private var newImgList: MutableList<String> = arrayListOf()

    /**
     * Assigned at the end of initializedView only when a user is present; a save with queued
     * images calls it.
     */
    private lateinit var ossService: OssService

    override fun getRootViewLayoutId(): Int = R.layout.fragment_upload_background_image

    override fun isStatusBarDarkFont(): Boolean = true

    override fun parseArguments(extras: Bundle?) {
    }

    override fun initializedView(savedInstanceState: Bundle?) {
        arguments?.let {
            // StoreSettingsFragment passes the slideshow through toString, so a missing value
            // arrives as the text "null" and is skipped here just like an empty string.
            val slideshow = it.getString("slideshow", "")
            if (!TextUtils.isEmpty(slideshow) && "null" != slideshow) {
                val gson = Gson()
                // Gson yields an untyped list, which is cast to strings; each element is one
                // storage key.
                val pictures: List<String> = gson.fromJson(slideshow, MutableList::class.java) as List<String>
                if (pictures.isNotEmpty()) {
                    pictures.forEach { pic ->
                        imgList.add(pic)
                        val media = LocalMedia()
                        media.isCompressed = false
                        // Stored tiles are added in the same order as their keys in imgList, so
                        // tile index and key index match, which onRemove depends on.
                        media.path = "http://images.oss.example/$pic"
                        selectList.add(media)
                    }
                }
            }
        }

        recyclerView = findViewById(R.id.recycler)
        // The grid has three columns and scrolls vertically.
        val manager = FullyGridLayoutManager(activity, 3, GridLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = manager
        adapter = GridImageAdapter(activity, onAddPicClickListener)
        adapter.list = selectList
        adapter.selectMax = maxSelectNum
        recyclerView.adapter = adapter
        adapter.setOnItemClickListener(object : GridImageAdapter.OnItemClickListener {
            override fun onItemClick(position: Int, v: View) {
                // Only tiles whose picture type maps to 1 open the full-screen preview; other taps
                // do nothing.
                if (PictureMimeType.pictureToVideo(selectList[position].pictureType) == 1) {
                    PictureSelector.create(activity).externalPicturePreview(position, selectList)
                }
            }
        })
        adapter.setOnRemoveListener(object : GridImageAdapter.OnRemoveListener {
            override fun onRemove(position: Int) {
                // Tiles below imgList.size are stored images. Later tiles map into newSelectList,
                // offset by imgList.size. With 3 stored images, tile 4 is newSelectList[1].
                if (position < imgList.size) {
                    imgList.removeAt(position)
                } else {
                    // Guards the offset removal when no picks are queued.
                    if (newSelectList.isNotEmpty()) {
                        newSelectList.removeAt(position - imgList.size)
                    }
                }
            }

        })
        requireView().findViewById<ImageView>(R.id.back_btn).setOnClickListener {
            pop()
        }
        requireView().findViewById<TextView>(R.id.save).setOnClickListener {
            showLoadingDialog()
            // With nothing queued, imgList (possibly shortened by removals) is posted directly,
            // without any upload.
            if (newSelectList.isEmpty()) {
                val gson = Gson()
                val images = gson.toJson(imgList)
                doPost(images)
            } else {
                // A batch that failed part-way is uploaded again whole, so the keys its finished
                // uploads left behind are dropped and the count starts from zero.
                imgList.removeAll(newImgList)
                newImgList.clear()
                newSelectList.forEach { media ->
                    val calendar = Calendar.getInstance()
                    val year = calendar.get(Calendar.YEAR)
                    val month = calendar.get(Calendar.MONTH) + 1
                    val day = calendar.get(Calendar.DATE)
                    val sb = StringBuilder(4)
                    // r lies in [1, 10), so r * 10000000 lies in [10000000, 100000000) and always
                    // has eight digits; for example, r = 3.5 gives 35000000.
                    val r = Math.random() * 9 + 1
                    sb.append("images/")
                            .append(year).append("/")
                            .append(month).append("/")
                            .append(day).append("/")
                            .append("A")
                            .append((r * 10000000).toInt())
                            .append(System.currentTimeMillis())
                    // The compressed file is uploaded; each upload reports back through
                    // uploadComplete or onFailure on this fragment.
                    ossService.asyncPutImage(sb.toString(), media.compressPath, 100)
                }
            }
        }

        UserViewModel.getUser()?.run {
            // The service is built with the user's access token as a bearer header and this
            // fragment as its listener.
            ossService = OssService(_mActivity, "https://merchant.example/oss/authorize", "bearer $access_token", this@ShowBackgroundImageFragment)
        }
    }

    override fun initializedData() {
        // do nothing
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.back_btn -> {

            }
        }
    }

    /**
     * Any upload failure only dismisses the dialog. Nothing is posted and the pending batch stays
     * in newSelectList, to be uploaded again whole on the next save.
     */
    override fun onFailure(msg: String?) {
        closeLoadingDialog()
    }

    override fun uploadComplete(fileKey: String?, code: Int) {
        if (imgList == null) {
            imgList = arrayListOf()
            imgList.add(fileKey!!)
            if (imgList.size == selectList.size) {
                val gson = Gson()
                val images = gson.toJson(imgList)
                doPost(images)
            }
        } else {
            if (newImgList == null) {
                newImgList = arrayListOf()
            }
            // newImgList counts the keys from the current batch. imgList gains each key so the post
            // holds stored plus new images, in callback order.
            newImgList.add(fileKey!!)
            imgList.add(fileKey)
            // The batch is complete once the key count equals the queued count; with 2 queued
            // images, the post happens on the second callback.
            if (newImgList.size == newSelectList.size) {
                val gson = Gson()
                // distinct drops repeated keys and keeps the first occurrence, so the stored
                // images stay ahead of the new ones.
                val images = gson.toJson(imgList.distinct())
                doPost(images)
            }
        }

    }

    private val onAddPicClickListener = object : GridImageAdapter.onAddPicClickListener {
        override fun onAddPicClick() {
            selectPhoto() //选择照片
        }
    }

    private fun initData() {
        val userViewModel = ViewModelProviders.of(hostActivity).get(UserViewModel::class.java)
        userViewModel.getMerchantDetails().observe(this, Observer {
            it?.let {
                if (!TextUtils.isEmpty(it.slideshow)) {
                    val gson = Gson()
                    val pictures = gson.fromJson(it.slideshow, MutableList::class.java) as List<String>
                    if (pictures.isNotEmpty()) {
                        selectList.clear()
                        pictures.forEach { pic ->
                            if (imgList == null) {
                                imgList = arrayListOf()
                            }
                            imgList.add(pic)
                            val media = LocalMedia()
                            media.isCompressed = false
                            media.path = "http://images.oss.example/$pic"
                            selectList.add(media)
                        }
                        adapter.setList(selectList)
                        adapter.notifyDataSetChanged()
                    }
                }
            }
        })
    }

    fun selectPhoto() {
        PictureSelector.create(this)
                .openGallery(PictureMimeType.ofImage())
                .theme(R.style.picture_default_style)
                .maxSelectNum(if (selectList != null) {
                    // The remaining room is the cap minus the tiles already on screen, including
                    // stored images.
                    maxSelectNum - selectList.size
                } else {
                    maxSelectNum
                })
                .minSelectNum(1)
                .selectionMode(PictureConfig.MULTIPLE)
                .previewImage(true)// 是否可预览图片
                .isCamera(true)// 是否显示拍照按钮
                .compress(true)// 是否压缩
                .glideOverride(160, 160)
                .previewEggs(true)// 预览图片时 是否增强左右滑动图片体验(图片滑动一半即可看到上一张是否选中)
                .isGif(false)// 是否显示gif
                .openClickSound(false)// 是否开启点击声音
                .forResult(PictureConfig.CHOOSE_REQUEST)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both lists are updated for any successful result; only the adapter refresh is tied to
        // CHOOSE_REQUEST.
        if (resultCode == Activity.RESULT_OK) {
            if (selectList.isEmpty()) {
                // When the grid was empty, selectList is replaced by the new result list, which is
                // why setList below must hand the adapter the new reference.
                selectList = PictureSelector.obtainMultipleResult(data)
            } else {
                selectList.addAll(PictureSelector.obtainMultipleResult(data))
            }
            // Each picked batch is queued for upload on save.
            newSelectList.addAll(PictureSelector.obtainMultipleResult(data))
            when (requestCode) {
                PictureConfig.CHOOSE_REQUEST -> {
                    adapter.setList(selectList)
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Sends the JSON key list as "slideshow". newImgList is cleared on every response so the next
     * batch counts from zero.
     */
    private fun doPost(images: String) {
        val map = mapOf<String, String>("slideshow" to images)
        // The request runs through DataManager, its result is handled on the main thread, and the
        // subscription is registered with the fragment's disposables.
        addDisposable(DataManager.ins.modifyInfo(map)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : SimpleResourceObserver<ApiResponse<String>>(this) {
                    override fun onSuccess(t: ApiResponse<String>) {
                        showToast(t.message)
                        // Runs for both successful and failed responses, so a later save counts
                        // its batch from zero.
                        newImgList.clear()
                        if (t.isSuccessful) {
                            closeLoadingDialog()
                            var userViewModel = ViewModelProviders.of(hostActivity).get(UserViewModel::class.java)
                            // Writing the JSON back into the shared merchant details lets
                            // observers such as StoreSettingsFragment see the new slideshow after
                            // pop.
                            val merchantDetails = userViewModel.getMerchantDetailsValue()!!
                            merchantDetails.slideshow = images
                            userViewModel.setMerchantDetails(merchantDetails)
                            pop()
                        }
                    }
                }))
    }

    companion object {

        fun newInstance(): ShowBackgroundImageFragment {
            return ShowBackgroundImageFragment()
        }
    }

}
