/*
 * Saves files requested by the landing page on one background thread, then with autoOpen streams
 * each into a PackageInstaller session. init must run first: it stores the application context
 * used by enqueue and isWifi, and registers the receiver for install results. The session is
 * committed with a PendingIntent broadcast to this app. The receiver then hands the installer's
 * confirmation screen to the user, so install finishes only after the user agrees.
 */
package com.fc.lk.sdk.download;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.fc.lk.sdk.network.RequestManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads the landing page's APKs into the app's files, one at a time, and with autoOpen hands
 * each saved file to the system's package installer, which asks the user to confirm.
 */
public class DownloadManager {
    private static final String TAG = "LkDownload";

    /**
     * Private action; the commit intent is limited to this package and the receiver is registered
     * unexported, so only this app's installer results reach it.
     */
    private static final String ACTION_INSTALL_STATUS = "com.fc.lk.sdk.INSTALL_STATUS";

    private static DownloadManager instance;

    /**
     * A single thread, so downloads run one after another in the order enqueue was called.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Null until init runs; enqueue dereferences it at once.
     */
    private Context context;

    /**
     * The installer reports through this receiver; when it needs the user's consent it hands
     * over the screen that asks for it.
     */
    private final BroadcastReceiver installStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing status reads as failure, which is ignored like every other status except
            // pending user action.
            int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                    PackageInstaller.STATUS_FAILURE);
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                // The receiver's context is not an activity, so starting an activity from it needs
                // a new task.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(confirm);
            }
        }
    };

    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    public synchronized void init(Context context) {
        Context appContext = context.getApplicationContext();
        // Registers only when the application context changes, so repeated init calls from screens
        // of the same app register the receiver once.
        if (this.context != appContext) {
            this.context = appContext;
            IntentFilter filter = new IntentFilter(ACTION_INSTALL_STATUS);
            // From API 33 a receiver registered at run time must declare whether it is exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appContext.registerReceiver(installStatusReceiver, filter,
                        Context.RECEIVER_NOT_EXPORTED);
            } else {
                appContext.registerReceiver(installStatusReceiver, filter);
            }
        }
    }

    /**
     * Drops a task with wifiCancel on Wi-Fi and one with nonWifiCancel off it; else saves the
     * file off the main thread.
     */
    public void enqueue(final DownloadTask task) {
        // Example: on Wi-Fi with wifiCancel true the task is dropped with no callback;
        // nonWifiCancel is consulted only off Wi-Fi.
        if (isWifi() ? task.wifiCancel : task.nonWifiCancel) {
            return;
        }
        final Context appContext = context;
        // Named after the URL's last path segment, e.g. .../app.apk becomes
        // files/lk_download/app.apk; a later download with the same name overwrites it.
        final File file = new File(new File(appContext.getFilesDir(), "lk_download"),
                Uri.parse(task.url).getLastPathSegment());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    file.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(file);
                    try {
                        RequestManager.fetch(task.url, out);
                    } finally {
                        // Closed before install so the whole file is on disk when its length is
                        // read for the session.
                        out.close();
                    }
                    if (task.autoOpen) {
                        install(appContext, task, file);
                    }
                } catch (IOException e) {
                    Log.w(TAG, "download failed: " + task.url, e);
                    file.delete();
                }
            }
        });
    }

    private boolean isWifi() {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network counts as not Wi-Fi, so nonWifiCancel then applies.
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static void install(Context context, DownloadTask task, File apk) throws IOException {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppLabel(task.title);
        int sessionId = installer.createSession(params);
        PackageInstaller.Session session = installer.openSession(sessionId);
        try {
            // Declaring the exact length lets the installer check that the session received the
            // whole APK.
            OutputStream out = session.openWrite(apk.getName(), 0, apk.length());
            // copy closes the FileInputStream itself.
            RequestManager.copy(new FileInputStream(apk), out);
            // Flushes the written APK to storage before the session is committed.
            session.fsync(out);
            out.close();
            Intent status = new Intent(ACTION_INSTALL_STATUS).setPackage(context.getPackageName());
            // From API 31 a PendingIntent must state its mutability; it is mutable so the
            // installer can add the status extras the receiver reads.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
            // Using the session id as request code keeps each session's PendingIntent distinct.
            session.commit(PendingIntent.getBroadcast(context, sessionId, status, flags)
                    .getIntentSender());
        } finally {
            // Closes only this handle; a committed session goes on in the installer.
            session.close();
        }
    }
}
