/*
 * Fetches versioned front-end web bundles from a server, installs them under app storage and
 * reports which web root to load. tryDownloadLatest drives the whole update: a 30-minute throttle
 * kept in shared preferences, a domain lookup, a version request, a zip download into the cache
 * directory, an optional MD5 check, extraction into web_versions/<version>, and removal of every
 * other version. Only after a successful extraction is the stored version number raised and
 * ACTION_HTML_UPDATED broadcast locally. getCurrentWebPath reads that same stored number, so it
 * points at the new directory only once the update is complete, and otherwise falls back to the
 * bundled assets.
 */
package com.teltelio.video.components;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public class HtmlDownloadManager {
    private static final String TAG = "DownloadManager";
    /**
     * Filled in by the first tryDownloadLatest call; helpers that may log through it check for
     * null first.
     */
    private static FirebaseCrashlytics crashlytics;
    private static FirebaseAnalytics firebaseAnalytics;

    private static final String PREFS_NAME = "download_prefs";
    private static final String KEY_CURRENT_VERSION = "current_version";
    private static final String KEY_LAST_DOWNLOAD_TIME = "last_download_time";  // time of the last download attempt
    private static final String ZIP_FILE_NAME = "web_latest.zip";
    /**
     * Minimum gap between download attempts, compared against KEY_LAST_DOWNLOAD_TIME.
     */
    private static final long HALF_HOUR_MILLIS = 30 * 60 * 1000L; // 30 minutes

    /**
     * Sent through LocalBroadcastManager after the stored version changes, so receivers that call
     * getCurrentWebPath get the new directory.
     */
    public static final String ACTION_HTML_UPDATED = "com.teltelio.video.ACTION_HTML_UPDATED";

    /**
     * Runs the whole update synchronously with blocking network and disk I/O, so the caller must
     * invoke it off the main thread. Each early return logs a Crashlytics message and/or an
     * Analytics event and leaves the installed version as it was.
     */
    public static void tryDownloadLatest(Context context) {

        if (firebaseAnalytics == null) { // initialize only once
            firebaseAnalytics = FirebaseAnalytics.getInstance(context);
            crashlytics = FirebaseCrashlytics.getInstance();
        }

        // On a first run the stored time defaults to 0, so the gap is huge and the check passes.
        long now = System.currentTimeMillis();
        SharedPreferences sharedPrefs = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // Skip if the last download was less than 30 minutes ago
        long lastDownloadTime = sharedPrefs.getLong(KEY_LAST_DOWNLOAD_TIME, 0L);
        // Example: last attempt at 1,000,000 ms and now at 2,500,000 ms gives a gap of 1,500,000,
        // under 1,800,000, so the call returns.
        if (now - lastDownloadTime < HALF_HOUR_MILLIS) {
            Log.i(TAG, "\u4e0a\u6b21\u4e0b\u8f7d\u672a\u8d85\u8fc7 30 \u5206\u949f\uff0c\u672c\u6b21\u8df3\u8fc7\u4e0b\u8f7d\u3002");
            return;
        }

        // Record the attempt time right away
        sharedPrefs.edit().putLong(KEY_LAST_DOWNLOAD_TIME, now).apply();

        // The attempt time is already saved at this point, so any failure below still blocks
        // retries for the next 30 minutes.
        Log.e(TAG, "tryDownloadLatest: getAvailableBDomain");
        // Pick an available B domain
        String bDomain = DomainManager.getAvailableBDomain(context);
        // A null domain means nothing can be requested, so the update ends here.
        if (bDomain == null) {
            Log.e(TAG, "No B domain is available, can't download new front-end package.");
            crashlytics.log("No B domain is available");
            Bundle b = new Bundle();
            b.putString("error_message", "No B domain available");
            firebaseAnalytics.logEvent("download_error", b);
            return;
        }
        Log.i(TAG, "Got available B domain: " + bDomain);

        // Fetch the server's version info
        VersionInfo versionInfo = fetchVersionInfo(bDomain);
        if (versionInfo == null) {
            Log.e(TAG, "fetchVersionInfo failed. Can't get version info from server.");
            crashlytics.log("Failed to fetch version info from " + bDomain);

            Bundle b = new Bundle();
            b.putString("domain", bDomain);
            firebaseAnalytics.logEvent("version_info_failed", b);

            return;
        }

        // The installed version defaults to 0 when none is stored, which also makes
        // getCurrentWebPath use the bundled assets.
        int currentVersion = getCurrentVersion(context);
        int newVersion;
        try {
            // The server sends the version as a string; for example "12" parses to 12 and is
            // compared as an integer, so "12" counts as newer than 9.
            newVersion = Integer.parseInt(versionInfo.version);
        } catch (NumberFormatException e) {
            Log.e(TAG, "Invalid version string: " + versionInfo.version);
            crashlytics.log("Invalid version string: " + versionInfo.version);
            crashlytics.recordException(e);

            Bundle b = new Bundle();
            b.putString("error_message", "Invalid version string");
            firebaseAnalytics.logEvent("update_failed", b);
            return;
        }

        // Compare with the installed version
        if (newVersion <= currentVersion) {
            Log.i(TAG, "\u672c\u5730\u7248\u672c\u5df2\u662f\u6700\u65b0\u6216\u66f4\u9ad8, \u65e0\u9700\u4e0b\u8f7d. current=" + currentVersion + ", new=" + newVersion);

            // This covers the default "0" that fetchVersionInfo supplies when the field is
            // missing, because 0 never exceeds a stored version.
            Bundle b = new Bundle();
            b.putInt("current_version", currentVersion);
            b.putInt("server_version", newVersion);
            firebaseAnalytics.logEvent("skip_update", b);
            return;
        }

        // Download the new version's zip
        try {
            Log.i(TAG, "\u5f00\u59cb\u4e0b\u8f7d\u65b0\u7248\u672c: " + newVersion + " (\u5f53\u524d\u7248\u672c=" + currentVersion + ")");
            File zipFile = downloadZipFile(context, versionInfo.zipUrl);
            if (zipFile == null) {
                Log.e(TAG, "\u4e0b\u8f7d zip \u6587\u4ef6\u5931\u8d25");
                crashlytics.log("\u4e0b\u8f7d zip \u6587\u4ef6\u5931\u8d25");

                Bundle b = new Bundle();
                b.putString("error_message", "\u4e0b\u8f7d zip \u6587\u4ef6\u5931\u8d25");
                firebaseAnalytics.logEvent("download_error", b);

                return;
            }

            // Verify the MD5 when the server provides one
            if (versionInfo.md5 != null && !versionInfo.md5.isEmpty()) {
                // computeFileMD5 returns uppercase hex or "" on error, and equalsIgnoreCase
                // accepts a lowercase server value; an empty local result can never match a
                // non-empty expected value, so a read error also counts as a failed check.
                String localMD5 = computeFileMD5(zipFile);
                if (!versionInfo.md5.equalsIgnoreCase(localMD5)) {
                    Log.e(TAG, "MD5 \u6821\u9a8c\u5931\u8d25, expected=" + versionInfo.md5 + ", actual=" + localMD5);
                    crashlytics.log("MD5 check failed for version " + newVersion);

                    Bundle b = new Bundle();
                    b.putString("expected_md5", versionInfo.md5);
                    firebaseAnalytics.logEvent("md5_check_failed", b);

                    // The corrupt zip is removed so it can't be reused; the next download
                    // overwrites the same cache file in any case.
                    zipFile.delete();
                    return;
                }
            }

            // Unzip into files/web_versions/<version>/
            File targetDir = new File(context.getFilesDir(), "web_versions/" + newVersion);
            // The target directory is named after the numeric version, which cleanOldVersions and
            // getCurrentWebPath both rely on.
            boolean unzipSuccess = unzipFile(zipFile, targetDir);
            // Old directories are removed before the new version is stored, and the broadcast
            // comes last. If the process stops between these steps, the stored number may name a
            // deleted directory, and getCurrentWebPath then falls back to the assets.
            if (unzipSuccess) {

                Bundle b = new Bundle();
                b.putInt("version", newVersion);
                firebaseAnalytics.logEvent("zip_download_success", b);

                // Delete the temporary zip
                zipFile.delete();
                // Remove old versions
                cleanOldVersions(context, newVersion);
                // Store the new local version
                setCurrentVersion(context, newVersion);
                Log.i(TAG, "\u65b0\u7248\u672c\u524d\u7aef\u8d44\u6e90\u5b89\u88c5\u6210\u529f, version=" + newVersion);

                Intent intent = new Intent(ACTION_HTML_UPDATED);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                Bundle successBundle = new Bundle();
                successBundle.putInt("new_version", newVersion);
                firebaseAnalytics.logEvent("user_update_success", successBundle);
                crashlytics.log("User successfully updated HTML to version " + newVersion);

            } else {
                // The stored version stays unchanged here, so getCurrentWebPath keeps serving the
                // previous directory or the assets.
                Log.e(TAG, "\u89e3\u538b\u5931\u8d25, \u56de\u9000\u5230\u65e7\u7248\u672c");
                crashlytics.log("Unzip failed or installation error for version " + newVersion);

                Bundle b = new Bundle();
                b.putInt("failed_version", newVersion);
                firebaseAnalytics.logEvent("update_failed", b);

                // Delete the temporary zip
                zipFile.delete();
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "\u4e0b\u8f7d\u6216\u5b89\u88c5\u6700\u65b0\u524d\u7aef\u5f02\u5e38: " + e.getMessage());
            // Reports any exception thrown by the download, verify or install steps.
            String vStr = (versionInfo != null ? versionInfo.version : "unknown");
            crashlytics.log("Unzip failed or installation error for version " + vStr);
            crashlytics.recordException(e);

            Bundle b = new Bundle();
            b.putInt("failed_version", newVersion);
            firebaseAnalytics.logEvent("update_failed", b);
        }
    }

    /**
     * Returns a file URL for the web root. The assets path is used when no version is stored (0 or
     * less) or when the version's directory no longer exists.
     */
    public static String getCurrentWebPath(Context context) {
        int version = getCurrentVersion(context);
        if (version <= 0) {
            return "file:///android_asset";
        }
        File webDir = new File(context.getFilesDir(), "web_versions/" + version);
        // The existence check covers a stored version whose directory was deleted.
        if (webDir.exists()) {
            return "file:///" + webDir.getAbsolutePath();
        } else {
            return "file:///android_asset";
        }
    }

    // ------------ Server version info ------------
    static class VersionInfo {
        /**
         * All three fields hold strings taken straight from the version JSON; version is parsed by
         * the caller.
         */
        String version;
        String md5;
        String zipUrl;
    }

    // ------------ Returns null on failure ------------
    private static File downloadZipFile(Context context, String urlString) {
        // Streams the response into a fixed cache file, replacing the previous download of the
        // same name. It gives up after 10 s when connecting and after 15 s without data on a read.
        HttpURLConnection conn = null;
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(10_000);
            conn.setReadTimeout(15_000);
            conn.setRequestMethod("GET");
            int responseCode = conn.getResponseCode();
            // Any status other than 200 returns null, and the finally block still closes the
            // connection.
            if (responseCode != 200) {
                Log.e(TAG, "\u4e0b\u8f7d HTTP \u54cd\u5e94\u7801\u5f02\u5e38: " + responseCode);
                return null;
            }
            is = conn.getInputStream();

            File tempZip = new File(context.getCacheDir(), ZIP_FILE_NAME);
            fos = new FileOutputStream(tempZip);

            byte[] buffer = new byte[4096];
            int len;
            while ((len = is.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
            fos.flush();
            Log.i(TAG, "zip \u6587\u4ef6\u4e0b\u8f7d\u5b8c\u6210: " + tempZip.getAbsolutePath());
            return tempZip;

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "downloadZipFile exception: " + e.getMessage());
        } finally {
            try { if (fos != null) fos.close(); } catch (Exception ignore) {}
            try { if (is != null) is.close(); } catch (Exception ignore) {}
            if (conn != null) conn.disconnect();
        }
        return null;
    }

    /**
     * Deletes every entry under web_versions whose name differs from the new version number, files
     * as well as directories. Example: with 10, 11 and 12 present and newVersion 12, the entries
     * 10 and 11 are removed.
     */
    private static void cleanOldVersions(Context context, int newVersion) {
        File baseDir = new File(context.getFilesDir(), "web_versions");
        if (!baseDir.exists() || !baseDir.isDirectory()) {
            return;
        }
        File[] subDirs = baseDir.listFiles();
        if (subDirs == null) return;
        for (File sub : subDirs) {
            if (!sub.getName().equals(String.valueOf(newVersion))) {
                deleteRecursive(sub);
                Log.i(TAG, "\u5df2\u6e05\u7406\u65e7\u7248\u672c\u76ee\u5f55: " + sub.getAbsolutePath());
            }
        }
    }

    /**
     * Depth-first, because File.delete only removes a directory once it is empty.
     */
    private static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }

    // ------------ Returns an empty string instead of null on failure ------------
    private static String computeFileMD5(File file) {
        FileInputStream fis = null;
        try {
            // Reads the file in 4 KB chunks, so large zips never need to be held in memory at
            // once.
            MessageDigest md = MessageDigest.getInstance("MD5");
            fis = new FileInputStream(file);
            byte[] buffer = new byte[4096];
            int len;
            while ((len = fis.read(buffer)) != -1) {
                md.update(buffer, 0, len);
            }
            byte[] digest = md.digest();
            return bytesToHex(digest);
        } catch (Exception e) {
            Log.e(TAG, "computeFileMD5 exception: " + e.getMessage());
            if (crashlytics != null) {
                crashlytics.log("computeFileMD5 exception");
                crashlytics.recordException(e);
            }
        } finally {
            try { if (fis != null) fis.close(); } catch (Exception ignore) {}
        }
        // Reached only after an exception; the empty string makes the caller's MD5 comparison
        // fail.
        return "";
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xFF turns a negative byte into 0–255. Example: byte -1 becomes 255,
            // giving "ff", and byte 10 gives "a", padded to "0a".
            String s = Integer.toHexString(b & 0xFF);
            if (s.length() < 2) {
                sb.append("0");
            }
            sb.append(s);
        }
        // The output is uppercase, so 0x0A,0xFF becomes "0AFF".
        return sb.toString().toUpperCase();
    }

    /**
     * Returns true only when every entry extracted. On failure, files already written stay in
     * targetDir, and a later attempt for the same version overwrites them.
     */
    private static boolean unzipFile(File zipFile, File targetDir) {
        ZipInputStream zin = null;
        try {
            if (!targetDir.exists()) {
                targetDir.mkdirs();
            }
            zin = new ZipInputStream(new FileInputStream(zipFile));
            ZipEntry entry;
            byte[] buffer = new byte[4096];
            // The trailing separator keeps a sibling such as web_versions/50 from passing the
            // prefix test for web_versions/5.
            String targetPath = targetDir.getCanonicalPath() + File.separator;
            while ((entry = zin.getNextEntry()) != null) {
                File outFile = new File(targetDir, entry.getName());
                // Reject entries that would be written outside the target directory
                if (!outFile.getCanonicalPath().startsWith(targetPath)) {
                    // An entry such as "../x" resolves outside targetDir, so the exception aborts
                    // extraction and the method returns false.
                    throw new IOException("Invalid zip entry: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    outFile.mkdirs();
                } else {
                    // Parent directories are created here because a zip may list a file without a
                    // separate entry for its directory.
                    outFile.getParentFile().mkdirs();
                    try (FileOutputStream fos = new FileOutputStream(outFile)) {
                        int len;
                        // ZipInputStream.read returns -1 at the end of the current entry, not the
                        // whole archive, so this loop copies exactly one file.
                        while ((len = zin.read(buffer)) != -1) {
                            fos.write(buffer, 0, len);
                        }
                    }
                }
                zin.closeEntry();
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "unzipFile exception: " + e.getMessage());
        } finally {
            try { if (zin != null) zin.close(); } catch (Exception ignore) {}
        }
        return false;
    }

    // ------------ Returns null when the request or JSON parsing fails ------------
    private static VersionInfo fetchVersionInfo(String bDomain) {
        // Returns null on a non-200 status, a non-zero "code", or any exception, including a
        // missing "data" object, which makes the optString calls below throw.
        HttpURLConnection conn = null;
        InputStream is = null;
        try {
            // The t parameter changes on every call, so caches keyed on the URL can't return an
            // earlier response.
            String versionUrl = bDomain + "/az/vs/v2/?t=" + System.currentTimeMillis();

            URL url = new URL(versionUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("User-Agent", "TeltelioApp/1.0 (Android)");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestMethod("GET");

            if (conn.getResponseCode() != 200) {
                Log.e(TAG, "fetchVersionInfo http code: " + conn.getResponseCode());
                if (crashlytics != null) {
                    crashlytics.log("fetchVersionInfo http code: " + conn.getResponseCode());
                }
                return null;
            }

            is = conn.getInputStream();
            String content = readStreamToString(is);
            // The body is passed through AuthEncode.decode before it is parsed as JSON.
            content = AuthEncode.decode(content);

            JSONObject json = new JSONObject(content);
            int apiCode = json.optInt("code", -1);
            // A missing "code" defaults to -1 and is treated as failure, like any value other than
            // 0.
            if (apiCode != 0) {
                return null;
            }
            JSONObject data = json.optJSONObject("data");

            VersionInfo info = new VersionInfo();
            // Missing fields get defaults: version "0" (which the caller always skips), md5 ""
            // (which skips verification), and a fixed zip URL.
            info.version = data.optString("version", "0");
            info.md5 = data.optString("md5", "");
            info.zipUrl = data.optString("zipUrl", "https://updates.example/latest/web_latest.zip");

            Log.i(TAG, "fetchVersionInfo version: " + info.version);
            Log.i(TAG, "fetchVersionInfo md5: " + info.md5);
            Log.i(TAG, "fetchVersionInfo zipUrl: " + info.zipUrl);

            return info;

        } catch (Exception e) {
            Log.e(TAG, "fetchVersionInfo exception: " + e.getMessage());
            if (crashlytics != null) {
                crashlytics.log("fetchVersionInfo exception");
                crashlytics.recordException(e);
            }
        } finally {
            try { if (is != null) is.close(); } catch (Exception ignore) {}
            if (conn != null) conn.disconnect();
        }
        return null;
    }

    private static String readStreamToString(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = is.read(buf)) != -1) {
            baos.write(buf, 0, n);
        }
        // Bytes are collected before UTF-8 decoding, so a multibyte character split across two
        // 1024-byte reads is still decoded correctly.
        return baos.toString("UTF-8");
    }

    private static int getCurrentVersion(Context context) {
        SharedPreferences sp = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The application context and fixed preferences name make this read the same store that
        // tryDownloadLatest writes.
        return sp.getInt(KEY_CURRENT_VERSION, 0);
    }

    private static void setCurrentVersion(Context context, int version) {
        SharedPreferences sp = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // getCurrentWebPath sees the new version straight away.
        sp.edit().putInt(KEY_CURRENT_VERSION, version).apply();
    }
}
