/*
 * Checks that OkHttpDownloader resumes a partly written file. A third of a 3000-byte test video is
 * written first, then the rest is fetched from the test server's /video/ path into the same file,
 * opened for appending. Callbacks run off the test thread, so they are gathered in a thread-safe
 * list and a latch that any end callback releases. The test then checks the first and last events
 * and that the file holds the whole video. In one case the server answers the Range with 206; in
 * the other it sends all 3000 bytes with 200.
 */
package com.teltelio.video.components;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.teltelio.video.AppHost;
import com.teltelio.video.server.AppServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class OkHttpDownloaderTest {
    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void resumesFromTheFileWithARangeAndReportsAgainstItsTotal() throws Exception {
        resumeAThirdOf3000Bytes();
    }

    @Test
    public void startsAgainFromByteZeroWhenTheServerIgnoresTheRange() throws Exception {
        // The server now answers 200 with all 3000 bytes; since the same events and file are
        // expected, the downloader must write from byte zero rather than append the whole body
        // after the 1000 bytes already present.
        host.server.ignoreRange = true;
        resumeAThirdOf3000Bytes();
    }

    private void resumeAThirdOf3000Bytes() throws Exception {
        File file = File.createTempFile("part", ".mp4");
        // Writes bytes 0 to 999 of the video, byte i being i modulo 251, so byte 999 is 246.
        Files.write(file.toPath(), Arrays.copyOf(AppServer.videoBytes(3000), 1000));
        List<String> events = new CopyOnWriteArrayList<>();
        CountDownLatch ended = new CountDownLatch(1);

        // Append mode on the stream puts the fetched bytes after the ones already in the file.
        new OkHttpDownloader().downloadToStream(host.server.base() + "/video/3000.mp4", null,
                new FileOutputStream(file, true), file, new OkHttpDownloader.ProgressListener() {
                    @Override public void onStart(long alreadyBytes, long totalLength, boolean isResume) {
                        events.add("start " + alreadyBytes + " " + isResume);
                    }
                    @Override public void onProgress(long bytesDone, long totalLength) {
                        events.add("progress " + bytesDone + "/" + totalLength);
                    }
                    @Override public void onSuccess() { events.add("success"); ended.countDown(); }
                    @Override public void onError(Throwable e) { events.add("error " + e); ended.countDown(); }
                    @Override public void onCancelled() { events.add("cancelled"); ended.countDown(); }
                });

        // Fails if no success, error or cancel arrives within 15 seconds.
        assertTrue(ended.await(15, TimeUnit.SECONDS));
        // The start reports the 1000 bytes found in the file as already done and marks the run as
        // a resume.
        assertEquals("start 1000 true", events.get(0));
        // Progress counts the file's existing bytes too: the last update before success is 3000 of
        // a 3000 total, not 2000.
        assertEquals("progress 3000/3000", events.get(events.size() - 2));
        assertEquals("success", events.get(events.size() - 1));
        assertArrayEquals(AppServer.videoBytes(3000), Files.readAllBytes(file.toPath()));
    }
}
