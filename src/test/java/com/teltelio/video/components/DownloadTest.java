/*
 * Drives JSBridge.downloadAsync with the JSON the page sends, here a url to a 3000-byte video and
 * the name "My clip", on a MainActivity opened through AppHost. With POST_NOTIFICATIONS granted,
 * the bridge starts DownloadForegroundService, and the test waits for its done notification.
 * Without the grant, the bridge asks for the permission; on the result the activity forwards, it
 * either starts the service or downloads directly and shows a toast. assertSaved checks each
 * saving path for one MediaStore row under Movies/Teltelio with a cleaned, time-stamped name and
 * exactly the served bytes. An empty url starts nothing.
 */
package com.teltelio.video.components;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;

import com.teltelio.video.AppHost;
import com.teltelio.video.Host;
import com.teltelio.video.MainActivity;
import com.teltelio.video.R;
import com.teltelio.video.server.AppServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** downloadAsync as the page calls it, and the service and the direct download that it starts. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    @Rule
    public final AppHost host = new AppHost();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The temp file that the first MediaStore row writes into, read back by assertSaved.
     */
    private File saved;
    private MainActivity main;
    private JSBridge bridge;

    @Before
    public void openMain() throws Exception {
        // The device's MediaStore: the row the app inserts first takes the bytes it writes.
        saved = File.createTempFile("video", ".mp4");
        shadowOf(app.getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/1"), new FileOutputStream(saved));
        main = host.openMain();
        WebView webView = main.findViewById(R.id.webView);
        // The same bridge object the page would call, taken from the WebView's registered
        // interfaces.
        bridge = (JSBridge) shadowOf(webView).getJavascriptInterface("JSBridge");
    }

    private String video() {
        // The server's "/video/3000.mp4" serves 3000 bytes, matched in assertSaved against
        // AppServer.videoBytes(3000).
        return "{\"url\":\"" + host.server.base() + "/video/3000.mp4\",\"name\":\"My clip\"}";
    }

    private void assertSaved() throws Exception {
        ContentValues row = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("Movies/Teltelio", row.getAsString(MediaStore.Video.Media.RELATIVE_PATH));
        // FileNameUtil turns "My clip" into "My_clip" and appends the time in milliseconds, e.g.
        // "My_clip_123.mp4".
        assertTrue(row.getAsString(MediaStore.Video.Media.DISPLAY_NAME).matches("My_clip_\\d+\\.mp4"));
        assertArrayEquals(AppServer.videoBytes(3000), Files.readAllBytes(saved.toPath()));
        // Exactly one insert, so no path saved the video twice.
        assertEquals(1, shadowOf(app.getContentResolver()).getInsertStatements().size());
    }

    /** Runs the service as the device would for the start that the app asked for. */
    private Notification runService() throws Exception {
        // Robolectric only records the service start, so the test builds and starts the service
        // itself.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(DownloadForegroundService.class.getName(), start.getComponent().getClassName());
        DownloadForegroundService service = Robolectric.buildService(DownloadForegroundService.class, start).create().get();
        service.onStartCommand(start, 0, 1);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Waits for both the notification and the stop, so the notification returned is the one
        // the service left when it stopped.
        Host.waitFor(() -> shadowOf(nm).getNotification(DownloadNotif.NOTIF_ID) != null
                && shadowOf(service).isStoppedBySelf());
        return shadowOf(nm).getNotification(DownloadNotif.NOTIF_ID);
    }

    @Test
    public void withNotificationsTheServiceSavesTheVideoAndPostsDone() throws Exception {
        // Granted beforehand, so the bridge starts the service at once without asking.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        bridge.downloadAsync(video(), "1");

        // Peeking leaves the start queued for runService to take.
        Intent start = shadowOf(app).peekNextStartedService();
        assertEquals("My clip", start.getStringExtra("prefix"));
        // The service receives the WebView's user agent in its "ua" extra.
        assertEquals(main.mWebView.getSettings().getUserAgentString(), start.getStringExtra("ua"));
        Notification done = runService();
        // The finished notification's text reads "下载完成".
        assertEquals("下载完成", done.extras.getString(Notification.EXTRA_TEXT));
        assertSaved();
    }

    @Test
    public void theAskedPermissionGrantedStartsTheService() throws Exception {
        bridge.downloadAsync(video(), "2");
        // Without the grant, the bridge asks for POST_NOTIFICATIONS and starts nothing until the
        // answer arrives.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(shadowOf(app).peekNextStartedService());

        // The activity forwards the grant to the bridge, which then starts the service.
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
        runService();
        assertSaved();
    }

    @Test
    public void theAskedPermissionDeniedDownloadsDirectly() throws Exception {
        bridge.downloadAsync(video(), "3");
        // A denial makes the bridge download inside the app, without the service.
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_DENIED});

        // The direct download reports completion with a toast that starts with "下载完成".
        // String.valueOf turns a missing toast into "null" instead of throwing.
        Host.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("下载完成"));
        assertNull(shadowOf(app).peekNextStartedService());
        assertSaved();
    }

    @Test
    public void anEmptyUrlStartsNothing() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // An empty url gives neither a service start nor a MediaStore row.
        bridge.downloadAsync("{\"url\":\"\"}", "4");

        assertNull(shadowOf(app).peekNextStartedService());
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
    }
}
