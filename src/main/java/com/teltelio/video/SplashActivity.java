/*
 * Shows a splash ad and then moves on to MainActivity. A worker thread asks DomainManager for a
 * usable domain and fetches the ad JSON from it; on success the UI thread shows the image with
 * Picasso and starts a three-second countdown. A missing domain, a failed request or bad JSON, a
 * skip tap, the countdown and the return from the opened ad page all end in jumpToMain, whose lock
 * and hasJumped flag let only the first call start MainActivity. Tapping the ad sets adOpened, so
 * the countdown then leaves the ad page running.
 */
package com.teltelio.video;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.teltelio.video.components.AuthEncode;
import com.teltelio.video.components.DomainManager;
import com.squareup.picasso.Picasso;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 启动页面，负责展示广告并在结束后跳转至主界面。
 */
public class SplashActivity extends AppCompatActivity {

    private static final String TAG = "SplashActivity";

    /** 广告展示时长 3 秒 */
    private static final int SPLASH_DURATION = 3000;

    private ImageView mIvAdImage;
    private TextView mTvSkip;
    private boolean hasJumped = false; // 防止多次跳转
    /** Set when the ad page opens, so the countdown no longer cuts it off. */
    private boolean adOpened = false;
    private FirebaseAnalytics firebaseAnalytics;
    private FirebaseCrashlytics crashlytics;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // 初始化 Firebase 服务
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        crashlytics = FirebaseCrashlytics.getInstance();
        // 记录页面访问事件
        Bundle screenBundle = new Bundle();
        screenBundle.putString("screen_name", TAG);
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, screenBundle);
        mIvAdImage = findViewById(R.id.ivAdImage);
        mTvSkip = findViewById(R.id.tvSkip);

        // 子线程中获取可用域名并拉取广告数据
        new Thread(() -> {
            Log.e(TAG, "onCreate: getAvailableBDomain thread exec" );
            // The domain lookup runs here, off the UI thread; null means no domain could be used,
            // and the toast and jump are then posted to the UI thread.
            String domain = DomainManager.getAvailableBDomain(getApplicationContext());
            if (domain == null) {
                runOnUiThread(() -> {
                    Toast.makeText(this, "网络异常，无法加载广告", Toast.LENGTH_SHORT).show();
                    crashlytics.log("Network error: 无法加载广告");
                    jumpToMain();
                });
                return;
            }
            // 根据 domain 拉取广告图
            loadAdImage(domain);
        }).start();

        // 跳过按钮点击监听
        mTvSkip.setOnClickListener(v -> {
            if (!hasJumped) {
                jumpToMain();
            }
        });
    }

    /**
     * Runs on the worker thread and blocks on the request; the 5-second connect and read timeouts
     * bound the wait, and a timeout lands in the catch like any other failure.
     */
    private void loadAdImage(String domainBase) {
        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(5, TimeUnit.SECONDS)
                    .build();
            // The path is appended with no separator, so a domain ending in a slash would give a
            // double slash.
            Request request = new Request.Builder()
                    .url(domainBase + "/az/splash/")
                    .get()
                    .build();
            Response response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                crashlytics.log("Ad request failed, code=" + response.code());
                response.close();
                jumpToMain();
                return;
            }
            String body = response.body().string();
            // The body is passed through AuthEncode.decode before parsing; a decode or JSON error
            // ends in the catch.
            String data = AuthEncode.decode(body);
            JSONObject json = new JSONObject(data);
            // A missing code reads as -1, so it fails like any nonzero code.
            int code = json.optInt("code", -1);
            if (code == 0) {
                JSONObject obj = json.optJSONObject("data");
                // With a null fallback, optString returns null for an absent key, which the check
                // below catches together with an empty string.
                String imageUrl = obj.optString("image", null);
                String targetUrl = obj.optString("url", null);
                Log.i(TAG, "fetchAdImageUrl image: " + imageUrl);
                Log.i(TAG, "fetchAdImageUrl url: " + targetUrl);
                if (imageUrl == null || imageUrl.isEmpty()) {
                    crashlytics.log("Ad JSON missing image");
                    jumpToMain();
                } else {
                    runOnUiThread(() -> {
                        Picasso.get().load(imageUrl).into(mIvAdImage);
                        mIvAdImage.setOnClickListener(v -> {
                            // With no target URL, taps do nothing and the countdown still ends the
                            // splash.
                            if (targetUrl != null && !targetUrl.isEmpty()) {
                                Intent intent = new Intent(SplashActivity.this, WebActivity.class);
                                intent.putExtra("url", targetUrl);
                                // Set before starting the page, so a countdown firing while it is
                                // open skips the jump.
                                adOpened = true;
                                startActivityForResult(intent, 1001);
                            }
                        });
                        // The three seconds count from here, after the ad data arrived, not from
                        // onCreate.
                        startCountdown();
                    });
                }
            } else {
                crashlytics.log("Ad JSON code is not 0");
                jumpToMain();
            }
        } catch (Exception e) {
            crashlytics.recordException(e);
            jumpToMain();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code, including a cancel, leads on to MainActivity.
        if (requestCode == 1001) {
            // WebActivity 关闭后跳转 MainActivity
            jumpToMain();
        }
    }


    /**
     * 广告展示指定时长后跳转
     */
    private void startCountdown() {
        // Posting to the main looper keeps jumpToMain on the UI thread, about SPLASH_DURATION
        // (3000 ms) after the ad is shown, unless the ad page has been opened by then.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!hasJumped && !adOpened) {
                jumpToMain();
            }
        }, SPLASH_DURATION);
    }

    /**
     * 真正执行跳转逻辑，确保只调用一次
     */
    private synchronized void jumpToMain() {
        // The worker thread and the UI thread can both call this; the lock makes the first caller
        // set the flag, and later calls return here.
        if (hasJumped) {
            return;
        }
        hasJumped = true;
        
        // 记录页面跳转事件
        Bundle jumpBundle = new Bundle();
        jumpBundle.putString("event", "jump_to_main");
        firebaseAnalytics.logEvent("splash_jump", jumpBundle);
        
        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
        intent.putExtra("uri", "/index.html");
        startActivity(intent);
        // Finishing removes the splash, so back from MainActivity does not return to it.
        finish();
    }
}
