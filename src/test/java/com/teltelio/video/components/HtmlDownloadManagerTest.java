/*
 * Checks the update of the web front end against the local test server. A try to download reads
 * the announced version and MD5, unpacks the zip under files/web_versions/N, and records the
 * installed version as current_version in download_prefs. The tests clear the download throttle by
 * hand, run posted main-thread work through the Robolectric looper, and read the WebView's last
 * loaded URL to see a reload.
 */
package com.teltelio.video.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;

import com.teltelio.video.AppHost;
import com.teltelio.video.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class HtmlDownloadManagerTest {
    @Rule
    public final AppHost host = new AppHost();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Same preferences file and keys the download manager uses; current_version is read with 0 as
     * the default when nothing is installed, as the last test shows.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("download_prefs", 0);

    /**
     * Drops the stored time of the last download so the next tryDownloadLatest is not held back;
     * without it, a second try straight after the first leaves the version unchanged, as the
     * second test shows.
     */
    private void halfAnHourLater() {
        prefs.edit().remove("last_download_time").commit();
    }

    @Test
    public void installsTheUpdateAndReloadsTheOpenPage() throws Exception {
        // Announcing version 0 keeps the bundled asset page loaded when the screen opens, which
        // the first assertion checks.
        host.server.version = 0;
        WebView webView = host.openMain().findViewById(R.id.webView);
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());

        halfAnHourLater();
        host.server.version = 2;
        HtmlDownloadManager.tryDownloadLatest(app);
        // Runs work posted to the main thread, where the open WebView is reloaded, before the
        // loaded URL is checked.
        shadowOf(Looper.getMainLooper()).idle();

        File index = new File(app.getFilesDir(), "web_versions/2/index.html");
        assertEquals("<html><body>new</body></html>", new String(Files.readAllBytes(index.toPath())));
        assertEquals(2, prefs.getInt("current_version", 0));
        assertEquals("file:///" + index.getAbsolutePath(), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void waitsHalfAnHourThenReplacesTheOlderVersion() {
        // The server announces version 1 by default, so a first try installs it.
        HtmlDownloadManager.tryDownloadLatest(app);
        assertEquals(1, prefs.getInt("current_version", 0));

        host.server.version = 2;
        // Still 1: the last download time just stored holds this try back.
        HtmlDownloadManager.tryDownloadLatest(app);
        assertEquals(1, prefs.getInt("current_version", 0));

        halfAnHourLater();
        HtmlDownloadManager.tryDownloadLatest(app);
        assertEquals(2, prefs.getInt("current_version", 0));
        assertTrue(new File(app.getFilesDir(), "web_versions/2/index.html").exists());
        // Installing version 2 also deletes the folder of the version it replaced.
        assertFalse(new File(app.getFilesDir(), "web_versions/1").exists());
    }

    @Test
    public void aWrongMd5InstallsNothing() {
        // The server announces a wrong md5 in place of the zip's own, so the downloaded zip fails
        // the check and nothing is kept.
        host.server.md5 = "00000000000000000000000000000000";
        HtmlDownloadManager.tryDownloadLatest(app);

        assertFalse(new File(app.getFilesDir(), "web_versions/1").exists());
        assertEquals(0, prefs.getInt("current_version", 0));
        // With nothing installed, the current web path falls back to the app's asset folder.
        assertEquals("file:///android_asset", HtmlDownloadManager.getCurrentWebPath(app));
    }
}
