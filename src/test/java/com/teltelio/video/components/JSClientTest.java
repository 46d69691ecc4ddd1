package com.teltelio.video.components;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.teltelio.video.AppHost;
import com.teltelio.video.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class JSClientTest {
    @Rule
    public final AppHost host = new AppHost();

    private WebView webView;
    private WebViewClient client;

    @Before
    public void openMain() throws Exception {
        webView = host.openMain().findViewById(R.id.webView);
        client = shadowOf(webView).getWebViewClient();
    }

    /** The script the page gets for a script tag's src, as the WebView asks the client for it. */
    private String script(String url) throws Exception {
        // Only the members the client may read are given: a plain GET outside the main frame, with
        // no headers and no gesture.
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The response's stream is copied whole and closed before decoding.
        try (InputStream in = client.shouldInterceptRequest(webView, request).getData()) {
            in.transferTo(out);
        }
        return out.toString("UTF-8");
    }

    @Test
    public void answersTheDomainAndTheAdScripts() throws Exception {
        // The domain script sets window.$domain to the server's address; the ad script is exactly
        // what /az/cs/ answers, naming the server's /ad.html.
        assertEquals("window.$domain = \"" + host.server.base() + "\";", script("teltelio://__domain__"));
        assertEquals("const avcs = \"" + host.server.base() + "/ad.html\";", script("teltelio://__ad__"));
    }

    @Test
    public void answersTheFallbackAdScriptWhenTheServerFails() throws Exception {
        host.server.close();
        // With the server closed, the client answers an empty avcs, spaced unlike the server's
        // form, and the comparison is exact.
        assertEquals("const avcs =\"\";", script("teltelio://__ad__"));
    }
}
