/*
 * Serves scripts for page requests on the teltelio scheme. Host __ad__ streams JavaScript fetched
 * from the "/az/cs/" path of the domain that DomainManager picks, and falls back to an inline
 * script declaring an empty avcs. Host __domain__ gets a one-line script that sets window.$domain.
 * Any other scheme or host falls through to the default WebView handling. shouldInterceptRequest
 * runs on a WebView background thread, so the blocking fetch below does not stall the UI thread.
 */
package com.teltelio.video.components;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * WebViewClient that answers requests on the "teltelio" scheme with JavaScript it generates or
 * fetches itself. Every other request gets the default WebView handling.
 */
public class JSClient extends WebViewClient {
    private static final String TAG = "JSClient";

    private final Context mContext;
    private FirebaseAnalytics firebaseAnalytics;
    private FirebaseCrashlytics crashlytics;

    public JSClient(Context context) {
        // Only the application context is kept, so the client never holds on to the Activity that
        // built it; Analytics is still obtained from the passed context.
        mContext = context.getApplicationContext();
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        crashlytics = FirebaseCrashlytics.getInstance();
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // This runs before the scheme check, so every resource the WebView loads, not only
        // teltelio ones, produces an Analytics event and a Crashlytics breadcrumb.
        firebaseAnalytics.logEvent("should_intercept_request", null); // 記錄方法被調用
        crashlytics.log("JSClient: shouldInterceptRequest called, URL=" + request.getUrl());

        Uri uri = request.getUrl();
        if ("teltelio".equals(uri.getScheme())) {
            if ("__ad__".equals(uri.getHost())) {
                try {
                    Log.e(TAG, "shouldInterceptRequest: getAvailableBDomain");
                    String fallbackJs = "const avcs =\"\";";
                    // There is no early return on null: the URL built below would then have no
                    // protocol, so new URL throws MalformedURLException, an IOException, and the
                    // catch serves the fallback script.
                    String bDomain = DomainManager.getAvailableBDomain(mContext);
                    if (bDomain == null) {
                        Log.e(TAG, "No B domain is available, can't download new front-end package."); //没有可用的后端，不能下载新的前端。
                        crashlytics.log("No B domain available in JSClient");
                        Bundle bundle = new Bundle();
                        bundle.putString("error_message", "No B domain is available");
                        firebaseAnalytics.logEvent("jsclient_error", bundle); // 記錄錯誤事件到 Firebase
                    }
                    // 使用 HttpURLConnection 以設置超時
                    URL url = new URL(bDomain + "/az/cs/");
                    // The timeouts must be set before connect(). With 5 s for each, an unreachable
                    // or stalled domain raises an IOException and the page gets the fallback
                    // instead of waiting on.
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(5000); // 連接超時 5 秒
                    connection.setReadTimeout(5000);    // 讀取超時 5 秒
                    connection.connect();

                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        // The connection's stream goes to WebView unread, so the body is streamed
                        // rather than buffered here, and it is labelled UTF-8 JavaScript whatever
                        // the server declared.
                        InputStream js = connection.getInputStream();
                        return new WebResourceResponse("application/javascript", "UTF-8", js);
                    } else {
                        // 回退到 fallbackJs
                        crashlytics.log("HTTP response not OK: " + connection.getResponseCode());
                        // Any code other than 200, for example 204 or 404, gets the fallback, so
                        // the page still receives valid JavaScript that defines avcs.
                        Bundle bundle = new Bundle();
                        bundle.putInt("http_code", connection.getResponseCode());
                        firebaseAnalytics.logEvent("jsclient_http_error", bundle); // 記錄 HTTP 錯誤到 Firebase
                        ByteArrayInputStream fallbackStream = new ByteArrayInputStream(fallbackJs.getBytes(StandardCharsets.UTF_8));
                        return new WebResourceResponse("application/javascript", "UTF-8", fallbackStream);
                    }

                } catch (IOException e) {
                    // Connect failures, timeouts and malformed URLs all end here, after being
                    // recorded with their message.
                    crashlytics.recordException(e);
                    Bundle bundle = new Bundle();
                    bundle.putString("exception_message", e.getMessage());
                    firebaseAnalytics.logEvent("jsclient_io_exception", bundle); // 記錄 IOException 到 Firebase
                    String fallbackJs = "const avcs =\"\";";
                    ByteArrayInputStream fallbackStream = new ByteArrayInputStream(fallbackJs.getBytes(StandardCharsets.UTF_8));
                    return new WebResourceResponse("application/javascript", "UTF-8", fallbackStream);
                }
            } else if ("__domain__".equals(uri.getHost())) {

                Log.e(TAG, "shouldInterceptRequest: getAvailableBDomain");
                // The lookup runs again for each __domain__ request; nothing is cached between
                // calls.
                String bDomain = DomainManager.getAvailableBDomain(mContext);
                if (bDomain == null) {
                    Log.e(TAG, "No B domain is available, can't download new front-end package."); //没有可用的后端，不能下载新的前端。
                    crashlytics.log("No B domain available in JSClient");
                    Bundle bundle = new Bundle();
                    bundle.putString("error_message", "No B domain is available");
                    firebaseAnalytics.logEvent("jsclient_error", bundle); // 記錄錯誤事件到 Firebase
                }
                // Exposes the chosen domain to the page as the string window.$domain. The value is
                // placed between double quotes as it stands; no domain gives the empty string.
                String domainJs = "window.$domain = \"" + (bDomain == null ? "" : bDomain) + "\";";
                ByteArrayInputStream domainStream = new ByteArrayInputStream(domainJs.getBytes(StandardCharsets.UTF_8));
                return new WebResourceResponse("application/javascript", "UTF-8", domainStream);
            }
        }
        // Non-teltelio schemes and teltelio hosts other than the two above reach this line; the
        // default returns null, which lets WebView load the request itself.
        return super.shouldInterceptRequest(view, request);
    }
}
