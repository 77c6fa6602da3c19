package com.prilaria.disco.merchant

import com.prilaria.disco.merchant.ui.MainFragment
import com.prilaria.disco.merchant.ui.launcher.LauncherFragment
import org.junit.Test

class LaunchTest : TestBase() {
    @Test
    fun splashOpensLauncherWhenLoggedOut() {
        launch()
        waitForScreen<LauncherFragment>()
    }

    @Test
    fun splashOpensDashboardForApprovedStoredUser() {
        storeLogin(merchant(4), 4)
        launch()
        waitForScreen<MainFragment>()
    }
}
