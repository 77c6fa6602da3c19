/*
 * Router action that opens a SimpleWebViewFragment in MainActivity from requestData's "url" and
 * "checked". Without a request code the fragment is started plainly, with one it is started for a
 * result. Any other context opens nothing, yet "success" is still returned.
 */
package com.prilaria.disco.merchant.router

import android.content.Context

import com.pelnotix.basic.router.RAction
import com.pelnotix.basic.ui.SimpleWebViewFragment
import com.prilaria.disco.merchant.ui.MainActivity

class BrowserAction :RAction(){

    override fun startAction(context: Context, requestData: HashMap<String, Any>, requestCode: Int?): Any {
        if (context is MainActivity) {
            //开启
            if (requestCode == null) {
                // A missing "url" becomes the text "null"; "checked" must be a Boolean or absent,
                // or the cast throws, and only the for-result branch catches that.
                context.start(SimpleWebViewFragment.newInstance(requestData["url"].toString(), requestData["checked"] as Boolean?))
            } else {
                //通信
                try {
                    context.startForResult(SimpleWebViewFragment.newInstance(requestData["url"].toString(), requestData["checked"] as Boolean?), requestCode)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        return "success"
    }

}
