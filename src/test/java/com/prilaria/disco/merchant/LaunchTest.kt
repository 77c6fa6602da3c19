/*
 * Checks what the app shows at start: the launcher for a logged-out user, the dashboard for a
 * stored approved user, and how the launcher handles a denied camera permission. The test answers
 * each recorded permission request itself by calling onRequestPermissionsResult. Whether the
 * launcher asks again depends on the rationale flag set on the package manager: true means ask
 * again, false means only a toast. Identity of the last recorded request tells whether a new
 * request was made.
 */
package com.prilaria.disco.merchant

import android.Manifest
import android.content.pm.PackageManager
import com.prilaria.disco.merchant.ui.launcher.LauncherFragment
import com.prilaria.disco.merchant.ui.login.LoginFragment
import com.prilaria.disco.merchant.ui.login.RegisterFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

class LaunchTest : TestBase() {
    /** Answers the request with a denial as the system does, which first ends the activity's current request. */
    private fun deny(request: ShadowActivity.PermissionsRequest) {
        // While this flag stays set, the activity would not issue another permission request.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
    }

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
    fun launcherAsksAgainForADeniedPermissionUntilNeverAskAgain() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        // With the rationale flag on, a denial is not final, so the launcher should ask again.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        launch()
        waitFor("permission request") { shadowOf(activity).lastRequestedPermission != null }
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        deny(asked)
        waitFor("second request") { shadowOf(activity).lastRequestedPermission !== asked }
        assertEquals("请授予相关权限以便更好地为您提供服务", toast())
        // denied with "never ask again": the toast, and no further request
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false)
        ShadowToast.reset()
        val last = shadowOf(activity).lastRequestedPermission
        deny(last)
        idle()
        assertEquals("请授予相关权限以便更好地为您提供服务", toast())
        // The same request object means no new request followed.
        assertSame(last, shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun splashOpensDashboardForApprovedStoredUser() {
        dashboard()
    }
}
