/*
 * Builds the main screen around a WebView. Firebase Analytics and Crashlytics are fetched first so
 * each later step can log to them. Then edge-to-edge drawing is enabled, the status bar is made
 * black with light icons, and the root view is padded by the system-bar insets. The layout's
 * WebView goes to the inherited initWebView, after which the current web path from
 * HtmlDownloadManager joined with the inherited uri is loaded and the outcome is logged; onDestroy
 * only logs.
 */
package com.teltelio.video;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

import androidx.activity.EdgeToEdge;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.teltelio.video.components.BaseWebViewActivity;
import com.teltelio.video.components.HtmlDownloadManager;

/**
 * 主页面，展示 WebView 并适配边到边显示。
 */
public class MainActivity extends BaseWebViewActivity {

    private static final String TAG = "MainActivity";
    private FirebaseAnalytics firebaseAnalytics;
    private FirebaseCrashlytics crashlytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 初始化 Firebase 服务
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        crashlytics = FirebaseCrashlytics.getInstance();
        
        // 记录页面访问事件
        crashlytics.log("MainActivity onCreate started");
        firebaseAnalytics.logEvent("main_activity_create_start", null);
        
        // 启用边到边显示，需在设置内容视图前调用
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main);

        // 将状态栏背景设为黑色，并使用浅色图标
        Window window = getWindow();
        window.setStatusBarColor(Color.BLACK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11 及以上版本可以通过 WindowInsetsController 动态控制状态栏
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                // Passing 0 as the value with APPEARANCE_LIGHT_STATUS_BARS as the mask turns off
                // only that flag, so the icons stay light against the black bar and other
                // appearance bits are untouched.
                controller.setSystemBarsAppearance(
                        0,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                );
            }
        } else {
            // 兼容旧版本 Android，使用已弃用的 API 关闭浅色状态栏图标
            View decorView = window.getDecorView();
            // Clearing the bit with AND NOT keeps every other system UI flag as it was.
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        // 根据系统栏高度为根布局补充内边距，避免内容被覆盖
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            // For example a 24-pixel-high status bar gives a top padding of 24, so the content
            // starts below it; the navigation bar pads its own edge the same way.
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            // The insets are returned unconsumed, so child views still receive them.
            return insets;
        });


        // The layout's webView is handed to the base class setup before any URL is loaded.
        initWebView(findViewById(R.id.webView));

        try {
            Log.e(TAG, HtmlDownloadManager.getCurrentWebPath(this) + uri);
            crashlytics.log("Loading WebView URL: " + HtmlDownloadManager.getCurrentWebPath(this) + uri);
            // Path and uri are joined by plain concatenation with no separator added, so the two
            // must already fit together.
            mWebView.loadUrl(HtmlDownloadManager.getCurrentWebPath(this) + uri);
            
            Bundle webViewBundle = new Bundle();
            webViewBundle.putString("web_url", HtmlDownloadManager.getCurrentWebPath(this) + uri);
            firebaseAnalytics.logEvent("webview_load", webViewBundle);
        } catch (Exception e) {
            Log.e(TAG, "Failed to load WebView: " + e.getMessage());
            crashlytics.recordException(e);
            Bundle errorBundle = new Bundle();
            errorBundle.putString("error_message", e.getMessage());
            firebaseAnalytics.logEvent("webview_load_error", errorBundle);
        }
        
        // 记录页面完成加载事件
        firebaseAnalytics.logEvent("main_activity_created", null);
        crashlytics.log("MainActivity created successfully");

    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // 记录页面销毁事件
        if (crashlytics != null) {
            crashlytics.log("MainActivity destroyed");
        }
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent("main_activity_destroyed", null);
        }
    }
}
