/*
 * Shows a payment QR code and polls the server until the payment is confirmed. newInstance packs
 * the QR content, price, trade number and payment way into arguments, and parseArguments reads
 * them back. initializedData starts a timer whose ticks each send a status request keyed by
 * outTradeNo. The timer and every request live in mRequest. That is disposed once status 2
 * arrives, which moves to the success page, or when the view is destroyed.
 */
package com.prilaria.disco.merchant.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View

import com.pelnotix.basic.ui.CommonFragment
import com.prilaria.core.ext.showToast
import com.prilaria.core.models.ApiResponse
import com.prilaria.core.rx.SimpleResourceObserver
import com.prilaria.disco.merchant.R
import com.prilaria.disco.merchant.data.DataManager
import com.prilaria.disco.merchant.data.model.PayResult
import com.prilaria.disco.merchant.utils.QRCode

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.internal.disposables.ListCompositeDisposable

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.fragment_receipt_code.*

class ReceiptCodeFragment : CommonFragment() {

  // Holds the interval subscription and each status request so cancelRequest can stop them all at
  // once.
  private val mRequest = ListCompositeDisposable()
  private var qrcode: String = ""
  private var price: String = ""
  private var outTradeNo: String = ""
  // Stays -1 until the arguments are parsed; only the value 1 selects the Alipay prompt.
  private var payment_way: Int = -1

  override fun getRootViewLayoutId(): Int = R.layout.fragment_receipt_code

  companion object {
    fun newInstance(qrcode: String, price: String, outTradeNo: String, payment_way: Int) =
      ReceiptCodeFragment().apply {
        val bundle = Bundle()
        bundle.putString("qrcode", qrcode)
        bundle.putString("price", price)
        bundle.putString("outTradeNo", outTradeNo)
        bundle.putInt("payment_way", payment_way)
        arguments = bundle
      }
  }

  override fun parseArguments(extras: Bundle?) {
    extras?.apply {
      // qrcode and price must be present in the arguments, or the non-null assertion throws.
      qrcode = getString("qrcode")!!
      price = getString("price")!!
      outTradeNo = getString("outTradeNo")
      amount_tv.text = price
      payment_way = getInt("payment_way")

    }
  }


  @SuppressLint("SetTextI18n")
  override fun initializedView(savedInstanceState: Bundle?) {
    back_btn.setOnClickListener(this)
    // A payment_way of 1 asks for Alipay, and any other value asks for WeChat.
    prompt.text = "请使用${if (payment_way == 1) "支付宝" else "微信"}扫码付款"
  }

  override fun initializedData() {
    startTimer()
  }

  override fun isStatusBarDarkFont() = true

  override fun onLazyInitView(savedInstanceState: Bundle?) {
    super.onLazyInitView(savedInstanceState)
    // Posting defers drawing until layout, so the view's measured width can size the generated QR
    // bitmap.
    qrcode_iv.post { qrcode_iv.setImageBitmap(QRCode.createQRCode(qrcode, qrcode_iv.width)) }
  }

  // Polls the payment status every 2 seconds, starting after 1 second
  private fun startTimer() {
    // Each tick starts a new request without waiting for the previous one, and timer errors are
    // only printed.
    mRequest.add(Observable.interval(1, 2, TimeUnit.SECONDS)
      .subscribe({ getData() }, { it.printStackTrace() })
    )
  }

  private fun getData() {

    mRequest.add(DataManager.ins.getReceivablesStatus(this@ReceiptCodeFragment.outTradeNo)
      .observeOn(AndroidSchedulers.mainThread())
      .subscribeWith(object : SimpleResourceObserver<ApiResponse<PayResult>>(this@ReceiptCodeFragment) {
        override fun onSuccess(t: ApiResponse<PayResult>) {
          if (t.isSuccessful) {
            // Status 1 keeps polling. Status 2 stops the timer and the requests still in flight,
            // then leaves for the success page and pops back to MainFragment.
            when (t.data!!.status) {
              1 -> {

              }
              2 -> {
                // Disposing first stops further ticks, so no more status requests start after
                // leaving the page.
                cancelRequest()
                showToast("收款成功")
                // The amount shown on the success page comes from the server response, not from
                // the price argument.
                startWithPopTo(
                  ReceiptSuccessFragment.newInstance(t.data!!.amount.toString()),
                  MainFragment::class.java,
                  false
                )

              }

            }
          }
        }

      }))
  }

  override fun onClick(view: View?) {
    when (view!!.id) {
      R.id.back_btn -> pop()
    }
  }


  // The check skips a second dispose, for example when onDestroyView runs after a successful
  // payment already cancelled everything.
  private fun cancelRequest() {
    if (!mRequest.isDisposed) {
      mRequest.dispose()
    }
  }


  override fun onDestroyView() {
    // Cancelling before the view is torn down keeps pending results from reaching destroyed views.
    cancelRequest()
    super.onDestroyView()
  }
}
