/*
 * Runs the app end to end in Robolectric against a local AppServer serving src/main/assets. It
 * points the A-domain setting at that server and launches the package's launcher activity. It then
 * waits for the splash ad image, lets the three-second countdown pass, and opens the activity the
 * splash asked for. Finally it waits for the front-end update thread and prints the installed
 * version, web path and reloaded page URL. Results go to standard output; it makes no assertions
 * of its own.
 */
package com.teltelio.video;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;
import com.teltelio.video.components.HtmlDownloadManager;
import com.teltelio.video.server.AppServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

/**
 * The start: runs the app in Robolectric as a user starts it, against the server stand-in, which
 * serves src/main/assets as a newer front-end. Run it with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // try-with-resources closes the server when the run ends, even if a step throws.
        try (AppServer server = new AppServer(new File("src/main/assets"))) {
            // Set before anything is launched, so the app's first domain lookup already sees this
            // server's base.
            System.setProperty("teltelio.a_domains", server.base());
            // The manifest's provider, which Robolectric does not create.
            Robolectric.setupContentProvider(PicassoProvider.class);

            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            System.out.println("Launcher: " + launch.getComponent().getClassName());
            Activity splash = Host.start(launch);
            ImageView ad = splash.findViewById(R.id.ivAdImage);
            // The ad image arrives from the server off the main thread, so waitFor keeps running
            // the looper until the drawable appears, for up to 15 s.
            Host.waitFor(() -> ad.getDrawable() != null);
            System.out.println("Splash: ad image " + ((BitmapDrawable) ad.getDrawable()).getBitmap().getWidth() + "x"
                    + ((BitmapDrawable) ad.getDrawable()).getBitmap().getHeight() + " from " + server.base() + "/ad.png, "
                    + "skip text \"" + ((TextView) splash.findViewById(R.id.tvSkip)).getText() + "\"");
            // Advances the main looper's clock by the three seconds of the splash countdown, after
            // which the splash asks for the next activity.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

            // Builds the activity the splash requested, with the intent and extras it asked for,
            // as the device would.
            Activity main = Host.startNext();
            WebView webView = main.findViewById(R.id.webView);
            System.out.println(main.getClass().getSimpleName() + " after the countdown: loaded " + shadowOf(webView).getLastLoadedUrl());
            // The front-end update that MainActivity started; its broadcast reloads the page.
            Host.join("html-update");
            // Prints version 0 when "download_prefs" holds no "current_version".
            System.out.println("Front-end update: version " + app.getSharedPreferences("download_prefs", 0).getInt("current_version", 0)
                    + " installed in " + HtmlDownloadManager.getCurrentWebPath(app) + ", page now at " + shadowOf(webView).getLastLoadedUrl());
        }
    }
}
