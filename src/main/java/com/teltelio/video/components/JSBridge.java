/*
 * Bridges a WebView page to native Android actions: the page calls the @JavascriptInterface
 * methods with a JSON string and a callback id, each method parses the JSON, does its work on the
 * hosting BaseWebViewActivity, and every method except getAppVersion answers through sendCallback,
 * which posts a window.OnNativeCallback call back into the same WebView. The work covers switching
 * domains through DomainManager, opening WebActivity or MainActivity, finishing the current
 * screen, orientation changes and MP4 downloads. Downloads go from downloadAsync to
 * downloadMp4ByOkHttp, which starts a foreground service or, on Android 13 and later without
 * notification permission, stores the request in the pending fields until
 * onPostNotificationsPermissionResult sends it to the service or to a direct download thread. Most
 * entry points also log Firebase Analytics events and Crashlytics breadcrumbs.
 */
package com.teltelio.video.components;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.teltelio.video.MainActivity;
import com.teltelio.video.WebActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class JSBridge {
    private static final String TAG = "JSBridge";
    /**
     * Hosting activity: used as the Context for intents, toasts and permission checks, and as the
     * owner of mWebView (callback target and User-Agent source) and of mOrientationHint.
     */
    private BaseWebViewActivity mContext;
    private FirebaseAnalytics firebaseAnalytics;
    private FirebaseCrashlytics crashlytics;

    public JSBridge(BaseWebViewActivity context) {
        this.mContext = context;
        // Init Firebase SDKs
        this.firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        this.crashlytics = FirebaseCrashlytics.getInstance();
    }

    // =====================================================
    // 域名管理
    // =====================================================

    /**
     * 切换域名（JS -> Native）
     * 1. 禁用 web 传入的当前域名
     * 2. 获取可用域名，返回给 web
     */
    @JavascriptInterface
    public void changeDomainAsync(String jsonData, String callbackId) {
        // Analytics & Crashlytics logging
        Bundle logBundle = new Bundle();
        // Each call is logged as a jsbridge_call event with the method name, plus a Crashlytics
        // breadcrumb, before the JSON is parsed, so calls with malformed input are still counted.
        logBundle.putString("method", "changeDomainAsync");
        firebaseAnalytics.logEvent("jsbridge_call", logBundle);
        crashlytics.log("JSBridge call: changeDomainAsync");

        try {
            // Malformed JSON throws JSONException here, which the catch below turns into a failure
            // callback whose message starts with "Exception: ".
            JSONObject obj = new JSONObject(jsonData);
            // 获取切换前的域名
            String oldDomain = obj.optString("domain", "");
            // An empty or missing "domain" skips disabling, so the call then only asks for an
            // available domain.
            if(!oldDomain.isEmpty()){
                DomainManager.disableBDomain(mContext,oldDomain);
            }
            Log.e(TAG, "changeDomainAsync: getAvailableBDomain");
            // A null return means no usable domain is left and is reported to the page as failure
            // with the message "no domain"; any non-null value is sent back as the message of a
            // success callback.
            String newDomain = DomainManager.getAvailableBDomain(mContext);
            if(newDomain==null){
                // 域名获取失败
                sendCallback(callbackId, false, "no domain");
            } else {
                // 域名获取成功
                sendCallback(callbackId, true, newDomain);
            }
        } catch (Exception e) {
            // Log to Crashlytics
            crashlytics.recordException(e);
            // Log to Analytics
            Bundle errorBundle = new Bundle();
            errorBundle.putString("method", "changeDomainAsync");
            errorBundle.putString("error_message", e.getMessage());
            firebaseAnalytics.logEvent("jsbridge_error", errorBundle);

            sendCallback(callbackId, false, "Exception: " + e.getMessage());
        }
    }


    // =====================================================
    // APP 内打开 Web 页面（JS -> Native）
    // 输入需要加载的Web页面地址
    // =====================================================

    /**
     * 接口 web app内打开新页面（JS -> Native）
    */
    @JavascriptInterface
    public void webAsync(String jsonData, String callbackId) {
        // Analytics & Crashlytics logging
        Bundle logBundle = new Bundle();
        logBundle.putString("method", "webAsync");
        firebaseAnalytics.logEvent("jsbridge_call", logBundle);
        crashlytics.log("JSBridge call: webAsync");
        try {
            JSONObject obj = new JSONObject(jsonData);
            String url = obj.optString("url", "");
            // The page address travels under the "url" extra; WebActivity must read the same key.
            Intent intent = new Intent(mContext, WebActivity.class);
            intent.putExtra("url", url);
            mContext.startActivity(intent);
            // Success here only means the launch was requested; the new screen has not necessarily
            // appeared yet.
            sendCallback(callbackId, true, "Result from doSomethingAsync");
        } catch (Exception e) {
            // Log to Crashlytics
            crashlytics.recordException(e);
            // Log to Analytics
            Bundle errorBundle = new Bundle();
            errorBundle.putString("method", "webAsync");
            errorBundle.putString("error_message", e.getMessage());
            firebaseAnalytics.logEvent("jsbridge_error", errorBundle);

            Log.e(TAG, "webAsync: " + e.getMessage());
            sendCallback(callbackId, false, "Exception: " + e.getMessage());
        }
    }

    // =====================================================
    // APP 内打开 新标签页（JS -> Native）
    @JavascriptInterface
    public void pushAsync(String jsonData, String callbackId) {
        // Analytics & Crashlytics logging
        Bundle logBundle = new Bundle();
        logBundle.putString("method", "pushAsync");
        firebaseAnalytics.logEvent("jsbridge_call", logBundle);
        crashlytics.log("JSBridge call: pushAsync");
        try {
            JSONObject obj = new JSONObject(jsonData);
            String url = obj.optString("url", "");
            Intent intent = new Intent(mContext, MainActivity.class);
            // MainActivity receives the address under the "uri" key, unlike the "url" key used for
            // WebActivity, so both sides must agree when either is changed.
            intent.putExtra("uri", url);
            mContext.startActivity(intent);
            sendCallback(callbackId, true, "Result from doSomethingAsync");
        } catch (Exception e) {
            // Log to Crashlytics
            crashlytics.recordException(e);
            Bundle errorBundle = new Bundle();
            errorBundle.putString("method", "pushAsync");
            errorBundle.putString("error_message", e.getMessage());
            firebaseAnalytics.logEvent("jsbridge_error", errorBundle);
            sendCallback(callbackId, false, "Exception: " + e.getMessage());
        }
    }


    // =====================================================
    // APP 内 页面替换（JS -> Native）
    // =====================================================
    @JavascriptInterface
    public void replaceAsync(String jsonData, String callbackId) {
        // Analytics & Crashlytics logging
        Bundle logBundle = new Bundle();
        logBundle.putString("method", "replaceAsync");
        firebaseAnalytics.logEvent("jsbridge_call", logBundle);
        crashlytics.log("JSBridge call: replaceAsync");
        try {
            JSONObject obj = new JSONObject(jsonData);
            String url = obj.optString("url", "");
            Intent intent = new Intent(mContext, MainActivity.class);
            intent.putExtra("uri", url);
            mContext.startActivity(intent);
            // Starting the new MainActivity before finishing this one replaces the current screen
            // instead of stacking a new one on top of it.
            mContext.finish();
            sendCallback(callbackId, true, "Result from doSomethingAsync");
        } catch (Exception e) {
            // Log to Crashlytics
            crashlytics.recordException(e);
            Bundle errorBundle = new Bundle();
            errorBundle.putString("method", "replaceAsync");
            errorBundle.putString("error_message", e.getMessage());
            firebaseAnalytics.logEvent("jsbridge_error", errorBundle);
            sendCallback(callbackId, false, "Exception: " + e.getMessage());
        }
    }


    // =====================================================
    // APP 内 返回上一个页面（JS -> Native）
    // =====================================================
    @JavascriptInterface
    public void backAsync( String jsonData, String callbackId) {
        // Analytics & Crashlytics logging
        Bundle logBundle = new Bundle();
        logBundle.putString("method", "backAsync");
        firebaseAnalytics.logEvent("jsbridge_call", logBundle);
        crashlytics.log("JSBridge call: backAsync");
        try {
            // Closing the hosting activity returns to whatever screen is below it in the task; the
            // JSON argument is ignored.
            mContext.finish();
            sendCallback(callbackId, true, "Result from doSomethingAsync");
        } catch (Exception e) {
            // Log to Crashlytics
            crashlytics.recordException(e);
            Bundle errorBundle = new Bundle();
            errorBundle.putString("method", "backAsync");
            errorBundle.putString("error_message", e.getMessage());
            firebaseAnalytics.logEvent("jsbridge_error", errorBundle);
            sendCallback(callbackId, false, "Exception: " + e.getMessage());
        }
    }


    /**
     * Web 触发下载 mp4（JS -> Native）
     * 入参 JSON：{"url": 视频地址, "name": 视频标题}
     * <p>
     * Native 后续：使用 OkHttp 下载到 Movies
     */
    @JavascriptInterface
    public void downloadAsync(String jsonData, String callbackId) {
        // Analytics & Crashlytics logging
        Bundle logBundle = new Bundle();
        logBundle.putString("method", "downloadAsync");
        firebaseAnalytics.logEvent("jsbridge_call", logBundle);
        crashlytics.log("JSBridge call: downloadAsync");

        try {
            // 解析入参数 JSON
            JSONObject obj = new JSONObject(jsonData);
            String url = obj.optString("url", "");// 视频地址（必填）
            String name = obj.optString("name", "");// 视频名称（可不填，自动补 ts）
            // 在主线程触发下载
            this.mContext.runOnUiThread(()->{
                try{
                    downloadMp4ByOkHttp(url, name);
                    // Sent as soon as downloadMp4ByOkHttp returns, so success also covers the
                    // cases where the download was only handed to a service, a background thread,
                    // or left waiting for the notification-permission answer.
                    sendCallback(callbackId, true, "download started");
                }catch (Exception e) {
                    // 记录普通异常
                    crashlytics.recordException(e);
                    // Analytics: 记录异常事件
                    Bundle errorBundle = new Bundle();
                    errorBundle.putString("method", "downloadAsync");
                    errorBundle.putString("error_message", e.getMessage());
                    firebaseAnalytics.logEvent("jsbridge_error", errorBundle);

                    // Reached when downloadMp4ByOkHttp throws, for example
                    // IllegalArgumentException for an empty url.
                    sendCallback(callbackId, false, "Exception: " + e.getMessage());
                }
            });
        } catch (Exception e) {
            // 记录普通异常
            crashlytics.recordException(e);
            // Analytics: 记录异常事件
            Bundle errorBundle = new Bundle();
            errorBundle.putString("method", "downloadAsync");
            errorBundle.putString("error_message", e.getMessage());
            firebaseAnalytics.logEvent("jsbridge_error", errorBundle);

            // The outer catch only sees failures before the UI-thread task is queued, mainly JSON
            // parsing errors.
            sendCallback(callbackId, false, "Exception: " + e.getMessage());
        }
    }

    /**
     * 原生 -> JS 回调统一出口：
     * OnNativeCallback(callbackId, success, message)
     * <p>
     * 注意：WebView 内执行 JS 必须在主线程
     */
    private void sendCallback(String callbackId, boolean success, String message) {
        // 参数以 JS 字符串字面量传入，避免特殊字符破坏脚本
        String js = String.format("window.OnNativeCallback(%s, %s, %s);",
                JSONObject.quote(String.valueOf(callbackId)),
                success ? "true" : "false",
                JSONObject.quote(message));

        // Log Analytics event for callback
        Bundle logBundle = new Bundle();
        // Each callback is also recorded with its id and outcome; a null callbackId reaches the
        // script as the quoted string "null", because String.valueOf turns it into that text.
        logBundle.putString("callback_id", callbackId);
        logBundle.putBoolean("success", success);
        firebaseAnalytics.logEvent("jsbridge_callback", logBundle);
        crashlytics.log("JSBridge callback sent: id=" + callbackId + " success=" + success);

        // For id cb1, success true and message ok the script is window.OnNativeCallback("cb1",
        // true, "ok"); quoting keeps quotes or newlines in the message from breaking it. Posting
        // to the WebView runs evaluateJavascript on the main thread, which the WebView requires,
        // and the script's return value is ignored.
        this.mContext.mWebView.post(() -> this.mContext.mWebView.evaluateJavascript(js, null));
    }


    @JavascriptInterface
    public String getAppVersion() {
        // Unlike the other entry points, this one returns its value synchronously to the
        // JavaScript caller instead of using a callback.
        firebaseAnalytics.logEvent("get_app_version", null);
        crashlytics.log("JSBridge: getAppVersion called");
        return "1.0.0";
    }

    @JavascriptInterface
    public void setOrientation(String jsonData, String callbackId) {
        try {
            JSONObject obj = new JSONObject(jsonData);
            String orientation = obj.optString("orientation", "portrait");
            // Orientation must be set on the UI thread, so the change is queued there while the
            // callback below is sent without waiting for it.
            this.mContext.runOnUiThread(() -> {
                // Only "landscape" and "portrait" change anything; any other value leaves the
                // orientation as it is, yet the call still reports success. A missing key defaults
                // to portrait.
                if ("landscape".equals(orientation)) {
                    mContext.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else if ("portrait".equals(orientation)) {
                    mContext.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
            });
            sendCallback(callbackId, true, "Result from doSomethingAsync");
        } catch (Exception e) {
            crashlytics.recordException(e);
            Bundle errorBundle = new Bundle();
            errorBundle.putString("method", "setOrientation");
            errorBundle.putString("error_message", e.getMessage());
            firebaseAnalytics.logEvent("jsbridge_error", errorBundle);
            sendCallback(callbackId, false, "Exception: " + e.getMessage());
        }
    }

    @JavascriptInterface
    public void setOrientationHint(String jsonData, String callbackId) {
        try {
            JSONObject obj = new JSONObject(jsonData);
            // Only stores the hint on the activity for its own later use; nothing is rotated here.
            // A missing key stores "portrait".
            this.mContext.mOrientationHint = obj.optString("orientation", "portrait");
            sendCallback(callbackId, true, "Result from doSomethingAsync");
        } catch (Exception e) {
            crashlytics.recordException(e);
            Bundle errorBundle = new Bundle();
            errorBundle.putString("method", "setOrientationHint");
            errorBundle.putString("error_message", e.getMessage());
            firebaseAnalytics.logEvent("jsbridge_error", errorBundle);
            sendCallback(callbackId, false, "Exception: " + e.getMessage());
        }
    }

    /**
     * Main-thread handler used by the direct-download thread and its progress listener to show
     * toasts, since those run off the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());


    // OkHttp 下载 mp4（保存到 Movies）
    // 调用：downloadMp4ByOkHttp(String url, String prefix)
    public void downloadMp4ByOkHttp(String url, String prefix) {
        // 0) 基本校验
        if (url == null || url.trim().isEmpty()) {
            // A null or blank url is rejected before any side effect, so no pending state is
            // stored and no permission dialog appears.
            Log.e(TAG, "downloadMp4ByOkHttp: empty url");
            throw new IllegalArgumentException("empty url");
        }

        // 1) 取 UA（尽量从当前 WebView 取）
        String ua = null;
        // The WebView's User-Agent is reused so the download request looks like the page's own
        // requests; if it cannot be read, ua stays null and no User-Agent is passed on.
        try {
            if (this.mContext != null && this.mContext.mWebView != null) {
                ua = this.mContext.mWebView.getSettings().getUserAgentString();
            }
        } catch (Exception ignored) {}

        // 2) 保存到公共 Movies：有通知权限时走前台服务，否则直接下载
        Log.e(TAG, "downloadMp4ByOkHttp url=" + url + " title=" + prefix);

        // API level 33 is where POST_NOTIFICATIONS became a runtime permission; below it the
        // foreground service is started without asking.
        if (Build.VERSION.SDK_INT >= 33) {
            boolean granted = false;
            try {
                // Any failure during the check leaves granted false, which leads to asking for the
                // permission instead of starting the service.
                granted = ContextCompat.checkSelfPermission(mContext, Manifest.permission.POST_NOTIFICATIONS)
                        == PackageManager.PERMISSION_GRANTED;
            } catch (Throwable ignored) {}

            if (granted) {
                // 允许前台服务通知，通过通知可后台保活
                startDownloadForegroundService(url, prefix, ua);
                return;
            }

            // 保存待下载参数，拉起授权对话框，结果回传后再分流
            pendingDlUrl = url;
            // Together with pendingDlUrl above, these fields hold exactly one pending download; a
            // second request before the permission answer overwrites the first, whose parameters
            // are then lost.
            pendingDlTitle = prefix;
            pendingDlUa = ua;
            Toast.makeText(this.mContext, "允许通知可后台稳定下载；拒绝则仅在前台下载", Toast.LENGTH_LONG).show();
            if (this.mContext instanceof Activity) {
                try {
                    // The request returns at once; the user's answer arrives later and has to be
                    // forwarded to onPostNotificationsPermissionResult, which reads the pending
                    // fields. REQ_POST_NOTIFICATIONS identifies this request in that result.
                    ActivityCompat.requestPermissions(
                            (Activity) this.mContext,
                            new String[]{Manifest.permission.POST_NOTIFICATIONS},
                            REQ_POST_NOTIFICATIONS);
                    return;
                } catch (Throwable t) {
                    // If the dialog cannot be shown, the download still proceeds on a plain
                    // thread, so the request is not lost.
                    Log.e(TAG, "request POST_NOTIFICATIONS failed, fallback to direct", t);
                    // 兜底：走应用内直接下载
                    startDirectOkHttpDownload(url, prefix, ua);
                    return;
                }
            } else {
                // 非 Activity 上下文无法弹权限，走兜底
                startDirectOkHttpDownload(url, prefix, ua);
                return;
            }
        } else {
            // Android 12 及以下无需通知权限，直接尝试前台服务
            startDownloadForegroundService(url, prefix, ua);
        }

    }

    // 处理通知权限回调（由 Activity 转发）
    public void onPostNotificationsPermissionResult(boolean granted) {
        // With nothing pending (no prior request, or already handled) the result is ignored.
        if (pendingDlUrl == null || pendingDlUrl.trim().isEmpty()) return;
        final String url = pendingDlUrl;
        final String prefix = pendingDlTitle;
        final String ua = pendingDlUa;
        // The pending fields are cleared before dispatch, so a repeated permission result cannot
        // start the same download twice.
        pendingDlUrl = null;
        pendingDlTitle = null;
        pendingDlUa = null;

        if (granted) {
            // 用户允许：使用前台服务通知，实现后台稳定下载
            Log.e(TAG, "POST_NOTIFICATIONS granted -> use DownloadForegroundService");
            startDownloadForegroundService(url, prefix, ua);
        } else {
            // 拒绝：退回应用内直接下载
            Log.e(TAG, "POST_NOTIFICATIONS denied -> fallback to direct download");
            startDirectOkHttpDownload(url, prefix, ua);
        }
    }

    /**
     * Hands the whole job to DownloadForegroundService through intent extras: url, name prefix,
     * User-Agent (possibly null) and a flag asking it to save to public storage.
     */
    private void startDownloadForegroundService(String url, String prefix, String ua) {
        Intent i = new Intent(this.mContext, DownloadForegroundService.class);
        i.putExtra(DownloadForegroundService.EXTRA_URL, url);
        i.putExtra(DownloadForegroundService.EXTRA_NAME_PREFIX, prefix);
        i.putExtra(DownloadForegroundService.EXTRA_UA, ua);
        i.putExtra(DownloadForegroundService.EXTRA_SAVE_PUBLIC, true);
        // Starting it as a foreground service keeps the download running in the background, with a
        // notification shown while it works.
        this.mContext.startForegroundService(i);
    }

    /**
     * Fallback path that downloads on a new thread named dl-direct inside the app process, without
     * the service.
     */
    private void startDirectOkHttpDownload(String url, String prefix, String ua) {
        // 在独立线程中直接下载，不经过前台服务
        new Thread(() -> {
            OkHttpDownloader downloader = new OkHttpDownloader();
            Map<String, String> h = new HashMap<>();
            // The User-Agent header is added only when one was obtained; otherwise the
            // downloader's default applies.
            if (ua != null && !ua.isEmpty()) h.put("User-Agent", ua);

            // 规范化文件名
            String fileName;
            try {
                // If FileNameUtil.buildMp4Name throws, a name is built locally: blank prefix gives
                // video_<millis>.mp4, otherwise the cleaned prefix followed by _<millis>.mp4.
                fileName = FileNameUtil.buildMp4Name(prefix);
            } catch (Throwable ignored) {
                long now = System.currentTimeMillis();
                if (prefix == null || prefix.trim().isEmpty()) fileName = "video_" + now + ".mp4";
                else {
                    // Each run of characters other than ASCII letters, digits, CJK ideographs,
                    // dot, underscore or hyphen becomes one underscore: "my video!!" becomes
                    // "my_video_", so the file is my_video__<millis>.mp4.
                    String clean = prefix.replaceAll("[^a-zA-Z0-9\\u4e00-\\u9fa5._-]+", "_");
                    fileName = clean + "_" + now + ".mp4";
                }
            }

            Uri outUri = null;
            OutputStream outStream = null;
            try {
                // The target gives either a content Uri with an open stream or, when no stream is
                // returned, a plain file to write to.
                MediaStoreTarget.Target target = MediaStoreTarget.openMoviesMp4(this.mContext, fileName);
                outUri = target.uri;
                outStream = target.stream;
                File legacyFile = null;
                if (outStream == null && target.legacyFile != null) {
                    legacyFile = target.legacyFile;
                    // The file is opened in append mode and also passed to the downloader, so
                    // bytes already on disk are kept rather than truncated.
                    outStream = new FileOutputStream(legacyFile, true);
                }
                // With neither a stream nor a file there is nowhere to write, so the start fails
                // and the catch below cleans up.
                if (outStream == null) throw new IllegalStateException("open output stream failed");

                final String finalFileName = fileName;
                // The start toast is shown before downloadToStream is called; failures to show it
                // are swallowed so they cannot stop the download.
                mainHandler.post(() -> {
                    try { Toast.makeText(this.mContext, "开始下载：" + finalFileName, Toast.LENGTH_SHORT).show(); } catch (Throwable ignored) {}
                });

                // 下载由 OkHttp 异步执行，提示通过主线程 Handler 显示
                final Uri finalOutUri = outUri;
                // From here the downloader owns outStream and reports through the listener; every
                // terminal callback finalizes the media entry and posts a toast.
                downloader.downloadToStream(url, h, outStream, legacyFile, new OkHttpDownloader.ProgressListener() {
                    // Time of the last progress log, per listener; starting at zero makes the
                    // first progress event always log.
                    long lastLogAt = 0L;
                    @Override public void onStart(long already, long total, boolean resumed) {
                        Log.e(TAG, "DIRECT_DOWNLOAD onStart already=" + already + " total=" + total + " resumed=" + resumed);
                    }
                    @Override public void onProgress(long progress, long total) {
                        long now = SystemClock.elapsedRealtime();
                        // Logs at most once per second of elapsed time: events at 5000, 5400 and
                        // 6100 ms log at 5000 and 6100 only.
                        if (now - lastLogAt >= 1000) {
                            lastLogAt = now;
                            Log.e(TAG, "DIRECT_DOWNLOAD onProgress soFar=" + progress + " total=" + total);
                        }
                    }
                    @Override public void onSuccess() {
                        Log.e(TAG, "DIRECT_DOWNLOAD success file=" + finalFileName + " uri=" + finalOutUri);
                        // Finalizing the pending media entry on success, error and cancel alike
                        // means a partly written file does not stay in the pending state.
                        try { if (finalOutUri != null) MediaStoreTarget.finalizePending(JSBridge.this.mContext, finalOutUri); } catch (Throwable ignored) {}
                        mainHandler.post(() -> {
                            try { Toast.makeText(JSBridge.this.mContext, "下载完成：" + finalFileName, Toast.LENGTH_LONG).show(); } catch (Throwable ignored) {}
                        });
                    }
                    @Override public void onError(Throwable t) {
                        Log.e(TAG, "DIRECT_DOWNLOAD error", t);
                        try { if (finalOutUri != null) MediaStoreTarget.finalizePending(JSBridge.this.mContext, finalOutUri); } catch (Throwable ignored) {}
                        mainHandler.post(() -> {
                            try { Toast.makeText(JSBridge.this.mContext, "下载失败：" + (t != null ? t.getMessage() : "unknown"), Toast.LENGTH_LONG).show(); } catch (Throwable ignored) {}
                        });
                    }
                    @Override public void onCancelled() {
                        Log.e(TAG, "DIRECT_DOWNLOAD cancelled");
                        try { if (finalOutUri != null) MediaStoreTarget.finalizePending(JSBridge.this.mContext, finalOutUri); } catch (Throwable ignored) {}
                        mainHandler.post(() -> {
                            try { Toast.makeText(JSBridge.this.mContext, "下载已取消", Toast.LENGTH_SHORT).show(); } catch (Throwable ignored) {}
                        });
                    }
                });
            } catch (Throwable t) {
                // Only failures while starting land here, for example opening the target or
                // throwing from downloadToStream itself.
                Log.e(TAG, "DIRECT_DOWNLOAD start exception", t);
                // 仅在启动失败时关闭；下载开始后由 OkHttpDownloader 在结束时关闭
                try {
                    // Closing here is limited to start failures; once downloading has begun the
                    // downloader closes the stream when it ends.
                    if (outStream != null) outStream.close();
                } catch (Throwable ignored) {}
                if (outUri != null) {
                    // Finalizes a media entry that was already created, so a failed start does not
                    // leave it pending.
                    try { MediaStoreTarget.finalizePending(this.mContext, outUri); } catch (Throwable ignored) {}
                }
                mainHandler.post(() -> {
                    try { Toast.makeText(this.mContext, "下载启动失败：" + t.getMessage(), Toast.LENGTH_LONG).show(); } catch (Throwable ignored) {}
                });
            }
        }, "dl-direct").start();
    }

    /**
     * Set by downloadMp4ByOkHttp while waiting for the notification-permission answer and cleared
     * by onPostNotificationsPermissionResult; null means nothing is pending.
     */
    private String pendingDlUrl;
    private String pendingDlTitle;
    private String pendingDlUa;
    /**
     * Request code passed to requestPermissions for POST_NOTIFICATIONS, so the activity can
     * recognize this request's answer.
     */
    private static final int REQ_POST_NOTIFICATIONS = 10086;
}
