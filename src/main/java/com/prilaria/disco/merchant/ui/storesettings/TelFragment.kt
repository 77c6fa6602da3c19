/*
 * Lets the user edit and save the merchant's tel field, prefilled from the merchant details held
 * by the host activity's UserViewModel. The screen registers itself as the click listener, so the
 * back and save buttons both go through onClick. Saving posts the trimmed number through
 * DataManager.ins.modifyInfo. Only when the response reports success does it write the new tel
 * into the cached details, push them back into the view model and pop the screen.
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
import io.reactivex.android.schedulers.AndroidSchedulers

class TelFragment : CommonFragment() {
    companion object {
        fun newInstance() = TelFragment()
    }

    override fun getRootViewLayoutId(): Int {
        return R.layout.fragment_tel
    }

    override fun initializedView(savedInstanceState: Bundle?) {
        requireView().findViewById<ImageView>(R.id.back_btn).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.save).setOnClickListener(this)
    }

    override fun isStatusBarDarkFont(): Boolean {
        return true
    }

    override fun initializedData() {
        // The view model is scoped to the host activity rather than this fragment, so it is the
        // same instance other screens of that activity filled, and the field shows whatever
        // details they already loaded.
        val viewModel = ViewModelProviders.of(getHostActivity()).get(UserViewModel::class.java)
        viewModel.getMerchantDetails().observe(this, Observer {
            // Until details arrive (null), the field is left as laid out; each later update
            // overwrites whatever the user has typed.
            if (it != null) {
                requireView().findViewById<EditText>(R.id.tel).setText(it.tel)
            }
        })
    }

    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.back_btn -> pop()
            R.id.save -> doPost()
        }
    }

    private fun doPost() {
        val tel = requireView().findViewById<EditText>(R.id.tel)
        // An empty field shows a toast and returns before the loading dialog or any request
        // starts.
        if (tel.isEmpty()) {
            showToast("客服电话号码不能为空")
            return
        }

        val options = mapOf("tel" to requireView().findViewById<EditText>(R.id.tel).text.toString().trim())

        showLoadingDialog()
        // The subscription is registered with addDisposable, and observeOn moves the result to the
        // main thread so onSuccess can read the EditText and pop.
        addDisposable(DataManager.ins.modifyInfo(options)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : SimpleResourceObserver<ApiResponse<String>>(this) {
                    override fun onSuccess(t: ApiResponse<String>) {
                        // The server message is shown whether or not the response is successful;
                        // only the cache update and pop depend on isSuccessful.
                        showToast(t.message)
                        if (t.isSuccessful()) {
                            val viewModel = ViewModelProviders.of(getHostActivity()).get(UserViewModel::class.java)
                            // The cached details object is edited in place and then passed to
                            // setMerchantDetails, so observers of getMerchantDetails, including
                            // this screen's own, receive the new tel.
                            val merchantDetails = viewModel.getMerchantDetailsValue()!!
                            merchantDetails.tel = requireView().findViewById<EditText>(R.id.tel).text.toString().trim()
                            viewModel.setMerchantDetails(merchantDetails)
                            pop()
                        }
                    }
                }))

    }

    override fun parseArguments(extras: Bundle?) {

    }
}
