/*
 * Builds a BaseWebViewFragment from a url and an optional checked flag; a null flag is left out,
 * so parseArguments reads false.
 */
package com.pelnotix.basic.ui

import android.os.Bundle

class SimpleWebViewFragment : BaseWebViewFragment() {

    companion object {
        fun newInstance(url: String, checked: Boolean?): SimpleWebViewFragment {
            val f = SimpleWebViewFragment()
            val args = Bundle()
            args.putString("url", url)
            checked?.let { args.putBoolean("checked", checked) }

            f.arguments = args
            return f
        }
    }
}
