/*
 * Contract each routed action implements: start from context, request data and an optional code.
 */
package com.pelnotix.basic.router

import android.content.Context

abstract class RAction {
    abstract fun startAction(context: Context, requestData:HashMap<String,Any>, requestCode:Int?):Any
}
