/*
 * Shows the raw text of a scan that matched no known code format, given to it under the "result"
 * argument by newInstance.
 */
package com.prilaria.disco.merchant.ui

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.pelnotix.basic.ui.CommonFragment
import com.prilaria.disco.merchant.R

class ScanCodeResultFragment : CommonFragment() {


  companion object {

    @JvmStatic
    fun newInstance(result: String) = ScanCodeResultFragment().apply {
      arguments = Bundle().apply {
        putString("result", result)
      }
    }

  }

  override fun getRootViewLayoutId() = R.layout.fragment_scan_code_result

  override fun isStatusBarDarkFont() = true

  /**
   * Stays empty when no arguments were given; parseArguments fills it and initializedData puts it
   * on screen.
   */
  private var result:String = ""

  override fun parseArguments(extras: Bundle?) {
    if (extras != null) {
      // The !! throws if the bundle lacks "result", a key newInstance always puts.
      result = extras.getString("result")!!
    }
  }

  override fun initializedView(savedInstanceState: Bundle?) {
    view.findViewById<ImageView>(R.id.back_btn).setOnClickListener { pop() }
  }

  override fun initializedData() {
    view.findViewById<TextView>(R.id.scan_result_tv).text = result
  }

  override fun onClick(view: View?) {
    // No view is handled here; the back button is wired directly in initializedView.
    when (view!!.id) {


    }
  }
}
