/*
 * Hosts a WebView page and connects it to native code. onCreate reads the page path from the "uri"
 * extra, registers a local receiver for HtmlDownloadManager.ACTION_HTML_UPDATED, and starts a
 * background thread named "html-update" that tries to fetch the latest front-end. When the update
 * broadcast arrives, the page reloads from the current web path plus that uri. initWebView sets
 * mWebView and the bridge, and until a subclass calls it, both the update receiver and forwarded
 * notification-permission results do nothing. The receiver is unregistered in onDestroy.
 */
package com.teltelio.video.components;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * A screen whose page talks to native code: the WebView gets JSBridge under the name "JSBridge"
 * and JSClient as its client. The front-end update starts when the screen is created, and an
 * installed update reloads the page from the new path.
 */
public class BaseWebViewActivity extends AppCompatActivity {

    private static final String TAG = "BaseWebViewActivity";

    /**
     * Null until initWebView runs; the update receiver checks for that before reloading.
     */
    public WebView mWebView;
    /** The page path under the current web path, from the "uri" extra, e.g. "/index.html". */
    protected String uri;
    /** The orientation a video takes when it goes full screen: "landscape" or "portrait". */
    public String mOrientationHint = "portrait";

    private JSBridge mJSBridge;
    private View mFullscreenView;
    private WebChromeClient.CustomViewCallback mFullscreenCallback;
    /**
     * Saved in onShowCustomView so that onHideCustomView restores whatever orientation the screen
     * had before, rather than a fixed one.
     */
    private int mOrientationBeforeFullscreen;

    /**
     * LocalBroadcastManager delivers on the main thread, so loadUrl runs there. The new URL is the
     * current web path with uri appended, e.g. the web path plus "/index.html".
     */
    private final BroadcastReceiver mHtmlUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 新版本前端安装完成，从新路径重新加载当前页面
            String url = HtmlDownloadManager.getCurrentWebPath(BaseWebViewActivity.this) + uri;
            Log.i(TAG, "html updated, reload " + url);
            if (mWebView != null) mWebView.loadUrl(url);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uri = getIntent().getStringExtra("uri");
        // Registered before the update thread starts, so a broadcast sent as soon as the download
        // finishes cannot be missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mHtmlUpdatedReceiver, new IntentFilter(HtmlDownloadManager.ACTION_HTML_UPDATED));
        // 网络请求不能在主线程执行
        Context app = getApplicationContext();
        // The lambda captures only the application context, not this activity. Host.join in the
        // tests finds the thread by the name "html-update".
        new Thread(() -> HtmlDownloadManager.tryDownloadLatest(app), "html-update").start();
    }

    protected void initWebView(WebView webView) {
        mWebView = webView;
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // The pages are local files, under assets or files/web_versions.
        settings.setAllowFileAccess(true);
        // Kept in a field because permission results reach the bridge later, through
        // onRequestPermissionsResult.
        mJSBridge = new JSBridge(this);
        webView.addJavascriptInterface(mJSBridge, "JSBridge");
        webView.setWebViewClient(new JSClient(this));
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // 视频全屏：按页面提示的方向旋转，退出时恢复
                mFullscreenView = view;
                mFullscreenCallback = callback;
                // Read before the new orientation is requested; reading it afterwards would save
                // the full-screen orientation and the screen would never rotate back.
                mOrientationBeforeFullscreen = getRequestedOrientation();
                setRequestedOrientation("landscape".equals(mOrientationHint)
                        ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                        : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                ((ViewGroup) getWindow().getDecorView()).addView(view, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }

            @Override
            public void onHideCustomView() {
                // Returns on a hide with no matching show, or on a second hide, because the view
                // is cleared below.
                if (mFullscreenView == null) return;
                ((ViewGroup) getWindow().getDecorView()).removeView(mFullscreenView);
                mFullscreenView = null;
                // Tells the WebView the custom view is gone only after it has been removed from
                // the decor view.
                mFullscreenCallback.onCustomViewHidden();
                setRequestedOrientation(mOrientationBeforeFullscreen);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 通知权限结果转发给 JSBridge，由它决定走前台服务还是直接下载
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (Manifest.permission.POST_NOTIFICATIONS.equals(permissions[i]) && mJSBridge != null) {
                mJSBridge.onPostNotificationsPermissionResult(grantResults[i] == PackageManager.PERMISSION_GRANTED);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // After this no update broadcast can reload this activity's WebView.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mHtmlUpdatedReceiver);
        super.onDestroy();
    }
}
