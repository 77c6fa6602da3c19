/*
 * Lets the merchant edit the store's average spend per customer and save it to the server. The
 * field is pre-filled from the percapita number in the merchant details of the activity-scoped
 * UserViewModel, and the save button runs doPost. doPost rejects an empty field, then sends the
 * trimmed text as a string under the key "percapita" through DataManager.ins.modifyInfo. On a
 * successful response it parses the same text to a Double, stores it in the cached details, writes
 * them back and pops this screen.
 */
package com.prilaria.disco.merchant.ui.storesettings

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.pelnotix.basic.ui.CommonFragment
import com.prilaria.core.ext.isEmpty
import com.prilaria.core.ext.showToast
import com.prilaria.core.models.ApiResponse
import com.prilaria.core.rx.SimpleResourceObserver
import com.prilaria.disco.merchant.R
import com.prilaria.disco.merchant.data.DataManager
import com.prilaria.disco.merchant.data.UserViewModel
import com.prilaria.disco.merchant.data.model.MerchantDetails

import io.reactivex.android.schedulers.AndroidSchedulers

class PerConsumptionFragment : CommonFragment() {

    override fun initializedView(savedInstanceState: Bundle?) {
        requireView().findViewById<ImageView>(R.id.back_btn).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.save).setOnClickListener(this)
    }

    override fun initializedData() {
        ViewModelProviders.of(hostActivity).get(UserViewModel::class.java).getMerchantDetails().observe(this,
          Observer<MerchantDetails> { merchantDetails ->
              if (merchantDetails != null) {

                  // percapita is a Double, so toString always shows a decimal part: a stored 80
                  // appears as "80.0".
                  requireView().findViewById<EditText>(R.id.per_capita_consumption).setText(merchantDetails.percapita.toString())
              }
          })
    }

    override fun onClick(v: View?) {
        when(v!!.id) {
            R.id.back_btn -> { pop() }

            R.id.save -> { doPost() }
        }
    }

    private fun doPost() {
        if (requireView().findViewById<EditText>(R.id.per_capita_consumption).isEmpty()) {
            showToast("人均消费不能为空")
            return
        }
        // The server gets the typed text minus surrounding spaces, not a parsed number, so "80.0"
        // is sent exactly as "80.0".
        val map = mapOf("percapita" to requireView().findViewById<EditText>(R.id.per_capita_consumption).text.toString().trim())
        showLoadingDialog()
        addDisposable(DataManager.ins.modifyInfo(map)
          .observeOn(AndroidSchedulers.mainThread())
          .subscribeWith(object : SimpleResourceObserver<ApiResponse<String>>(this) {
              override fun onSuccess(t: ApiResponse<String>) {
                  showToast(t.message)
                  // The server message is toasted either way, but the cached details change only
                  // when the response reports success.
                  if (t.isSuccessful) {

                      val model = ViewModelProviders.of(hostActivity).get(UserViewModel::class.java)
                      val merchantDetails = model.getMerchantDetailsValue()
                      val percapita = requireView().findViewById<EditText>(R.id.per_capita_consumption).text.toString().trim()
                      // Conversion to a number happens only here, after the server accepted the
                      // value; " 65.5 " becomes 65.5 once trimmed.
                      merchantDetails!!.percapita = percapita.toDouble()

                      model.setMerchantDetails(merchantDetails)

                      pop()
                  }
              }
          }))
    }

    override fun parseArguments(extras: Bundle?) {

    }

    override fun isStatusBarDarkFont(): Boolean {
        return true
    }

    override fun getRootViewLayoutId(): Int {
        return R.layout.fragment_per_capita_consumption
    }

    companion object {
        fun newInstance(): PerConsumptionFragment {
            return PerConsumptionFragment()
        }
    }
}
