/*
 * Shows a web page in a full-size WebView with a toolbar, a progress bar, and a
 * checkbox-and-submit pair that acts as an acknowledgement. The WebView is created in
 * initializedView and loaded in initializedData; loadUrl does nothing while mWebView is still
 * null. The checked flag starts from the arguments and becomes true once the user scrolls to the
 * page end, which also enables the submit button. Back navigation walks the WebView history before
 * leaving, and the fragment posts the checked flag as its result when it closes.
 */
package com.pelnotix.basic.ui

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.support.v4.widget.ContentLoadingProgressBar
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.pelnotix.basic.R
import com.prilaria.core.widgets.SuperButton

open class BaseWebViewFragment : CommonFragment() {
    private var mWebView:MyWebView? = null
    /**
     * True once acknowledged; it is reported back to the caller through setFragmentResult.
     */
    private var checked:Boolean = false
    override fun getRootViewLayoutId(): Int {
        return R.layout.basic_fragment_base_webview
    }

    override fun parseArguments(extras: Bundle?) {
        // Reads from arguments rather than extras: a missing key gives false, but null arguments
        // throw.
        checked = arguments?.getBoolean("checked", false) ?: throw NullPointerException()
    }
    override fun initializedView(savedInstanceState: Bundle?) {
        requireView().findViewById<CheckBox>(R.id.checkbox).isChecked = checked
        submitBtnClickable(checked)
        mWebView = MyWebView(hostActivity)
        val container = requireView().findViewById<FrameLayout>(R.id.container)
        container.addView(mWebView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Settings are applied before the clients are attached and before any URL is loaded, so a
        // subclass overriding setWebViewSettings affects the first page.
        setWebViewSettings(mWebView!!)
        mWebView?.webChromeClient = setWebChromeClient()
        mWebView?.webViewClient = setWebViewClient()
        val title = requireView().findViewById<TextView>(R.id.toolbar_title)
        title.text = getToolbarTitle()


        requireView().findViewById<ImageView>(R.id.toolbar_back_btn).setOnClickListener(this)
        mWebView?.setOnScrollChangeListener(object :
            MyWebView.OnScrollChangeListener {

            // Reaching the page end is the only place that sets checked to true, and nothing in
            // this listener sets it back to false.
            override fun onPageEnd(l: Int, t: Int, oldl: Int, oldt: Int) {
                Log.e("tag", "isChecked $checked")
                checked = true
                val checkbox = requireView().findViewById<CheckBox>(R.id.checkbox)
                checkbox.isChecked = checked
                submitBtnClickable(checked)
            }

            override fun onPageTop(l: Int, t: Int, oldl: Int, oldt: Int) {
            }

            override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
                Log.e("tag", "onScrollChanged")

            }

        })
        requireView().findViewById<SuperButton>(R.id.submit_btn).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                // Submitting closes the fragment without posting the result at this point.
                pop()
            }

        })
    }

    protected open fun loadUrl(mWebView: WebView?) {
        // Subclasses may override this to load other content; nothing happens while mWebView is
        // null.
        mWebView?.loadUrl(arguments?.getString("url"))
    }
    protected fun getBottomContainer():LinearLayout{
        return requireView().findViewById<LinearLayout>(R.id.bottom_container)
    }
    protected fun getToolbarLeft(): ImageView {
        return requireView().findViewById<ImageView>(R.id.toolbar_back_btn)
    }
    protected fun getToolbarTitleView(): TextView {
        return requireView().findViewById<TextView>(R.id.toolbar_title)
    }
    protected fun getToolbarRight(): TextView {
        return requireView().findViewById<TextView>(R.id.toolbar_right_txt)
    }

    override fun initializedData() {
        loadUrl(mWebView)
    }


    protected class CustomWebChromeClient(val progress: ProgressBar, val toolbarTitle: TextView) : WebChromeClient() {
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            this.progress.progress = newProgress
            // Visibility changes only at the ends: at 98 or more the bar hides, at 2 or less it
            // shows, and values in between, such as 50, leave it as it was.
            if (newProgress >= 98) {
                progress.visibility = View.GONE
            } else if (newProgress <= 2) {
                progress.visibility = View.VISIBLE
            }
        }

        override fun onReceivedTitle(view: WebView?, title: String?) {
            super.onReceivedTitle(view, title)
            // A null title keeps whatever getToolbarTitle set earlier.
            if (title != null) {
                this.toolbarTitle.text = title
            }
        }
    }
    /**
     * A plain client keeps link navigation inside this WebView; subclasses can return their own
     * client instead.
     */
    open fun setWebViewClient(): WebViewClient? {
        return object : WebViewClient() {
        }
    }
    open fun setWebChromeClient(): WebChromeClient? {
        // This needs the root view, so call it only after the view exists, as initializedView
        // does.
        return CustomWebChromeClient(requireView().findViewById<ContentLoadingProgressBar>(R.id.progressbar),requireView().findViewById<TextView>(R.id.toolbar_title) )
    }
    fun getWebView():WebView?{
        return mWebView
    }
    protected open fun setWebViewSettings(mWebView: WebView) {
        val settings = mWebView.settings

        settings.useWideViewPort = true//将图片调整到适合webview的大小
        settings.loadWithOverviewMode = true//缩放至屏幕的大小

        //缩放操作
        settings.setSupportZoom(true)  //支持缩放，默认为true 。是下面那个的前提。
        settings.builtInZoomControls = true //设置内置的缩放控件。若为false，则该WebView不可缩放
        settings.displayZoomControls = false //隐藏原生的缩放控件

        settings.allowFileAccess = false//禁止访问文件
        settings.javaScriptEnabled = true//支持js
        settings.domStorageEnabled = true//开启 DOM storage API 功能
        settings.defaultTextEncodingName = "UTF-8"//设置编码格式
        settings.databaseEnabled = true//应用可以有数据库


        settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN

        //开启应用缓存
        settings.setAppCacheEnabled(true)

        //设置缓存位置
        val cacheDirPath = hostActivity.cacheDir.absolutePath
        settings.setAppCachePath(cacheDirPath)
        // mixedContentMode exists from Lollipop on; compatibility mode lets some insecure content
        // load on a secure page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
    }
    override fun onClick(v: View?) {
        if (v == requireView().findViewById<ImageView>(R.id.toolbar_back_btn)) {
            onToolbarLeftClick()
        }
    }

    protected open fun onToolbarLeftClick() {
        val webView = this.mWebView
        // Goes back in page history first; only when there is no history does it close the
        // fragment and post the result.
        if (webView!!.canGoBack()) {
            webView.goBack()
        }else{
            pop()
            setFragmentResult()
        }
    }

    override fun onDestroyView() {
        // Detaches the clients, blanks the page and removes the WebView from its parent before
        // destroy; the result is posted here as well, so a close via pop may post it twice.
        super.onDestroyView()
        val webView = this.mWebView
        if (webView != null) {
            webView.webViewClient = null
            webView.webChromeClient = null
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null)
            webView.clearHistory()
            (webView.parent as ViewGroup).removeView(webView)
            webView.destroy()
        }
        setFragmentResult()
    }

    private fun setFragmentResult(){
        val bundle = Bundle()
        bundle.putBoolean("checked",checked)
        // The result is posted with code Activity.RESULT_OK, and the bundle carries the current
        // checked flag under "checked".
        setFragmentResult(Activity.RESULT_OK,bundle)
    }

    /**
     * Returns true only when the WebView handled back by going back a page; with no WebView it
     * returns false and posts nothing.
     */
    override fun onBackPressedSupport(): Boolean {
        val webView = this.mWebView
        if (webView != null) {
            if (webView.canGoBack()) {
                webView.goBack()
                return true
            } else {
                super.onBackPressedSupport()
                setFragmentResult()
                return false
            }
        }
        return false
    }
    /**
     * Null leaves the toolbar empty until the page title arrives.
     */
    protected open fun getToolbarTitle(): CharSequence? {
        return null
    }
    /**
     * Passes state_enabled or its negation, the state-list convention for not enabled, so the
     * button's selector colour follows clickable.
     */
    fun submitBtnClickable(clickable:Boolean){
        requireView().findViewById<SuperButton>(R.id.submit_btn).isEnabled = clickable
        requireView().findViewById<SuperButton>(R.id.submit_btn).setSelectorColor(if(clickable) {
            android.R.attr.state_enabled
        }else{
            -android.R.attr.state_enabled
        })
    }

}
