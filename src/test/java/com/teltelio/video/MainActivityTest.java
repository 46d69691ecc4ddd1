/*
 * Checks that MainActivity, opened with "/index.html" while the server offers version 0, keeps the
 * page bundled in assets and gives its WebView the JSBridge interface and the JSClient client.
 */
package com.teltelio.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.teltelio.video.components.JSBridge;
import com.teltelio.video.components.JSClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void opensTheBundledPageWithBridgeAndClient() throws Exception {
        host.server.version = 0;
        MainActivity activity = host.openMain();

        WebView webView = activity.findViewById(R.id.webView);
        assertNotNull(activity.findViewById(R.id.main));
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getJavascriptInterface("JSBridge") instanceof JSBridge);
        assertTrue(shadowOf(webView).getWebViewClient() instanceof JSClient);
    }
}
