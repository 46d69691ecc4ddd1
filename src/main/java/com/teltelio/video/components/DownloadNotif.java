/*
 * Holds the shared notification id and the primary channel id, and builds the download
 * notifications. ensureChannel registers the low-importance channel, build makes an ongoing
 * progress notification, and buildDone makes a dismissable completion notice. Both builders post
 * to CHANNEL_ID.
 */
package com.teltelio.video.components;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

public final class DownloadNotif {
    /**
     * The service uses this one id for the foreground, progress and done notifications, so each
     * one replaces the last.
     */
    public static final int NOTIF_ID = 9901;
    // 服务里用 CHANNEL_ID
    public static final String CHANNEL_ID = "download_channel";

    public static void ensureChannel(Context context) {
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm == null) return;

        // The channel is built and registered on every call, with no existence check, unlike the
        // fallback path in the service.
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Downloads",
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("Video downloads");
        nm.createNotificationChannel(channel);
    }

    public static Notification build(Context context, String title, int progressPercent, boolean indeterminate) {
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(title)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setProgress(100, Math.max(0, progressPercent), indeterminate)
                .build();
    }

    /**
     * Not marked ongoing and set to auto-cancel, so it stays after the service leaves the
     * foreground and the user can dismiss it.
     */
    public static Notification buildDone(Context context, String title) {
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText("下载完成")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setAutoCancel(true)
                .build();
    }
}
