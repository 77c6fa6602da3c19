/* Stand-in for the AppUpdate library's UpdateConfiguration (not served): whether to open the install page, whether the
   update is forced (no cancel button), and the listener. Log, notification, dialog colour and resume settings have no effect. */
package com.azhon.appupdate.config;

import com.azhon.appupdate.listener.OnDownloadListener;

public class UpdateConfiguration {
    public boolean jumpInstallPage = true;
    public boolean forcedUpgrade;
    public OnDownloadListener onDownloadListener;

    public UpdateConfiguration setEnableLog(boolean enable) {
        return this;
    }

    public UpdateConfiguration setJumpInstallPage(boolean jump) {
        jumpInstallPage = jump;
        return this;
    }

    public UpdateConfiguration setDialogButtonTextColor(int color) {
        return this;
    }

    public UpdateConfiguration setBreakpointDownload(boolean breakpoint) {
        return this;
    }

    public UpdateConfiguration setForcedUpgrade(boolean forced) {
        forcedUpgrade = forced;
        return this;
    }

    public UpdateConfiguration setShowNotification(boolean show) {
        return this;
    }

    public UpdateConfiguration setOnDownloadListener(OnDownloadListener listener) {
        onDownloadListener = listener;
        return this;
    }
}
