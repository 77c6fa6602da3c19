/* Stand-in for the AppUpdate library's DownloadManager (not served): offers the update in a plain dialog (cancel
   unless forced), downloads the APK into the cache, reports on the main thread, then opens the install page. */
package com.azhon.appupdate.manager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.azhon.appupdate.config.UpdateConfiguration;
import com.azhon.appupdate.listener.OnDownloadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadManager {
    private static DownloadManager instance;

    private final Context context;
    private final Context activity;
    private final Handler main = new Handler(Looper.getMainLooper());
    private String apkName;
    private String apkUrl;
    private String authorities;
    private String description;
    private UpdateConfiguration configuration = new UpdateConfiguration();

    private DownloadManager(Context context) {
        this.activity = context;
        this.context = context.getApplicationContext();
    }

    public static DownloadManager getInstance() {
        return instance;
    }

    public static DownloadManager getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadManager(context);
        }
        return instance;
    }

    public void release() {
        instance = null;
    }

    public DownloadManager setApkName(String apkName) {
        this.apkName = apkName;
        return this;
    }

    public DownloadManager setApkUrl(String apkUrl) {
        this.apkUrl = apkUrl;
        return this;
    }

    public DownloadManager setSmallIcon(int icon) {
        return this;
    }

    public DownloadManager setShowNewerToast(boolean show) {
        return this;
    }

    public DownloadManager setConfiguration(UpdateConfiguration configuration) {
        this.configuration = configuration;
        return this;
    }

    /**
     * The version code is dropped, so download() always offers the update and the newer-toast
     * setting has nothing to act on; the library shows its dialog only when this code is above the
     * installed app's.
     */
    public DownloadManager setApkVersionCode(int versionCode) {
        return this;
    }

    public DownloadManager setAuthorities(String authorities) {
        this.authorities = authorities;
        return this;
    }

    public DownloadManager setApkDescription(String description) {
        this.description = description;
        return this;
    }

    public void download() {
        final OnDownloadListener listener = configuration.onDownloadListener;
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity).setTitle("发现新版本").setMessage(description)
                .setCancelable(false)
                .setPositiveButton("升级", (d, which) -> start(listener));
        if (!configuration.forcedUpgrade) {
            dialog.setNegativeButton("取消", (d, which) -> {
                if (listener != null) {
                    listener.cancel();
                }
            });
        }
        dialog.show();
    }

    private void start(final OnDownloadListener listener) {
        File dir = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        final File apk = new File(dir, apkName);
        if (listener != null) {
            listener.start();
        }
        // The download runs on a plain thread with no notification, where the library uses its own
        // download service.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    fetch(apk, listener);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            if (configuration.jumpInstallPage) {
                                install(apk);
                            }
                            if (listener != null) {
                                listener.done(apk);
                            }
                        }
                    });
                } catch (final Exception e) {
                    if (listener != null) {
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.error(e);
                            }
                        });
                    }
                }
            }
        }, "apk-download").start();
    }

    private void fetch(File apk, final OnDownloadListener listener) throws Exception {
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(apkUrl).build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IllegalStateException("HTTP " + response.code() + " for " + apkUrl);
            }
            final int max = (int) response.body().contentLength();
            int done = 0;
            int lastPercent = -1;
            byte[] buffer = new byte[8192];
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(apk)) {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    int percent = max > 0 ? (int) (done * 100L / max) : -1;
                    if (listener != null && percent != lastPercent) {
                        lastPercent = percent;
                        final int progress = done;
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.downloading(max, progress);
                            }
                        });
                    }
                }
            }
        }
    }

    private void install(File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FileProvider.getUriForFile(context, authorities, apk), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}
