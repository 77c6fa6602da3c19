/*
 * Shows the merchant's store name, category, address, phone and logo as read-only fields, filled
 * from the merchant details held in a UserViewModel scoped to the host activity. initializedView
 * wires the back button, and initializedData subscribes to those details so that each non-null
 * value refills every view. The ViewModel comes from ViewModelProviders.of(hostActivity), so other
 * fragments of that activity that ask the same way get this same instance.
 */
package com.prilaria.disco.merchant.ui.settings

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.pelnotix.basic.ui.CommonFragment
import com.prilaria.disco.merchant.R
import com.prilaria.disco.merchant.data.UserViewModel
import com.prilaria.disco.merchant.data.model.MerchantDetails
import com.prilaria.disco.merchant.utils.ImageLoaderUtils

class BasicInfoFragment : CommonFragment() {

    override fun initializedView(savedInstanceState: Bundle?) {
        requireView().findViewById<ImageView>(R.id.back_btn).setOnClickListener(this)
    }

    override fun initializedData() {
        // Passing the fragment as lifecycle owner ties the subscription to this fragment, so it
        // stops delivering once the fragment is destroyed.
        ViewModelProviders.of(hostActivity).get(UserViewModel::class.java).getMerchantDetails().observe(this,
          Observer<MerchantDetails> { merchantDetails ->
              if (merchantDetails != null) {
                  requireView().findViewById<TextView>(R.id.store_name_tv).text = merchantDetails.name

                  requireView().findViewById<TextView>(R.id.store_type_tv).text = merchantDetails.classify

                  requireView().findViewById<TextView>(R.id.location_tv).text = merchantDetails.address

                  requireView().findViewById<TextView>(R.id.tel_tv).text = merchantDetails.tel

                  ImageLoaderUtils.loadImage(this@BasicInfoFragment, merchantDetails.logo, findViewById(R.id.store_avatar_iv))
              }
          })
    }

    override fun onClick(v: View?) {
        when(v!!.id) {
            R.id.back_btn -> {
                pop()
            }
        }
    }

    override fun parseArguments(extras: Bundle?) {

    }

    override fun isStatusBarDarkFont(): Boolean {
        return true
    }

    override fun getRootViewLayoutId(): Int {
        return R.layout.fragment_basic_info
    }

    companion object {
        fun newInstance(): BasicInfoFragment {
            return BasicInfoFragment()
        }
    }
}
