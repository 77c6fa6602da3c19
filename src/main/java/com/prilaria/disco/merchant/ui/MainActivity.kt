/*
 * Hosts the app's fragments: SplashFragment is loaded first, and MainFragment is swapped in after
 * sign-in or when the launcher finishes. A local "action_logout" broadcast, registered in
 * initializedData and unregistered in onDestroy, reaches start2Login through a receiver that holds
 * the activity weakly. Notification taps arrive via onNewIntent with the bundle that JPushReceiver
 * builds. At start it asks the server for a newer version and, if one is offered, configures
 * DownloadManager; a completed download finishes the activity.
 */
package com.prilaria.disco.merchant.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.view.View

import com.azhon.appupdate.config.UpdateConfiguration
import com.azhon.appupdate.listener.OnDownloadListener
import com.azhon.appupdate.manager.DownloadManager
import com.pelnotix.basic.ILauncherCallback
import com.pelnotix.basic.ISignCallback
import com.prilaria.core.basic.BaseActivity
import com.prilaria.core.models.ApiResponse
import com.prilaria.core.rx.SimpleResourceObserver
import com.prilaria.disco.merchant.App
import com.prilaria.disco.merchant.R
import com.prilaria.disco.merchant.data.DataManager
import com.prilaria.disco.merchant.data.UserViewModel
import com.prilaria.disco.merchant.data.model.VersionModel
import com.prilaria.disco.merchant.ui.launcher.LauncherFragment
import com.prilaria.disco.merchant.ui.launcher.SplashFragment
import com.prilaria.disco.merchant.ui.login.LoginFragment
import com.prilaria.disco.merchant.utils.PackageUtil
import com.gyf.barlibrary.ImmersionBar
import com.lxj.xpopup.XPopup

import io.reactivex.android.schedulers.AndroidSchedulers

import java.io.File
import java.lang.ref.WeakReference

class MainActivity : BaseActivity(), ISignCallback,
        ILauncherCallback, OnDownloadListener {

    /**
     * Senders must broadcast this action through LocalBroadcastManager, since the receiver is
     * registered only there.
     */
    private val ACTION_LOGOUT = "action_logout"

    /**
     * The weak reference lets the activity be collected while registered with the app-wide
     * LocalBroadcastManager; if it is gone, the broadcast is ignored.
     */
    private val mLoginReceiver = LogoutBroadcastReceiver(WeakReference(this))

    /**
     * Guards start2Login so only one expiry dialog appears. It is reset in initializedData and when
     * that dialog is confirmed, so an expiry after the next login shows the dialog again.
     */
    @Volatile
    private var logout = false

    private var manager: DownloadManager? = null


    private class LogoutBroadcastReceiver(val act: WeakReference<MainActivity>) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            act.get()?.start2Login()
        }
    }

    override fun getLayoutResId() = R.layout.activity_main

    override fun initializedView(savedInstanceState: Bundle?) {
        ImmersionBar.with(this).init()
        loadRootFragment(R.id.container, SplashFragment.newInstance())
    }

    override fun initializedData() {
        val filter = IntentFilter()
        filter.addAction(ACTION_LOGOUT)
        // Registered on the application context's instance, the same one onDestroy unregisters
        // from.
        LocalBroadcastManager.getInstance(App.app.applicationContext)
                .registerReceiver(mLoginReceiver, filter)
        logout = false

        checkNewVersion()

    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see the notification extras.
        setIntent(intent)
        val extras = intent?.extras
        if (extras != null) {
            val type = extras.getString("type")
            if (type != null) {
                when (type) {
                    "7" -> {
                        // getLong returns 0 when "uid" is absent, so order 0 is requested; a uid
                        // of 42 opens order 42, and values beyond Int range keep only their low 32
                        // bits.
                        start(OrderDetailsFragment.newInstance(extras.getLong("uid").toInt()))
                    }
                }
            }
        }
    }

    override fun onClick(v: View?) {

    }

    override fun onSignUpSuccess() {
    }

    override fun onSignInSuccess() {
        startWithPopTo(MainFragment.newInstance(), SplashFragment.newInstance().javaClass, true)
    }

    override fun start() {
    }

    override fun onLauncherFinish() {
        startWithPop(MainFragment.newInstance())
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(App.app.applicationContext)
                .unregisterReceiver(mLoginReceiver)
        ImmersionBar.with(this).destroy()
    }

    /**
     * Unlike start2Login, this goes straight to LoginFragment without a confirmation dialog.
     */
    fun jump2Login() {
        UserViewModel.clear()
        startWithPopTo(LoginFragment.newInstance(), MainFragment::class.java, true)
    }

    @Synchronized
    fun start2Login() {
        // Skips when finishing or while a dialog is shown. Later broadcasts are ignored until it
        // is confirmed.
        if (isFinishing || logout) {
            return
        }
        // Set before the dialog is built so a call arriving meanwhile returns early.
        logout = true
        XPopup.get(this)
                .asConfirm("提示", "登录已过期，请重新登录", {
                    logout = false
                    UserViewModel.clear()
                    startWithPopTo(LauncherFragment.newInstance(), MainFragment::class.java, true)
                })
                .show()
    }

    /**
     * Sends the current version name with platform "AOS" and handles the reply on the main thread.
     * An update is offered only when the response succeeds, has data and upgrade is 1; compulsion
     * 1 makes it forced, so upgrade 1 with compulsion 0 gives an optional update.
     */
    private fun checkNewVersion() {
        addDisposable(
                DataManager.ins.checkVersion(PackageUtil.getAppVersionName(this), "AOS")
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(object : SimpleResourceObserver<ApiResponse<VersionModel>>(this) {
                            override fun onSuccess(response: ApiResponse<VersionModel>) {
                                if (response.isSuccessful) {
                                    val data = response.data
                                    if (data != null) {
                                        if (1 == data.upgrade) {
                                            showUpdate("https://files.example/${data.file}", 1 == data.compulsion)
                                        }
                                    }
                                }
                            }
                        })
        )
    }

    /**
     * Releases any earlier DownloadManager singleton first, ignoring failures, so the instance
     * fetched below is configured afresh with this activity as its download listener.
     */
    private fun showUpdate(url: String?, isForce: Boolean) {
        try {
            DownloadManager.getInstance().release()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val configuration = UpdateConfiguration()
                .setEnableLog(true)
                .setJumpInstallPage(true)
                .setDialogButtonTextColor(Color.WHITE)
                .setBreakpointDownload(true)
                .setForcedUpgrade(isForce)
                .setShowNotification(true)
                .setOnDownloadListener(this)

        this.manager = DownloadManager.getInstance(this)
        manager!!.setApkName(getString(R.string.app_name) + ".apk")
                .setApkUrl(url)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setShowNewerToast(true)
                .setConfiguration(configuration)
                .setApkVersionCode(PackageUtil.getAppVersionCode(this) + 1)
                .setAuthorities(this.packageName)
                .setApkDescription("1.新增功能\n2.优化显示\n3.修复已知bug")
                .download()
    }

    /**
     * The activity is finished only when a downloaded file is delivered.
     */
    override fun done(apk: File?) {
        if (apk != null) {
            finish()
        }
    }

    override fun cancel() {
    }

    override fun downloading(max: Int, progress: Int) {
    }

    override fun error(e: Exception?) {
    }
}
