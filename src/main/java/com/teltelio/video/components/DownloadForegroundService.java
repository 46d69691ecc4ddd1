/*
 * Runs one HTTP download at a time as a foreground service. Each start command first promotes the
 * service with a placeholder progress notification, then reads the URL, file-name prefix and
 * header extras from the intent and hands the work to a background thread, which opens an output
 * target and calls the downloader. The downloader's listener callbacks refresh the same
 * notification id with percent progress. On success, error or cancel they clear the downloading
 * flag and stop the service on the main looper. The volatile isDownloading flag is shared between
 * the main thread and the worker thread and keeps a second start from launching a parallel
 * download, and onDestroy cancels the running call.
 */
package com.teltelio.video.components;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

public class DownloadForegroundService extends Service {

    private static final String TAG = "DLService";

    /**
     * Keys for the extras callers put on the start intent: the url is required, the prefix feeds
     * the file name, the three header extras become request headers only when non-empty, and
     * save_public defaults to true when absent.
     */
    public static final String EXTRA_URL    = "url";
    public static final String EXTRA_NAME_PREFIX = "prefix";
    public static final String EXTRA_UA     = "ua";
    public static final String EXTRA_COOKIE = "cookie";
    public static final String EXTRA_REFERER= "referer";
    public static final String EXTRA_SAVE_PUBLIC = "save_public";

    // 回退通知渠道（避免影响原通知渠道）
    private static final String FALLBACK_CHANNEL_ID = "download_channel_fgs";

    private OkHttpDownloader downloader;
    /**
     * Handle returned by the downloader; it is written on the worker thread and read in onDestroy
     * to cancel the transfer, and it stays null until the downloader returns.
     */
    private volatile Call runningCall;

    // 实际用于通知的渠道 id（默认原渠道）
    private volatile String activeChannelId = DownloadNotif.CHANNEL_ID;

    // 防御：避免重复启动
    private volatile boolean isDownloading = false;

    /**
     * Elapsed-realtime stamp taken in onCreate, used only to log how long after creation each
     * start command arrives.
     */
    private long createdAtMs;

    // The latest start: a download's stop uses it, so starts ignored while it ran stop with it too.
    private volatile int lastStartId;

    /**
     * Every notification this service posts while running comes from here, on whatever channel
     * activeChannelId holds at the time, so a switch to the fallback channel applies to all later
     * updates.
     */
    private Notification buildSafeForegroundNotification(String title, int progress, boolean indeterminate) {
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, activeChannelId)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(title)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setPriority(NotificationCompat.PRIORITY_LOW);

        // A negative progress means unknown size and forces an indeterminate bar with max 0
        // whatever flag is passed; otherwise max is 100, so progress 42 draws 42 of 100.
        if (progress >= 0) b.setProgress(100, progress, indeterminate);
        else b.setProgress(0, 0, true); // indeterminate

        return b.build();
    }

    private void startForegroundCompat(Notification n) {
        // From API 29 the DATA_SYNC foreground type is passed; earlier levels use the two-argument
        // overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(DownloadNotif.NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(DownloadNotif.NOTIF_ID, n);
        }
    }

    private void stopForegroundCompatRemove() {
        try {
            // Drops the notification together with foreground state; any throwable is swallowed so
            // shutdown goes on.
            stopForeground(STOP_FOREGROUND_REMOVE);
        } catch (Throwable ignored) {}
    }

    private void stopAndSelfOnMain(int startId, String reason) {
        // Posting to the main looper lets worker-thread callbacks call this. stopSelfResult only
        // stops the service when startId is the most recent start, so a newer start keeps it
        // alive; if that call throws, stopSelf stops it unconditionally.
        new Handler(Looper.getMainLooper()).post(() -> {
            Log.e(TAG, "stopAndSelf reason=" + reason + " startId=" + startId);
            stopForegroundCompatRemove();
            try {
                stopSelfResult(startId);
            } catch (Throwable t) {
                Log.e(TAG, "stopSelfResult failed", t);
                stopSelf();
            }
        });
    }

    // 创建渠道（仅 fallback 用到）
    private void ensureChannelId(String channelId) {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm == null) return;
            // Returns early when the channel already exists, so only a missing channel is created,
            // at low importance.
            if (nm.getNotificationChannel(channelId) != null) return;

            NotificationChannel ch = new NotificationChannel(
                    channelId,
                    "Downloads",
                    NotificationManager.IMPORTANCE_LOW
            );
            ch.setDescription("Foreground downloads");
            nm.createNotificationChannel(ch);
        } catch (Throwable ignored) {}
    }

    // 在主线程弹出提示
    private void toastOnMain(String msg) {
        try {
            // Toasts are shown through the main handler, so worker code can call this too.
            new Handler(Looper.getMainLooper()).post(() -> {
                try { Toast.makeText(this, msg, Toast.LENGTH_LONG).show(); } catch (Throwable ignored) {}
            });
        } catch (Throwable ignored) {}
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createdAtMs = SystemClock.elapsedRealtime();
        downloader = new OkHttpDownloader();
        // The primary channel is registered on every creation; the fallback channel is also
        // prepared so a later switch finds it in place.
        DownloadNotif.ensureChannel(this);

        // 准备 fallback 渠道（不影响原渠道）
        ensureChannelId(FALLBACK_CHANNEL_ID);

        Log.e(TAG, "onCreate pid=" + Process.myPid());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        long sinceCreate = SystemClock.elapsedRealtime() - createdAtMs;
        // Recorded before any early return, so even an ignored start becomes the id that the
        // eventual stop uses.
        lastStartId = startId;

        boolean hasIntent = (intent != null);
        boolean hasExtras = (intent != null && intent.getExtras() != null);

        Log.e(TAG, "onStartCommand startId=" + startId
                + " flags=" + flags
                + " pid=" + Process.myPid()
                + " hasIntent=" + hasIntent
                + " hasExtras=" + hasExtras
                + " isDownloading=" + isDownloading
                + " sinceCreateMs=" + sinceCreate);

        // 必须先 startForeground（任何路径都要先满足）
        try {
            // The placeholder is posted before any check, even for null or duplicate intents, so
            // the service is in the foreground on every path; if that fails the service stops
            // itself and returns at once.
            Notification placeholder = buildSafeForegroundNotification("准备下载...", -1, true);
            startForegroundCompat(placeholder);
            Log.e(TAG, "startForeground(placeholder) ok");
        } catch (Throwable t) {
            Log.e(TAG, "startForeground failed", t);
            stopSelf();
            return START_NOT_STICKY;
        }

        // 关键诊断：探测通知权限/渠道是否被禁
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) {
                // Disabled notifications only produce a log line and a toast; the download still
                // goes ahead.
                if (!nm.areNotificationsEnabled()) {
                    Log.e(TAG, "FGS notifications globally disabled (POST_NOTIFICATIONS denied or app notifications off). Download may be stopped by system.");
                    toastOnMain("请开启应用通知权限，否则下载可能会被系统停止");
                }

                // A missing channel, or one set to IMPORTANCE_NONE, switches activeChannelId to
                // the fallback, so the title update and all progress updates use the fallback
                // channel.
                NotificationChannel ch = nm.getNotificationChannel(DownloadNotif.CHANNEL_ID);
                if (ch == null) {
                    Log.e(TAG, "FGS channel missing: " + DownloadNotif.CHANNEL_ID + " -> switch to fallback channel");
                    activeChannelId = FALLBACK_CHANNEL_ID;
                    ensureChannelId(activeChannelId);
                } else if (ch.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                    Log.e(TAG, "FGS channel blocked (IMPORTANCE_NONE): " + DownloadNotif.CHANNEL_ID + " -> switch to fallback channel");
                    activeChannelId = FALLBACK_CHANNEL_ID;
                    ensureChannelId(activeChannelId);
                    toastOnMain("下载通知渠道被关闭，已切换到备用通知渠道");
                }
            }
        } catch (Throwable ignored) {}

        // With no intent, a running download is left alone; otherwise nothing is left to do and
        // the service stops.
        if (intent == null) {
            if (isDownloading) {
                // 下载还在跑：忽略本次回调
                Log.e(TAG, "intent is null but download is running -> ignore");
                return START_NOT_STICKY;
            }
            // 没下载：直接结束（释放掉前台通知）
            Log.e(TAG, "intent is null -> stop");
            stopAndSelfOnMain(startId, "intent_null");
            return START_NOT_STICKY;
        }

        String url    = intent.getStringExtra(EXTRA_URL);
        String prefix = intent.getStringExtra(EXTRA_NAME_PREFIX);
        boolean savePublic = intent.getBooleanExtra(EXTRA_SAVE_PUBLIC, true);

        if (url == null || url.trim().isEmpty()) {
            if (isDownloading) {
                Log.e(TAG, "missing url but download is running -> ignore duplicated/stripped start");
                return START_NOT_STICKY;
            }
            Log.e(TAG, "missing url (extras maybe stripped) -> stop");
            stopAndSelfOnMain(startId, "missing_url");
            return START_NOT_STICKY;
        }

        // 防止重复下载
        if (isDownloading) {
            Log.e(TAG, "download already running -> ignore duplicated start");
            return START_NOT_STICKY;
        }
        // Set on the main thread before the worker exists, so any start arriving meanwhile is
        // rejected. It is cleared by each listener outcome, by the catch block and by onDestroy.
        isDownloading = true;

        // 文件名
        String fileName = FileNameUtil.buildMp4Name(prefix);

        // 更新为真实标题
        try {
            // A second startForeground call with the real title replaces the placeholder under the
            // same id; a failure here is only logged and the download continues.
            Notification real = buildSafeForegroundNotification("下载中: " + fileName, 0, true);
            startForegroundCompat(real);
            Log.e(TAG, "startForeground(update) ok title=" + fileName);
        } catch (Throwable t) {
            Log.e(TAG, "startForeground(update) failed", t);
        }

        Map<String, String> headers = new HashMap<>();
        String ua = intent.getStringExtra(EXTRA_UA);
        String cookie = intent.getStringExtra(EXTRA_COOKIE);
        String referer = intent.getStringExtra(EXTRA_REFERER);
        // Null or empty values are left out rather than sent as blank headers.
        if (ua != null && !ua.isEmpty()) headers.put("User-Agent", ua);
        if (cookie != null && !cookie.isEmpty()) headers.put("Cookie", cookie);
        if (referer != null && !referer.isEmpty()) headers.put("Referer", referer);

        // The outer post defers creating the thread until the main looper runs it after
        // onStartCommand returns; the dl-okhttp thread then opens the file and runs the download
        // off the main thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            new Thread(() -> {
                try {
                    OutputStream os;
                    Uri mediaUri = null;
                    File appFile = null;

                    if (savePublic) {
                        MediaStoreTarget.Target t = MediaStoreTarget.openMoviesMp4(this, fileName);
                        mediaUri = t.uri;
                        os = t.stream;

                        // When the MediaStore target gives no stream but a legacy file, the
                        // download writes to that file instead, opened in append mode so bytes
                        // already in it are kept.
                        if (os == null && t.legacyFile != null) {
                            appFile = t.legacyFile;
                            os = new FileOutputStream(appFile, true);
                        }
                    } else {
                        appFile = AppPrivateTarget.movies(this, fileName);
                        os = new FileOutputStream(appFile, true);
                    }

                    // An effectively final copy, so the anonymous listener can capture it.
                    Uri finalMediaUri = mediaUri;
                    runningCall = downloader.downloadToStream(
                            url,
                            headers,
                            os,
                            appFile,
                            new OkHttpDownloader.ProgressListener() {
                                @Override
                                public void onStart(long already, long total, boolean resume) {
                                    Log.e(TAG, "start already=" + already + " resumed=" + resume);
                                }

                                @Override
                                public void onProgress(long downloaded, long total) {
                                    int percent;
                                    boolean indeterminate;
                                    if (total > 0) {
                                        // For example, 5,000,000 of 20,000,000 bytes gives 25; the
                                        // result is clamped to 100 if downloaded exceeds total,
                                        // and a total of 0 or less means unknown size, drawn as an
                                        // indeterminate bar.
                                        percent = (int) Math.min(100, downloaded * 100 / total);
                                        indeterminate = false;
                                    } else {
                                        percent = -1;
                                        indeterminate = true;
                                    }

                                    NotificationManager nm = getSystemService(NotificationManager.class);
                                    if (nm != null) {
                                        Notification n = buildSafeForegroundNotification("下载中: " + fileName, percent, indeterminate);
                                        // Progress is posted through NotificationManager under the
                                        // foreground id, which replaces the current notification
                                        // without another startForeground call.
                                        nm.notify(DownloadNotif.NOTIF_ID, n);
                                    }
                                }

                                @Override
                                public void onSuccess() {
                                    isDownloading = false;

                                    // Only the MediaStore path has a URI to finalize; file targets
                                    // skip this step.
                                    if (finalMediaUri != null) MediaStoreTarget.finalizePending(DownloadForegroundService.this, finalMediaUri);
                                    stopAndSelfOnMain(lastStartId, "success");

                                    // Stopping the foreground removes the notification of NOTIF_ID, so the done
                                    // notification is posted after it, on the main looper, and stays.
                                    new Handler(Looper.getMainLooper()).post(() -> {
                                        NotificationManager nm = getSystemService(NotificationManager.class);
                                        if (nm != null) nm.notify(DownloadNotif.NOTIF_ID, DownloadNotif.buildDone(DownloadForegroundService.this, fileName));
                                    });
                                }

                                @Override
                                public void onError(Throwable t) {
                                    // Error and cancel post no completion notice, so stopping the
                                    // foreground leaves no download notification.
                                    isDownloading = false;
                                    Log.e(TAG, "download error", t);
                                    stopAndSelfOnMain(lastStartId, "error");
                                }

                                @Override
                                public void onCancelled() {
                                    isDownloading = false;
                                    Log.e(TAG, "download cancelled");
                                    stopAndSelfOnMain(lastStartId, "cancelled");
                                }
                            }
                    );
                } catch (Exception e) {
                    // Catches failures that happen before any callback fires, such as opening the
                    // target or starting the request, so the flag is cleared and the service still
                    // stops.
                    isDownloading = false;
                    Log.e(TAG, "start download exception", e);
                    stopAndSelfOnMain(lastStartId, "start_exception");
                }
            }, "dl-okhttp").start();
        });

        // START_NOT_STICKY on every path, so the system does not restart the service after killing
        // it unless start intents are still pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isDownloading = false;
        // Cancels an in-flight transfer when the service goes away; any exception from cancel is
        // ignored.
        try { if (runningCall != null) runningCall.cancel(); } catch (Exception ignored) {}
        stopForegroundCompatRemove();
        Log.e(TAG, "onDestroy pid=" + Process.myPid());
    }

    /**
     * Binding is not supported; returning null rejects bind requests.
     */
    @Override
    public IBinder onBind(Intent intent) { return null; }
}
