package com.prilaria.disco.merchant

import android.Manifest
import android.content.pm.PackageManager
import com.prilaria.disco.merchant.ui.launcher.LauncherFragment
import com.prilaria.disco.merchant.ui.login.LoginFragment
import com.prilaria.disco.merchant.ui.login.RegisterFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LaunchTest : TestBase() {
    @Test
    fun splashOpensLauncherWhenLoggedOut() {
        launch()
        waitForScreen<LauncherFragment>()
        click(R.id.login)
        waitForScreen<LoginFragment>()
        back()
        waitForScreen<LauncherFragment>()
        click(R.id.register)
        waitForScreen<RegisterFragment>()
    }

    @Test
    fun launcherAsksAgainForADeniedPermission() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        launch()
        waitFor("permission request") { shadowOf(activity).lastRequestedPermission != null }
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        waitFor("second request") { shadowOf(activity).lastRequestedPermission !== asked }
        assertEquals("请授予相关权限以便更好地为您提供服务", toast())
    }

    @Test
    fun splashOpensDashboardForApprovedStoredUser() {
        dashboard()
    }
}
