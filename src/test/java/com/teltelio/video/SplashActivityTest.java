/*
 * Covers the splash screen's three routes to MainActivity: the ad shown and then a three-second
 * countdown; no reachable domain, shown with a toast; and a tap on the ad that opens WebActivity
 * and continues once it returns. Each case ends in assertMainStartedWithIndex, which expects
 * MainActivity with the "/index.html" extra and the splash finishing.
 */
package com.teltelio.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Rule
    public final AppHost host = new AppHost();

    private SplashActivity splash;

    @Before
    public void launch() {
        // Robolectric does not create the manifest's Picasso provider; setting it up here lets the
        // ad image load.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    private ImageView showAd() throws Exception {
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ImageView ad = splash.findViewById(R.id.ivAdImage);
        // Runs the main looper until the ad bitmap has arrived from the server.
        Host.waitFor(() -> ad.getDrawable() != null);
        return ad;
    }

    private void assertMainStartedWithIndex() {
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("/index.html", next.getStringExtra("uri"));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void showsTheAdThenMainActivityAfterTheCountdown() throws Exception {
        showAd();
        // Right after the ad shows, the countdown has not yet started any activity.
        assertNull(shadowOf(splash).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertMainStartedWithIndex();
    }

    @Test
    public void withNoDomainTheToastThenMainActivity() throws Exception {
        // Closing the only A-domain server before launch leaves no domain to load the ad from.
        host.server.close();
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Waits on finishing rather than on the toast, since the splash finishes when it moves on
        // to MainActivity.
        Host.waitFor(splash::isFinishing);

        assertEquals("网络异常，无法加载广告", ShadowToast.getTextOfLatestToast());
        assertMainStartedWithIndex();
    }

    @Test
    public void adTapOpensItsPageAndClosingItLeadsToMain() throws Exception {
        showAd().performClick();
        ShadowActivity.IntentForResult web = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(WebActivity.class.getName(), web.intent.getComponent().getClassName());
        assertEquals(host.server.base() + "/ad.html", web.intent.getStringExtra("url"));
        // While the ad page is open, letting the countdown's three seconds pass does not finish
        // the splash.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(splash.isFinishing());

        // Returning from the ad page with RESULT_CANCELED is enough to start MainActivity.
        shadowOf(splash).receiveResult(web.intent, Activity.RESULT_CANCELED, null);
        assertMainStartedWithIndex();
    }
}
