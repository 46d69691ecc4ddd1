/*
 * Gives a download a place to write an MP4 under the public Movies/Teltelio folder. On Android 10
 * and later, openMoviesMp4 inserts a pending MediaStore row and returns its Uri with an open
 * stream; the caller writes to the stream, closes it, then passes that Uri to finalizePending. On
 * older versions it returns only a File and leaves opening a stream to the caller, and
 * finalizePending then does nothing.
 */
package com.teltelio.video.components;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.OutputStream;

/**
 * Opens a destination for a saved MP4 in the shared Movies/Teltelio folder, choosing the storage API
 * by OS level.
 */
public final class MediaStoreTarget {

    /**
     * Each Target has one of two shapes: uri and stream together on API 29 and later, or
     * legacyFile alone below it, with the other fields null.
     */
    public static class Target {
        public final Uri uri;            // Android 10+ 才會有
        public final OutputStream stream; // 直接可寫的輸出串流
        public final File legacyFile;     // Android 9- 才會有

        Target(Uri uri, OutputStream stream, File legacyFile) {
            this.uri = uri;
            this.stream = stream;
            this.legacyFile = legacyFile;
        }
    }

    /**
     * 開啟輸出目標（相簿 Movies/Teltelio）：
     * - Android 10+：使用 MediaStore + IS_PENDING
     * - Android 9-：直接落地到 Movies/Teltelio/displayName
     */
    public static Target openMoviesMp4(Context ctx, String displayName) throws Exception {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver cr = ctx.getContentResolver();
            ContentValues v = new ContentValues();
            v.put(MediaStore.Video.Media.DISPLAY_NAME, displayName);
            v.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            // Movies/<AppFolder>/<displayName>
            v.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/Teltelio");
            // A pending row stays hidden from other apps while it is being written, until
            // finalizePending sets the flag back to 0.
            v.put(MediaStore.Video.Media.IS_PENDING, 1);

            Uri uri = cr.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
            // A null Uri or stream throws, so a returned Target always carries both.
            if (uri == null) throw new IllegalStateException("MediaStore insert failed");

            OutputStream os = cr.openOutputStream(uri, "w");
            if (os == null) throw new IllegalStateException("openOutputStream failed");
            return new Target(uri, os, null);
        } else {
            // Android 9-：直接落地
            File moviesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
            File appDir = new File(moviesDir, "Teltelio");
            // This branch neither creates the file nor opens a stream; the caller writes through
            // legacyFile itself.
            if (!appDir.exists()) appDir.mkdirs();
            File out = new File(appDir, displayName);
            return new Target(null, null, out);
        }
    }

    /** 下載完成後清除 IS_PENDING（讓檔案對其他 app 可見） */
    public static void finalizePending(Context ctx, Uri uri) {
        // The guard makes the call a no-op on older versions and for a legacy Target's null uri,
        // so callers can call it without checking either.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && uri != null) {
            ContentValues v = new ContentValues();
            v.put(MediaStore.Video.Media.IS_PENDING, 0);
            ctx.getContentResolver().update(uri, v, null, null);
        }
    }
}
