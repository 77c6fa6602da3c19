/*
 * Maps action strings to registered RAction handlers held in one shared registry, then runs the
 * matched handler. navigation looks up a handler, merges the string's query parameters into the
 * request, and wraps the handler's return value in an RResponse. Any string beginning with "http"
 * goes to one shared handler, while other strings match on scheme, authority and path, ignoring
 * the query.
 */
package com.pelnotix.basic.router

import android.content.Context
import android.net.Uri

import java.util.HashMap

object SimpleRouter {
    val ACTION_FOLLOW_FRIEND = "disco://follow_friend_action"
    val ACTION_DISCO_MERCHANT = "disco://merchant"
    val ACTION_DISCO_USER_HOME = "disco://userhome"
    val ACTION_DISCO_CHAT = "disco://chat_message"
    val AGREEMENT_URL = "http://www.example-company.example/#/agreement?from=android"
    val USER_AGREEMENT_URL = "http://admin.example-company.example/disti/distxs.html"

    private val mActions:HashMap<String,RAction> = HashMap()

    val ACTION_BROWSER = "http"

    /**
     * Keeps the first handler per key; later registrations under the same key are ignored.
     */
    fun registerAction(action:String,iaction: RAction){
        if(!mActions.containsKey(action)) {
            mActions.put(action,iaction)
        }

    }

    fun navigation(ctx:Context, request: RRequest,requestCode:Int = -1):RResponse{
        var response = RResponse()
        var action = matcherScheme(request)
        if(action != null) {
            // A requestCode of 1 reaches the handler as null, while other values, including the
            // default -1, pass through unchanged.
            val result = if(requestCode == 1)action.startAction(ctx,request.getData(), null) else action.startAction(ctx,request.getData(), requestCode)
            response.simpleSuccess(result)
        }
        else{
            response.simpleError("未匹配到对应的响应事件")
        }
        return response
    }

    private fun matcherScheme(request: RRequest):RAction?{
        var action:RAction? = null
        var realaction = request.getAction()
        if(realaction.startsWith(ACTION_BROWSER)){
            val uri = Uri.parse(realaction)
            if(mActions.containsKey(ACTION_BROWSER)) {
                action = mActions.get(ACTION_BROWSER)
                request.data("url",realaction)
                request.data(parseParams(uri))
            }
        }else {
            val uri = Uri.parse(realaction)
            var url = parseRealUrl(uri)
            if(mActions.containsKey(url)) {
                action = mActions.get(url)
                request.data(parseParams(uri))
            }
        }
        return action
    }

    private fun parseRealUrl(uri: Uri):String{
        return "${uri.scheme}://${uri.authority}${uri.path}"
    }

    private fun parseParams(uri: Uri):HashMap<String,Any>{
        val data = hashMapOf<String,Any>()
        if(uri.query != null) {
            for (param in uri.queryParameterNames) {
                var values = uri.getQueryParameters(param)
                if(values!=null&&values.isNotEmpty()){
                    // One value is stored as a String and several as an Array, so a=1&a=2 stores a
                    // as an array holding both values.
                    if(values.size == 1) {
                        data.put(param,values.first())
                    }else {
                        data.put(param, values.toTypedArray())
                    }
                }
            }

        }
        return data
    }
}
