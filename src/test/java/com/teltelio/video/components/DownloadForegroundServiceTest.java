/*
 * Checks DownloadForegroundService directly: a second start while a download runs is ignored, and
 * a start with no url stops the service without posting any notification.
 */
package com.teltelio.video.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.teltelio.video.AppHost;
import com.teltelio.video.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DownloadForegroundServiceTest {
    @Rule
    public final AppHost host = new AppHost();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created once per test; the tests call onStartCommand on it directly, as the system would.
     */
    private final DownloadForegroundService service = Robolectric.buildService(DownloadForegroundService.class).create().get();

    private Intent start(String url) {
        return new Intent(app, DownloadForegroundService.class).putExtra("url", url).putExtra("prefix", "clip");
    }

    @Test
    public void ignoresASecondStartWhileDownloading() throws Exception {
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The row ".../1" is the first one the app inserts, so saved receives whatever bytes the
        // first insert writes.
        shadowOf(app.getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/1"), saved);
        service.onStartCommand(start(host.server.base() + "/video/3000.mp4"), 0, 1);
        // Sent while the 3000-byte download is still running.
        service.onStartCommand(start(host.server.base() + "/video/5000.mp4"), 0, 2);

        Host.waitFor(() -> shadowOf(service).isStoppedBySelf());
        // The service stops with the last start id, 2, yet only one row and 3000 bytes are
        // written, so the 5000-byte video is never saved.
        assertEquals(2, shadowOf(service).getStopSelfResultId());
        assertEquals(1, shadowOf(app.getContentResolver()).getInsertStatements().size());
        assertEquals(3000, saved.size());
    }

    @Test
    public void stopsOnAMissingUrl() {
        service.onStartCommand(new Intent(app, DownloadForegroundService.class), 0, 1);
        // Runs anything the service posted to the main looper before checking that it stopped.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }
}
