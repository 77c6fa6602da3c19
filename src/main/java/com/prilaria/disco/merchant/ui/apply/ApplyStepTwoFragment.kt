/*
 * Collects the second page of a merchant sign-up and sends the completed application to the
 * server. Identity fields come in as fragment arguments, the store location comes back from
 * MapFragment, and three images each go through the picker, a local preview and an asynchronous
 * OSS upload whose callback stores the returned key. The agreement checkbox can be set by hand or
 * from the agreement page's result. submit() then checks every field in a fixed order, builds the
 * request map and, on a successful reply, clears the user data and moves to the login screen.
 */
package com.prilaria.disco.merchant.ui.apply

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import cn.iwgang.simplifyspan.SimplifySpanBuild
import cn.iwgang.simplifyspan.customspan.CustomClickableSpan
import cn.iwgang.simplifyspan.other.OnClickableSpanListener
import cn.iwgang.simplifyspan.unit.SpecialClickableUnit
import cn.iwgang.simplifyspan.unit.SpecialTextUnit

import com.bumptech.glide.Glide
import com.pelnotix.basic.router.RRequest
import com.pelnotix.basic.router.SimpleRouter
import com.pelnotix.basic.ui.CommonFragment
import com.prilaria.core.ext.showToast
import com.prilaria.core.models.ApiResponse
import com.prilaria.core.rx.SimpleResourceObserver
import com.prilaria.core.widgets.SuperButton
import com.prilaria.disco.merchant.R
import com.prilaria.disco.merchant.data.DataManager
import com.prilaria.disco.merchant.data.UserViewModel
import com.prilaria.disco.merchant.data.model.StorePosition
import com.prilaria.disco.merchant.ui.launcher.LauncherFragment
import com.prilaria.disco.merchant.ui.login.LoginFragment
import com.prilaria.disco.merchant.utils.MobileRegularUtil
import com.prilaria.disco.merchant.wrapper.oss.OssService
import com.prilaria.disco.merchant.wrapper.oss.OssUploadListener
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.lxj.xpopup.XPopup

import io.reactivex.android.schedulers.AndroidSchedulers

import java.io.File
import java.util.Calendar
import java.util.TreeMap

/**
 * Acts as its own click listener for every tappable view and as the OssService listener, so upload
 * results arrive in uploadComplete and onFailure.
 */
class ApplyStepTwoFragment : CommonFragment(), OssUploadListener {
    companion object {
        /**
         * Request code used both to open the user agreement page and to recognise its reply in
         * onFragmentResult.
         */
        const val REQUEST_CODE = 10000
        /**
         * The three argument keys written here must match the keys parseArguments reads back.
         */
        fun newInstance(userId: Int, name: String, classifyId: Int): ApplyStepTwoFragment {
            val fragment = ApplyStepTwoFragment()
            val args = Bundle()
            args.putInt("userId", userId)
            args.putString("name", name)
            args.putInt("classifyId", classifyId)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Assigned in initializedView, so an upload can only start once the view is set up and the
     * image views are clickable.
     */
    private lateinit var ossService: OssService
    /**
     * Stays null until MapFragment returns a position under request code 100, and submit() refuses
     * to send while it is null.
     */
    private var mStorePosition: StorePosition? = null
    private var userId = 0
    private var name = ""
    private var classifyId = 0
    /**
     * The three paths hold the keys passed to uploadComplete. An empty value means no upload has
     * succeeded yet, and submit() rejects it.
     */
    private var logoPath: String = ""
    private var licensePath: String = ""
    private var industryPath: String = ""
    /**
     * These codes serve twice: as picker request codes in onActivityResult and as the upload tag
     * that uploadComplete uses to pick which path to fill.
     */
    private val CHOOSE_REQUEST_LOGO = 200
    private val CHOOSE_REQUEST_LICENSE = 300
    private val CHOOSE_REQUEST_INDUSTRY = 400

    override fun getRootViewLayoutId(): Int {
        return R.layout.fragment_apply_for_entry_two
    }

    override fun isStatusBarDarkFont(): Boolean {
        return true
    }

    /**
     * A null bundle leaves the defaults of 0 and empty, which submit() later reports as missing
     * values.
     */
    override fun parseArguments(args: Bundle?) {
        if (args != null) {
            userId = args.getInt("userId")
            name = args.getString("name")!!
            classifyId = args.getInt("classifyId")
        }

    }

    override fun initializedView(savedInstanceState: Bundle?) {
        requireView().findViewById<ImageView>(R.id.back_btn).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.store_address_rlt).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.store_logo_iv).setOnClickListener(this)
        requireView().findViewById<ImageView>(R.id.business_license_iv).setOnClickListener(this)
        requireView().findViewById<SuperButton>(R.id.submit_btn).setOnClickListener(this)
        // Passing this as the listener routes every upload callback back into this fragment.
        ossService = OssService(_mActivity, "https://merchant-api.example/oss/authorize", "", this)
        requireView().findViewById<ImageView>(R.id.industry_license_iv).setOnClickListener(this)


    }

    override fun initializedData() {
        // Builds the consent sentence with one coloured, clickable span over the agreement title.
        // The rest of the sentence is plain black text.
        val textView = requireView().findViewById<TextView>(R.id.user_agreement)
        //登陆即注册，请您阅读并同意用户协议
        textView.setText(
            SimplifySpanBuild()
                .append(SpecialTextUnit("登陆即注册，请您阅读并同意").setTextSize(12f).setTextColor(Color.BLACK))
                .append(
                    SpecialTextUnit("用户协议").setTextSize(12f).setTextColor(Color.parseColor("#DB62A9"))
                        .setClickableUnit(SpecialClickableUnit(requireView().findViewById(R.id.user_agreement), object :
                            OnClickableSpanListener {
                            override fun onClick(tv: TextView?, clickableSpan: CustomClickableSpan?) {
                                // Sends the checkbox's current state to the agreement page, which
                                // is expected to return "checked" to onFragmentResult under
                                // REQUEST_CODE.
                                SimpleRouter.navigation(
                                    hostActivity,
                                    RRequest.create().action(SimpleRouter.USER_AGREEMENT_URL)
                                        .data("checked", requireView().findViewById<CheckBox>(R.id.checkbox).isChecked),
                                    REQUEST_CODE
                                )
                            }
                        }))
                )
                .build()
        )
    }

    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.back_btn -> pop()
            // The 100 here is the request code that onFragmentResult matches to read the chosen
            // StorePosition.
            R.id.store_address_rlt -> jump2Page(
                MapFragment.newInstance(),
                false,
                100
            )
            R.id.store_logo_iv -> {
                // Opens the picker for exactly one image, with the camera allowed and compression
                // on, so the result carries a compressPath that onActivityResult then previews and
                // uploads.
                PictureSelector.create(this).openGallery(PictureMimeType.ofImage())
                    .theme(R.style.picture_default_style)
                    .maxSelectNum(1)
                    .minSelectNum(1)
                    .selectionMode(PictureConfig.MULTIPLE)
                    .previewImage(true)
                    .isCamera(true)
                    .compress(true)
                    .glideOverride(160, 160)
                    .previewEggs(true)
                    .isGif(false)
                    .openClickSound(false)
                    .forResult(CHOOSE_REQUEST_LOGO)
            }
            R.id.business_license_iv -> {
                // Same picker setup as the logo, tagged so the result fills the business licence
                // slot.
                PictureSelector.create(this).openGallery(PictureMimeType.ofImage())
                    .theme(R.style.picture_default_style)
                    .maxSelectNum(1)
                    .minSelectNum(1)
                    .selectionMode(PictureConfig.MULTIPLE)
                    .previewImage(true)
                    .isCamera(true)
                    .compress(true)
                    .glideOverride(160, 160)
                    .previewEggs(true)
                    .isGif(false)
                    .openClickSound(false)
                    .forResult(CHOOSE_REQUEST_LICENSE)
            }

            R.id.industry_license_iv -> {
                // Same picker setup again, tagged so the result fills the industry licence slot.
                PictureSelector.create(this).openGallery(PictureMimeType.ofImage())
                    .theme(R.style.picture_default_style)
                    .maxSelectNum(1)
                    .minSelectNum(1)
                    .selectionMode(PictureConfig.MULTIPLE)
                    .previewImage(true)
                    .isCamera(true)
                    .compress(true)
                    .glideOverride(160, 160)
                    .previewEggs(true)
                    .isGif(false)
                    .openClickSound(false)
                    .forResult(CHOOSE_REQUEST_INDUSTRY)
            }
            R.id.submit_btn -> submit()
        }
    }

    /**
     * Handles the picker results. Each branch previews the first chosen image, builds an object
     * key and starts its upload.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled picker returns another result code, so nothing is previewed and the stored
        // path keeps its earlier value.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CHOOSE_REQUEST_LOGO) {
                val images = PictureSelector.obtainMultipleResult(data)
                // The preview is shown as soon as the image is picked, before the upload has
                // finished.
                val iv = findViewById(R.id.store_logo_iv) as ImageView
                Glide.with(this)
                    .asBitmap()
                    .load(File(images!![0].compressPath))
                    .into(iv)

                //转换长传路径
                val day = Calendar.getInstance()
                // Calendar.MONTH counts from 0, hence the +1. Math.random()*9+1 lies in [1,10), so
                // times 10000000 and truncated it gives an 8-digit number. A random value of 0.5
                // gives 5.5*10000000 = 55000000, and with month index 2 and day 5 the key reads
                // "images/<year>/3/5/MA55000000" followed by the current milliseconds.
                val basePath =
                    "images/" + day.get(Calendar.YEAR) + "/" + (day.get(Calendar.MONTH) + 1) + "/" +
                            day.get(Calendar.DAY_OF_MONTH) + "/MA" + ((Math.random() * 9 + 1) * 10000000).toInt() + System.currentTimeMillis()
                // The dialog stays up until uploadComplete or onFailure closes it.
                showLoadingDialog()
                // The request code travels with the upload so the callback can tell which of the
                // three paths to set.
                ossService.asyncPutImage(basePath, images[0].compressPath, CHOOSE_REQUEST_LOGO)
            } else if (requestCode == CHOOSE_REQUEST_LICENSE) {
                val images = PictureSelector.obtainMultipleResult(data)
                val iv = findViewById(R.id.business_license_iv) as ImageView
                Glide.with(this)
                    .asBitmap()
                    .load(File(images!![0].compressPath))
                    .into(iv)

                //转换长传路径
                val day = Calendar.getInstance()
                // Key built the same way as for the logo.
                val basePath =
                    "images/" + day.get(Calendar.YEAR) + "/" + (day.get(Calendar.MONTH) + 1) + "/" +
                            day.get(Calendar.DAY_OF_MONTH) + "/MA" + ((Math.random() * 9 + 1) * 10000000).toInt() + System.currentTimeMillis()
                showLoadingDialog()
                ossService.asyncPutImage(basePath, images[0].compressPath, CHOOSE_REQUEST_LICENSE)
            } else if (requestCode == CHOOSE_REQUEST_INDUSTRY) {
                val images = PictureSelector.obtainMultipleResult(data)
                val iv = findViewById(R.id.industry_license_iv) as ImageView
                Glide.with(this)
                    .asBitmap()
                    .load(File(images!![0].compressPath))
                    .into(iv)

                //转换长传路径
                val day = Calendar.getInstance()
                // Key built the same way as for the logo.
                val basePath =
                    "images/" + day.get(Calendar.YEAR) + "/" + (day.get(Calendar.MONTH) + 1) + "/" +
                            day.get(Calendar.DAY_OF_MONTH) + "/MA" + ((Math.random() * 9 + 1) * 10000000).toInt() + System.currentTimeMillis()
                showLoadingDialog()
                ossService.asyncPutImage(basePath, images[0].compressPath, CHOOSE_REQUEST_INDUSTRY)
            }

        }
    }

    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        // Results other than RESULT_OK are ignored for both the map and the agreement page.
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            100 -> if (data != null) {
                // The map page's result bundle must hold a StorePosition under "data". The address
                // is shown at once, but longitude, latitude and city are checked only in submit().
                mStorePosition = data.get("data") as StorePosition
                requireView().findViewById<TextView>(R.id.store_address_tv)
                    .setText(mStorePosition!!.address)
            }
            REQUEST_CODE -> {
                data?.let {
                    // The agreement page's answer overwrites whatever the checkbox showed before.
                    val checked = it.getBoolean("checked")
                    requireView().findViewById<CheckBox>(R.id.checkbox).isChecked = checked
                    if (!checked) {
                        // The confirm action is empty, so the popup only informs and the user has
                        // to tick the box again.
                        XPopup.get(context).asConfirm(null, "请您阅读并同意用户协议") {
                        }.show()
                    }

                }
            }
        }
    }

    /**
     * Checks run in a fixed order, and the first missing value shows its own toast and returns
     * with nothing sent. Contact fields and the agreement come last, after the identity, location
     * and image values.
     */
    private fun submit() {
        if (mStorePosition == null) {
            showToast(this, "店铺地址为空")
            return
        }
        // A TreeMap keeps the request parameters sorted by key name.
        val map = TreeMap<String, String>()
        if (userId != 0) {
            map["id"] = userId.toString()
        } else {
            showToast(this, "商家ID为空")
            return
        }

        if (!TextUtils.isEmpty(name.trim())) {
            map["name"] = name
        } else {
            showToast(this, "商家名称为空")
            return
        }

        if (classifyId != 0) {
            map["classifyId"] = classifyId.toString()
        } else {
            showToast(this, "商家分类ID为空")
            return
        }

        if (!TextUtils.isEmpty(mStorePosition!!.address.trim())) {
            map["address"] = mStorePosition!!.address
        } else {
            showToast(this, "店铺地址为空")
            return
        }

        // A coordinate of exactly 0.0 counts as unset, the same as a position never chosen.
        if (0.0 != mStorePosition!!.longitude) {
            map["longitude"] = mStorePosition!!.longitude.toString()
        } else {
            showToast(this, "经度为空")
            return
        }

        if (0.0 != mStorePosition!!.latitude) {
            map["latitude"] = mStorePosition!!.latitude.toString()
        } else {
            showToast(this, "纬度为空")
            return
        }

        if (!TextUtils.isEmpty(mStorePosition!!.city.trim())) {
            map["city"] = mStorePosition!!.city
        } else {
            showToast(this, "定位城市为空")
            return
        }
        if (!TextUtils.isEmpty(logoPath.trim())) {
            map["logo"] = logoPath
        } else {
            showToast(this, "logo地址为空")
            return
        }
        if (!TextUtils.isEmpty(licensePath.trim())) {
            map["businessLicense"] = licensePath
        } else {
            showToast(this, "营业执照为空")
            return
        }
        if (!TextUtils.isEmpty(industryPath.trim())) {
            map["hygienicLicense"] = industryPath
        } else {
            showToast(this, "行业许可证为空")
            return
        }


        // The contact name is stored trimmed, so surrounding spaces never reach the request.
        if (requireView().findViewById<EditText>(R.id.contact_name_edt).text.trim().isNotEmpty()) {
            map["contactName"] =
                requireView().findViewById<EditText>(R.id.contact_name_edt).text.toString().trim()
        } else {
            showToast(this, "联系人名称为空")
            return
        }
        if (requireView().findViewById<EditText>(R.id.contact_phone_number_edt).text.trim()
                .isNotEmpty()
        ) {
            // The phone number is checked by MobileRegularUtil.isMobile before it is added.
            // Failing that check gives a different toast from leaving the field empty.
            if (MobileRegularUtil.isMobile(
                    requireView().findViewById<EditText>(R.id.contact_phone_number_edt).text.toString()
                )
            ) {
                map["contactMobile"] =
                    requireView().findViewById<EditText>(R.id.contact_phone_number_edt).text.toString()
                        .trim()
            } else {
                showToast(this, "请输入正确的手机号")
                return
            }

        } else {
            showToast(this, "联系人电话为空")
            return
        }

        // The agreement is checked only after every field has passed, so a user with incomplete
        // data sees the field errors first.
        if (requireView().findViewById<CheckBox>(R.id.checkbox).isChecked == false) {
            XPopup.get(context).asConfirm(null, "请您阅读并同意用户协议") {

            }.show()
            return
        }
        showLoadingDialog()
        addDisposable(DataManager.ins.applyMerchant(map)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : SimpleResourceObserver<ApiResponse<String>>(this) {
                override fun onSuccess(body: ApiResponse<String>) {
                    // The server message is shown whether or not the application succeeded.
                    showToast(this@ApplyStepTwoFragment, body.message)

                    // Only a successful reply clears the stored user data and replaces the flow
                    // with the login screen, popping back to LauncherFragment. On failure the form
                    // stays as it is for another attempt.
                    if (body.isSuccessful) {
                        UserViewModel.clear()
                        startWithPopTo(LoginFragment.newInstance(), LauncherFragment::class.java, false)
                    }
                }
            })
        )

    }

    /**
     * Closes the dialog opened when the upload started. The request code set in onActivityResult
     * decides which of the three paths receives the key, and a later upload to the same slot
     * replaces the earlier key.
     */
    override fun uploadComplete(fileKey: String?, requestCode: Int) {
        closeLoadingDialog()
        if (requestCode == CHOOSE_REQUEST_LOGO) {
            logoPath = fileKey!!
        } else if (requestCode == CHOOSE_REQUEST_LICENSE) {
            licensePath = fileKey!!
        } else if (requestCode == CHOOSE_REQUEST_INDUSTRY) {
            industryPath = fileKey!!
        }
    }

    /**
     * On failure the message is shown and the matching path keeps its previous value, which is
     * empty if nothing has uploaded yet.
     */
    override fun onFailure(msg: String?) {
        showToast(this, msg)
        closeLoadingDialog()
    }

}
