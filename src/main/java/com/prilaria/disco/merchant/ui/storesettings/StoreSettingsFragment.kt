/*
 * Shows a store settings menu that opens a sub-page for each row and displays per-capita spend.
 * initializedData observes the merchant details held by UserViewModel on the host activity. From
 * them it fills the spend text and caches the slideshow value as a string. Tapping the
 * background-image row passes that cached string as the "slideshow" argument to
 * ShowBackgroundImageFragment, while every other row opens its page with no arguments.
 */
package com.prilaria.disco.merchant.ui.storesettings

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.pelnotix.basic.ui.CommonFragment
import com.prilaria.disco.merchant.R
import com.prilaria.disco.merchant.data.UserViewModel

class StoreSettingsFragment : CommonFragment() {

    /**
     * Holds the last slideshow value seen; it stays empty until details arrive, and it becomes
     * "null" when the details carry no slideshow, because of toString.
     */
    private var slideshow: String = ""

    override fun getRootViewLayoutId(): Int = R.layout.fragment_store_settings

    override fun isStatusBarDarkFont(): Boolean = true

    override fun parseArguments(extras: Bundle?) {
    }

    override fun initializedView(savedInstanceState: Bundle?) {
        // Every tappable row uses this fragment as its listener, so all routing happens in
        // onClick.
        requireView().findViewById<ImageView>(R.id.back_btn).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_show_background_image).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_featured_label).setOnClickListener(this)
        requireView().findViewById<RelativeLayout>(R.id.per_capita_consumption_lyt).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_business_hours).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tv_tel).setOnClickListener(this)


    }

    override fun initializedData() {
        val userViewModel = ViewModelProviders.of(hostActivity).get(UserViewModel::class.java)
        userViewModel.getMerchantDetails().observe(this, Observer {
            it?.let {
                // A NaN spend clears the text; any other value is shown after a currency sign, so
                // 45.0 appears as the sign followed by "45.0".
                if (!it.percapita!!.isNaN())
                    requireView().findViewById<TextView>(R.id.tv_per_capita_consumption).text =   "\u00A5"   + it.percapita
                else
                    requireView().findViewById<TextView>(R.id.tv_per_capita_consumption).text =  ""
                slideshow = it.slideshow.toString()
            }
        })
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.back_btn -> {
                pop()
            }
            R.id.tv_show_background_image -> {
                // Passes the cached string at tap time, so the editor opens with whatever
                // slideshow the observer last received.
                jump2Page(ShowBackgroundImageFragment.newInstance().apply {
                    arguments = Bundle().apply {
                        putString("slideshow", slideshow)
                    }
                })
            }
            R.id.tv_featured_label -> {
                jump2Page(SetUpFeaturedTagsFragment.newInstance())
            }
            R.id.per_capita_consumption_lyt -> {
                jump2Page(PerConsumptionFragment.newInstance())
            }
            R.id.tv_business_hours -> {
                jump2Page(BusinessHoursFragment.newInstance())
            }
            R.id.tv_tel->{
                jump2Page(TelFragment.newInstance())
            }
        }
    }

    companion object {

        fun newInstance(): StoreSettingsFragment {
            return StoreSettingsFragment()
        }
    }
}
