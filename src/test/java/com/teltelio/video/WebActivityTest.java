/*
 * Checks WebActivity, which shows the page named by its "url" extra. The title bar reads "加载中..."
 * while a page starts and then shows the page title. Refresh reloads the page. Back steps through
 * history while there is any and finishes the activity otherwise. A blank url shows an error
 * dialog whose positive button finishes the activity.
 */
package com.teltelio.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    private WebActivity open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("url", url);
        return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
    }

    @Test
    public void showsThePageWithItsTitleAndWalksBackThroughItsHistory() {
        // No server runs in this test; the shadow WebView records the URL without fetching
        // anything.
        WebActivity web = open("http://127.0.0.1/ad.html");
        WebView webView = web.findViewById(R.id.web_view);
        assertEquals("http://127.0.0.1/ad.html", shadowOf(webView).getLastLoadedUrl());

        // What the WebView reports as the page loads.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "http://127.0.0.1/ad.html", null);
        assertEquals("加载中...", ((TextView) web.findViewById(R.id.text_title)).getText().toString());
        // The title passed to onReceivedTitle replaces the loading text.
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "Ad");
        assertEquals("Ad", ((TextView) web.findViewById(R.id.text_title)).getText().toString());

        web.findViewById(R.id.btn_refresh).performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // The shadow's history flag decides what back does: with history, goBack is called and the
        // activity stays open.
        shadowOf(webView).setCanGoBack(true);
        web.findViewById(R.id.btn_back).performClick();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(web.isFinishing());

        // With no history left, the system back press finishes the activity.
        shadowOf(webView).setCanGoBack(false);
        web.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(web.isFinishing());
    }

    @Test
    public void aBlankUrlShowsTheErrorDialogWhoseButtonCloses() {
        // A single space counts as blank, so no page is loaded and the dialog shows at once.
        WebActivity web = open(" ");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the click left queued on the main looper before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(web.isFinishing());
    }
}
