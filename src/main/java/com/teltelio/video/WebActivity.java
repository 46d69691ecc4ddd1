/*
 * Shows one web page whose address arrives in the "url" intent extra, under a title bar with back
 * and refresh buttons. A missing or blank URL, or an exception from loadUrl, opens a
 * non-cancelable error dialog whose button closes the activity. For a non-blank URL the WebView
 * clients, buttons and back callback are installed, so the title shows a loading text while a page
 * starts and the page title once it arrives, and both back paths go through handleBackPressed.
 * Loads, titles, back presses and destruction are logged to Firebase Analytics and Crashlytics.
 */
package com.teltelio.video;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class WebActivity extends AppCompatActivity {

    private static final String TAG = "WebActivity";
    private WebView webView;
    private TextView titleText;

    private FirebaseAnalytics firebaseAnalytics;
    private FirebaseCrashlytics crashlytics;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        
        // 初始化 Firebase
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        crashlytics = FirebaseCrashlytics.getInstance();
        
        crashlytics.log("WebActivity onCreate started");
        firebaseAnalytics.logEvent("web_activity_create_start", null);

        ImageButton btnBack = findViewById(R.id.btn_back);
        ImageButton btnRefresh = findViewById(R.id.btn_refresh);
        titleText = findViewById(R.id.text_title);
        webView = findViewById(R.id.web_view);

        WebSettings settings = webView.getSettings();
        // JavaScript and DOM storage are on, so pages can run scripts and use web storage.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Wide viewport with overview mode lays the page out at its own width and zooms out to fit
        // the screen.
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);

        // SplashActivity puts the ad target under this key.
        String url = getIntent().getStringExtra("url");
        Log.e(TAG, "onCreate: " + url);

        // trim makes a whitespace-only value such as "  " count as missing.
        if (url == null || url.trim().isEmpty() ) {
            // No clients, buttons or back callback are set in this case; the dialog cannot be
            // cancelled, so its button is the way out.
            showErrorDialog();
        }else {
            try {
                webView.loadUrl(url);
                
                Bundle webViewBundle = new Bundle();
                webViewBundle.putString("web_url", url);
                firebaseAnalytics.logEvent("webview_load", webViewBundle);
                crashlytics.log("WebActivity loading URL: " + url);
            } catch (Exception e) {
                Log.e(TAG, "WebView load failed: " + e.getMessage());
                crashlytics.recordException(e);
                
                Bundle errorBundle = new Bundle();
                errorBundle.putString("error_message", e.getMessage());
                firebaseAnalytics.logEvent("webview_load_error", errorBundle);
                
                // The dialog is shown, yet the setup below still runs because it follows the catch
                // inside the same branch.
                showErrorDialog();
            }

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // Runs on each navigation; the text stays until onReceivedTitle replaces it.
                    titleText.setText("加载中...");
                    
                    // 记录页面开始加载
                    Bundle startBundle = new Bundle();
                    startBundle.putString("page_start_url", url);
                    firebaseAnalytics.logEvent("webview_page_started", startBundle);
                    crashlytics.log("WebActivity page started: " + url);
                }
            });

            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onReceivedTitle(WebView view, String title) {
                    titleText.setText(title);
                    
                    // 记录页面标题
                    Bundle titleBundle = new Bundle();
                    titleBundle.putString("page_title", title);
                    firebaseAnalytics.logEvent("webview_title_received", titleBundle);
                    crashlytics.log("WebActivity received title: " + title);
                }
            });

            btnBack.setOnClickListener(v -> handleBackPressed());
            btnRefresh.setOnClickListener(v -> webView.reload());

            // The callback is enabled from the start and bound to this activity's lifecycle, so
            // system back goes to handleBackPressed.
            getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    handleBackPressed();
                }
            });

        }

    }

    private void showErrorDialog() {
        new AlertDialog.Builder(this)
                .setTitle("系统错误")
                .setMessage("系统错误，请联系管理员。")
                .setCancelable(false)
                .setPositiveButton("确定", (dialog, which) -> {
                    // 记录用户确认错误对话框
                    if (firebaseAnalytics != null && crashlytics != null) {
                        // The event is logged when the user confirms the dialog, not when it
                        // appears.
                        firebaseAnalytics.logEvent("web_error_dialog_shown", null);
                        crashlytics.log("WebActivity error dialog shown and closed by user");
                    }
                    dialog.dismiss();
                    // Finishing returns to the caller; when SplashActivity started this page for a
                    // result, that triggers its jump to MainActivity.
                    finish();
                })
                .show();
    }

    private void handleBackPressed() {
        // 记录返回按钮点击
        if (firebaseAnalytics != null && crashlytics != null) {
            firebaseAnalytics.logEvent("web_back_pressed", null);
            crashlytics.log("WebActivity back pressed");
        }
        
        // Back steps through the WebView history first; for example after following two links, two
        // presses go back and a third finishes the activity.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // 记录页面销毁
        if (crashlytics != null) {
            crashlytics.log("WebActivity destroyed");
        }
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent("web_activity_destroyed", null);
        }
    }
}
