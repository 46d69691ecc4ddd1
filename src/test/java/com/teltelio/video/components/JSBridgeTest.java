/*
 * Drives the bridge object that MainActivity's WebView registers for the page, calling its methods
 * directly as page script would. Asynchronous methods take a JSON argument and a callback id, and
 * answer by evaluating window.OnNativeCallback(id, ok, value) in the WebView; the tests run the
 * main looper before reading that script. Navigation calls are checked through the activities the
 * screen starts and whether it finishes. Domain changes are checked through the test server's B
 * domain list and DomainManager's disabled state.
 */
package com.teltelio.video.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.teltelio.video.AppHost;
import com.teltelio.video.MainActivity;
import com.teltelio.video.R;
import com.teltelio.video.WebActivity;
import com.teltelio.video.server.AppServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import org.json.JSONObject;

/** The bridge as the page calls it: the object that MainActivity's WebView holds as "JSBridge". */
@RunWith(RobolectricTestRunner.class)
public class JSBridgeTest {
    @Rule
    public final AppHost host = new AppHost();

    private MainActivity main;
    private WebView webView;
    private JSBridge bridge;

    @Before
    public void openMain() throws Exception {
        main = host.openMain();
        webView = main.findViewById(R.id.webView);
        // Fetched from the WebView shadow by the name the page uses, so the tests call the very
        // instance the page would.
        bridge = (JSBridge) shadowOf(webView).getJavascriptInterface("JSBridge");
    }

    /** The last answer the page got through window.OnNativeCallback. */
    private String lastCallback() {
        // The answer is evaluated on the main thread, so pending main-looper work must run first;
        // only the latest evaluated script is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    private Intent nextStarted(Class<?> type) {
        // Each call takes the next started activity off Robolectric's queue, so checks must follow
        // the order in which the screen started them.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void changeDomainDisablesTheGivenDomainAndAnswersAnother() throws Exception {
        // A second server on the bundled assets supplies a B domain other than the main server's.
        try (AppServer other = new AppServer(new File("src/main/assets"))) {
            // /az/dm/b lists the server's own address first and then these, so once the first is
            // disabled the other one is the answer.
            host.server.otherBDomains.add(other.base());
            host.expireDomainChecks();
            bridge.changeDomainAsync("{\"domain\":\"" + host.server.base() + "\"}", "1");

            // The domain passed in is marked disabled, and the callback carries the other server's
            // address quoted as a JSON string.
            assertTrue(DomainManager.isBDomainDisabled(main, host.server.base()));
            assertEquals("window.OnNativeCallback(\"1\", true, " + JSONObject.quote(other.base()) + ");", lastCallback());
        }
    }

    @Test
    public void changeDomainAnswersNoDomainWhenNoneAnswers() throws Exception {
        // A new install, with no server answering.
        host.server.close();
        // With the server closed and both domain_prefs and the host's known domains cleared, no
        // domain is left to try, so the answer is false with "no domain".
        main.getSharedPreferences("domain_prefs", 0).edit().clear().commit();
        host.forgetDomains();
        bridge.changeDomainAsync("{}", "2");

        assertEquals("window.OnNativeCallback(\"2\", false, \"no domain\");", lastCallback());
    }

    @Test
    public void webOpensWebActivityOnTheUrl() {
        bridge.webAsync("{\"url\":\"" + host.server.base() + "/ad.html\"}", "3");

        // The url reaches WebActivity as an extra; the callback answers with a fixed text, not the
        // url.
        assertEquals(host.server.base() + "/ad.html", nextStarted(WebActivity.class).getStringExtra("url"));
        assertEquals("window.OnNativeCallback(\"3\", true, \"Result from doSomethingAsync\");", lastCallback());
    }

    @Test
    public void pushReplaceAndBackNavigate() {
        bridge.pushAsync("{\"url\":\"/detail.html\"}", "4");
        assertEquals("/detail.html", nextStarted(MainActivity.class).getStringExtra("uri"));
        // push leaves this screen open under the new one.
        assertFalse(main.isFinishing());

        bridge.replaceAsync("{\"url\":\"/list.html\"}", "5");
        assertEquals("/list.html", nextStarted(MainActivity.class).getStringExtra("uri"));
        // replace starts the same kind of screen and finishes this one.
        assertTrue(main.isFinishing());
    }

    @Test
    public void backFinishesTheScreen() {
        bridge.backAsync("{}", "6");
        assertTrue(main.isFinishing());
    }

    @Test
    public void getAppVersionAnswersTheVersion() {
        assertEquals("1.0.0", bridge.getAppVersion());
    }

    @Test
    public void setOrientationTurnsTheScreenAndTheHintTurnsAFullScreenVideo() {
        // setOrientation applies at once, mapping landscape and portrait to their sensor variants.
        bridge.setOrientation("{\"orientation\":\"landscape\"}", "7");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, main.getRequestedOrientation());
        bridge.setOrientation("{\"orientation\":\"portrait\"}", "8");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, main.getRequestedOrientation());

        // The hint changes nothing yet; it takes effect when the WebChromeClient shows a
        // full-screen custom view.
        bridge.setOrientationHint("{\"orientation\":\"landscape\"}", "9");
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        boolean[] hidden = {false};
        // The lambda is the custom view callback; the flag records whether hiding calls it.
        chrome.onShowCustomView(new View(main), () -> hidden[0] = true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, main.getRequestedOrientation());

        // Hiding calls that callback and turns the screen back to portrait, the orientation set
        // before the hint.
        chrome.onHideCustomView();
        assertTrue(hidden[0]);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, main.getRequestedOrientation());
    }
}
