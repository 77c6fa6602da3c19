/*
 * Scans QR codes from the camera or from a gallery image and opens ReceiptFragment for recognized
 * merchant codes instead of returning a result. The ZXingView has this fragment as its delegate,
 * so camera hits and decoded gallery images both arrive in onScanQRCodeSuccess. A link with
 * "?code=" passes a "coupon" argument, and JSON text naming guideId and merchantId passes both
 * ids. Other text opens ScanCodeResultFragment. In each matched branch this fragment is popped
 * before the next page opens. doPost confirms an order through DataManager and closes the page
 * once the reply is successful.
 */
package com.prilaria.disco.merchant.ui

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Vibrator
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import cn.bingoogolapple.qrcode.core.QRCodeView
import cn.bingoogolapple.qrcode.zxing.ZXingView
import com.pelnotix.basic.ui.CommonFragment
import com.prilaria.core.ext.showToast
import com.prilaria.core.models.ApiResponse
import com.prilaria.core.rx.SimpleResourceObserver
import com.prilaria.disco.merchant.R
import com.prilaria.disco.merchant.data.DataManager
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import io.reactivex.android.schedulers.AndroidSchedulers

class ScanCodeFragment2 : CommonFragment(), QRCodeView.Delegate {

  companion object {

    @JvmStatic
    fun newInstance() = ScanCodeFragment2()

  }

  override fun getRootViewLayoutId(): Int {
    return R.layout.fragment_scan_code
  }

  override fun isStatusBarDarkFont() = true

  /**
   * Starts false; each flash tap flips it, and it picks whether the torch is opened or closed.
   */
  private var isOpenFlash = false

  /**
   * The fragment is the click listener for the flash and gallery buttons, which reach onClick, and
   * the delegate that receives scan results.
   */
  override fun initializedView(savedInstanceState: Bundle?) {
    view.findViewById<ImageView>(R.id.back_btn).setOnClickListener { pop() }

    view.findViewById<ImageView>(R.id.iv_flash).setOnClickListener(this)

    view.findViewById<ZXingView>(R.id.zxingview).setDelegate(this)

    view.findViewById<ZXingView>(R.id.zxingview).startSpot()

    view.findViewById<TextView>(R.id.tv_select_from_sdcard).setOnClickListener(this)
  }

  override fun parseArguments(extras: Bundle?) {
  }

  override fun initializedData() {

  }

  override fun onClick(view: View?) {
    // Only the gallery and flash buttons are handled; a click from any other view does nothing.
    when (view!!.id) {
      R.id.tv_select_from_sdcard -> {
        //从sdcad中选取
        selectPhoto()
      }

      R.id.iv_flash -> {
        // The flag, the torch call and the icon change together, so each tap flips all three.
        if (isOpenFlash) {
          isOpenFlash = false
          this.view.findViewById<ZXingView>(R.id.zxingview).closeFlashlight()
          this.view.findViewById<ImageView>(R.id.iv_flash).setImageResource(R.mipmap.ic_flash_off_white_24dp)
        } else {
          isOpenFlash = true
          this.view.findViewById<ZXingView>(R.id.zxingview).openFlashlight()
          this.view.findViewById<ImageView>(R.id.iv_flash).setImageResource(R.mipmap.ic_flash_on_white_24dp)
        }
      }
    }

  }

  /**
   * The preview is opened here and released in onStop, so the camera is held only while the
   * fragment is started.
   */
  override fun onStart() {
    super.onStart()
    view.findViewById<ZXingView>(R.id.zxingview).startCamera() // 打开后置摄像头开始预览，但是并未开始识别
    view.findViewById<ZXingView>(R.id.zxingview).showScanRect()
    // stopCamera in onStop also ended recognition, so it starts again here.
    view.findViewById<ZXingView>(R.id.zxingview).startSpot()
  }

  override fun onStop() {
    super.onStop()
    view.findViewById<ZXingView>(R.id.zxingview).stopCamera()
  }

  override fun onDestroyView() {
    super.onDestroyView()
    view.findViewById<ZXingView>(R.id.zxingview).onDestroy()
  }

  /**
   * Gives 200 milliseconds of vibration as feedback once a scan has been handled.
   */
  private fun vibrate() {
    val vibrator = _mActivity.getSystemService(Service.VIBRATOR_SERVICE) as Vibrator
    vibrator.vibrate(200)
  }

  override fun onScanQRCodeSuccess(result: String?) {
    // The early return comes before vibrate and startSpot, so a blank result gives only the toast.
    if (result.isNullOrBlank()) {
      showToast("未识别到二维码")
      return
    } else {
      if (result.contains("disco://") && result.contains("?code=")) {
        pop()
        val args = Bundle()
        args.putString("coupon", result.substring(result.indexOf("?code=") + 6,
          result.length))
        jump2Page(ReceiptFragment.newInstance(args))
      } else if (result.contains("guideId") && result.contains("merchantId")) {
        // pop runs before parsing, so text that fails to parse also closes the scanner before
        // ScanCodeResultFragment is shown.
        pop()
        try {
          // Values are read as the text they are written with, so a numeric id stays "9", not "9.0".
          val map = Gson().fromJson<Map<String, String>>(result, object : TypeToken<Map<String, String>>() {}.type)
          val args = Bundle()
          // A key absent from the object gives null, and toString turns that into the text "null".
          args.putString("guideId", map["guideId"].toString())
          args.putString("merchantId", map["merchantId"].toString())
          jump2Page(ReceiptFragment.newInstance(args))
        } catch (e: JsonSyntaxException) {
          // Text that contains both keys but is no flat JSON object is shown like any other text.
          jump2Page(ScanCodeResultFragment.newInstance(result), false)
        }
      } else {
        jump2Page(ScanCodeResultFragment.newInstance(result), false)
      }

    }

    // Still runs after pop and jump2Page in every non-blank branch, using this fragment's view.
    vibrate()

    view.findViewById<ZXingView>(R.id.zxingview).startSpot()        // 开始识别

  }

  override fun onScanQRCodeOpenCameraError() {
    showToast("打开相机出错")
  }

  override fun onCameraAmbientBrightnessChanged(isDark: Boolean) {
  }

  /**
   * Shows the loading dialog, sends the order id to confirmOrders and handles the reply on the
   * main thread, with the subscription handed to addDisposable. Only a reply that reports success
   * shows the toast and closes the page; any other reply gets no handling in this method.
   */
  private fun doPost(ordersId: String) {
    showLoadingDialog()
    addDisposable(
      DataManager.ins.confirmOrders(ordersId)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeWith(object : SimpleResourceObserver<ApiResponse<String?>>(this) {
          override fun onSuccess(t: ApiResponse<String?>) {
            if (t.isSuccessful()) {
              showToast("预定成功")
              pop()
            }
          }
        })
    )
  }

  /**
   * Request code PictureConfig.CHOOSE_REQUEST must match the check in onActivityResult.
   */
  fun selectPhoto() {
    //打开s相册
    PictureSelector.create(this).openGallery(PictureMimeType.ofImage())
      .theme(R.style.picture_default_style)
      .maxSelectNum(1)// 最大图片选择数量
      .minSelectNum(1)// 最小选择数量
      .selectionMode(PictureConfig.MULTIPLE)// 多选 or 单选
      .previewImage(true)// 是否可预览图片
      .isCamera(true)// 是否显示拍照按钮
      .compress(true)// 是否压缩
      .glideOverride(160, 160)// glide 加载宽高，越小图片列表越流畅，但会影响列表图片浏览的清晰度
      .previewEggs(true)//预览图片时 是否增强左右滑动图片体验(图片滑动一半即可看到上一张是否选中)
      .isGif(false)
      .openClickSound(false)
      .forResult(PictureConfig.CHOOSE_REQUEST)
      //结果回调onActivityResult code
  }

  /**
   * Only a RESULT_OK reply with request code CHOOSE_REQUEST is acted on; a cancelled pick or an
   * empty selection changes nothing.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    when {
      resultCode == Activity.RESULT_OK -> {
        //图片选择结果回调
        val selectList = PictureSelector.obtainMultipleResult(data)
        when {
          requestCode == PictureConfig.CHOOSE_REQUEST -> {
            if (selectList != null && selectList.isNotEmpty()) {
              // Only the first picked image is decoded, and its outcome reaches
              // onScanQRCodeSuccess the same way a camera scan does.
              view.findViewById<ZXingView>(R.id.zxingview).decodeQRCode(selectList[0].path)
            }
          }
        }

      }
    }
  }
}
