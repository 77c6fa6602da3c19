/*
 * Lets the merchant edit the store's business hours as free text and save them to the server.
 * initializedData pre-fills the field from the merchant details in the activity-scoped
 * UserViewModel, and the save button runs doPost. doPost rejects an empty field, then sends the
 * trimmed text under the key "officeHours" through DataManager.ins.modifyInfo. On a successful
 * response it copies the same text into the cached details, writes them back to the ViewModel and
 * pops this screen.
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

class BusinessHoursFragment : CommonFragment() {

    override fun initializedView(savedInstanceState: Bundle?) {
        requireView().findViewById<ImageView>(R.id.back_btn).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.save).setOnClickListener(this)
    }

    override fun initializedData() {
        ViewModelProviders.of(hostActivity).get(UserViewModel::class.java).getMerchantDetails().observe(this,
          Observer<MerchantDetails> { merchantDetails ->
              if (merchantDetails != null) {

                  // setText replaces the field's contents, so a new details value arriving while
                  // the screen is open overwrites anything typed but not yet saved.
                  requireView().findViewById<EditText>(R.id.business_hours).setText(merchantDetails.officeHours)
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
        if (requireView().findViewById<EditText>(R.id.business_hours).isEmpty()) {
            showToast("营业时间不能为空")
            return
        }
        // The text is trimmed before sending, so "  9:00-22:00 " goes out as "9:00-22:00"; the
        // same trimmed value is what gets stored locally after success.
        val map = mapOf("officeHours" to requireView().findViewById<EditText>(R.id.business_hours).text.toString().trim())
        showLoadingDialog()
        // The request is registered with addDisposable, and its result is moved to the main thread
        // because the success handler touches views and the ViewModel.
        addDisposable(DataManager.ins.modifyInfo(map)
          .observeOn(AndroidSchedulers.mainThread())
          .subscribeWith(object : SimpleResourceObserver<ApiResponse<String>>(this) {
              override fun onSuccess(t: ApiResponse<String>) {
                  showToast(t.message)
                  // The server message is toasted whether or not the request succeeded, but the
                  // cached details change only on success, so a rejected edit leaves them
                  // untouched.
                  if (t.isSuccessful) {

                      val model = ViewModelProviders.of(hostActivity).get(UserViewModel::class.java)
                      // The current details object is edited in place and then handed back through
                      // setMerchantDetails.
                      val merchantDetails = model.getMerchantDetailsValue()!!
                      merchantDetails.officeHours = requireView().findViewById<EditText>(R.id.business_hours).text.toString().trim()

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
        return R.layout.fragment_business_hours
    }

    companion object {
        fun newInstance(): BusinessHoursFragment {
            return BusinessHoursFragment()
        }
    }
}
