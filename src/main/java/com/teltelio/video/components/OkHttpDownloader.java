/*
 * Runs one asynchronous GET per downloadToStream call and copies the body into the caller's
 * OutputStream, reporting progress through ProgressListener. When a resume temp file is given, its
 * length serves as the resume offset: it is sent as a Range header, and after each chunk the
 * file's length is set to the bytes written so far. Only the temp file's length is changed here,
 * never its bytes. onStart fires on the caller's thread before the call is queued; later callbacks
 * come from OkHttp's thread and end with onSuccess, onError or onCancelled.
 */
package com.teltelio.video.components;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 支援：
 * - GET
 * - 自訂 headers
 * - 進度回呼（bytesDone/total）
 * - 取消（Call.cancel）
 * - 保存到指定 OutputStream（例如 ContentResolver）
 *
 * 注意：下載過程的回呼會在 OkHttp 的背景執行緒觸發；請自行將 UI 更新切回主緒（runOnUiThread）。
 */
public class OkHttpDownloader {
    private static final String TAG = "OkHttpDownloader";

    private final OkHttpClient client;

    public OkHttpDownloader() {
        // Connection takes up to 20 s; 60 s is the allowed gap between reads or writes, not a
        // limit on the whole download. OkHttp retries failed connection attempts itself.
        this.client = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();
    }

    public interface ProgressListener {
        /**
         * @param totalLength 可能為 -1 當 Content-Length 未知
         */
        void onStart(long alreadyBytes, long totalLength, boolean isResume);

        void onProgress(long bytesDone, long totalLength);

        void onSuccess();

        void onError(Throwable e);

        void onCancelled();
    }

    /**
     * 依需求下載。若 resumeTempFile 已有內容，會以其大小送出 Range 接續下載。
     *
     * @param url            原始 URL
     * @param headers        額外 headers（可為 null）
     * @param out            目的地串流（收到回應後，本函式會在處理結束時關閉）
     * @param resumeTempFile 若要續傳，傳非 null 的暫存檔（每次寫入後會把檔長同步成已寫量）
     * @param listener       進度/結果回呼
     * @return OkHttp Call，可用來取消（call.cancel()）
     */
    public Call downloadToStream(String url,
                                 Map<String, String> headers,
                                 OutputStream out,
                                 File resumeTempFile,
                                 ProgressListener listener
    ) throws Exception {
        // A null or missing temp file means offset 0, which gives a plain full GET with no Range.
        long alreadyBytes = 0L;
        if (resumeTempFile != null && resumeTempFile.exists()) {
            alreadyBytes = resumeTempFile.length();
        }
        if (alreadyBytes < 0L) {
            alreadyBytes = 0L;
        }

        // 純 Log Debug
        Log.e(TAG, "downloadToStream begin url=" + url
                + " already=" + alreadyBytes
                + " resumeTempFile=" + (resumeTempFile == null ? "null" : resumeTempFile.getAbsolutePath()));

        Request.Builder rb = new Request.Builder().url(url);

        // 1) 套入自訂 headers
        Headers.Builder hb = new Headers.Builder();
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                // Entries with a null key or value are dropped, since Headers.Builder.add rejects
                // nulls.
                if (e.getKey() != null && e.getValue() != null) {
                    hb.add(e.getKey(), e.getValue());
                }
            }
        }
        // 預設下載走 GET
        rb.get().headers(hb.build());

        // 2) 斷點續傳（若暫存檔已有內容）
        if (alreadyBytes > 0) {
            // Range is added after headers(), which replaces the whole header set, so it survives.
            // For example, a temp file of 1048576 bytes sends "bytes=1048576-".
            rb.addHeader("Range", "bytes=" + alreadyBytes + "-");
        }

        Request req = rb.build();

        // 純 Log Debug
        Log.e(TAG, "request headers=" + req.headers().toString().replace("\n", " | "));

        Call call = client.newCall(req);

        // 進度開始
        listener.onStart(alreadyBytes, -1L, alreadyBytes > 0);

        final long initialOffset = alreadyBytes;

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                // A failure that follows cancel() is reported as a cancellation, not as an error.
                if (c.isCanceled()) {
                    listener.onCancelled();
                } else {
                    listener.onError(e);
                }
            }

            @Override
            public void onResponse(Call c, Response resp) {
                InputStream in = null;
                // Counting starts at the offset, so progress and totals cover the whole file, not
                // just this response.
                long wrote = initialOffset;
                long totalLen = -1L;

                try {
                    // 非 2xx
                    if (!resp.isSuccessful()) {
                        throw new IOException("HTTP " + resp.code());
                    }
                    // A server that ignores Range answers 200 with the whole body, so the download
                    // starts again from byte 0 over the emptied temp file.
                    if (initialOffset > 0 && resp.code() != 206) {
                        wrote = 0;
                        // resumeTempFile is non-null here, since a positive offset only comes from
                        // an existing temp file.
                        try (RandomAccessFile raf = new RandomAccessFile(resumeTempFile, "rw")) {
                            raf.setLength(0);
                        }
                    }

                    ResponseBody body = resp.body();
                    if (body == null) {
                        throw new IOException("empty body");
                    }

                    // e.g., application/octet-str..., video/MP2T...
                    String contentType = body.contentType() == null ? "" : body.contentType().toString();

                    long len = body.contentLength();
                    String contentRange = resp.header("Content-Range"); // e.g., bytes 12345-999999/1000000
                    // 純 Log Debug
                    Log.e(TAG, "response code=" + resp.code()
                            + " contentType=" + contentType
                            + " contentLen=" + len
                            + " contentRange=" + contentRange);

                    // 嘗試從 Content-Range 解析總長度（Slash 後面）
                    // 若是 206，且本次回來的 len 是剩餘長度，總長度就是 initialOffset + len
                    if (contentRange != null) {
                        // The total comes from the part after the last slash: "bytes
                        // 12345-999999/1000000" gives 1000000. A "*" or non-numeric total leaves
                        // -1.
                        int slash = contentRange.lastIndexOf('/');
                        if (slash > 0 && slash + 1 < contentRange.length()) {
                            String totalStr = contentRange.substring(slash + 1).trim();
                            try {
                                if (!"*".equals(totalStr)) {
                                    totalLen = Long.parseLong(totalStr);
                                }
                            } catch (Exception ignore) {
                            }
                        }
                    }
                    if (totalLen <= 0) {
                        // 某些伺服器沒回 Content-Range，就以 Content-Length + 初始偏移估
                        totalLen = len > 0 && wrote > 0 ? wrote + len : len;
                    }

                    final byte[] buf = new byte[64 * 1024];
                    int n;
                    long lastLog = System.currentTimeMillis();

                    in = body.byteStream();

                    while ((n = in.read(buf)) != -1) {
                        // 支援取消
                        if (c.isCanceled()) throw new InterruptedIOException("cancelled");
                        out.write(buf, 0, n);
                        wrote += n;

                        // 若有 tempFile 就順手把檔長同步成 wrote（利於續傳）
                        if (resumeTempFile != null) {
                            // The temp file is reopened and resized after every chunk, so an
                            // interrupted download leaves its length equal to what reached out.
                            ensureParent(resumeTempFile);
                            try (RandomAccessFile raf = new RandomAccessFile(resumeTempFile, "rw")) {
                                raf.setLength(wrote); // 讓檔長 = 已寫量
                            }
                        }

                        // 回報進度（用最接近的 totalLen；未知則 -1）
                        listener.onProgress(wrote, totalLen);

                        // 1秒節流 log（安卓 log 很怕刷太快）
                        long now = System.currentTimeMillis();
                        if (now - lastLog >= 1000) {
                            // 純 Log Debug
                            Log.e(TAG, "progress soFar=" + wrote + " total=" + totalLen);
                            lastLog = now;
                        }
                    }

                    // Both streams are closed again in finally; closing twice is harmless because
                    // those errors are ignored.
                    in.close();
                    out.flush();
                    // 純 Log Debug
                    Log.e(TAG, "download success soFar=" + wrote + " total=" + totalLen);
                    listener.onSuccess();

                } catch (Throwable t) {

                    // 純 Log Debug
                    Log.e(TAG, "download error/cancelled: " + t, t);
                    // Covers both cancels that OkHttp reports and the InterruptedIOException
                    // thrown by the read loop. Any other throwable, including a non-2xx status or
                    // a missing body, goes to onError.
                    if (c.isCanceled() || "cancelled".equalsIgnoreCase(t.getMessage())) {
                        listener.onCancelled();
                    } else {
                        listener.onError(t);
                    }
                } finally {
                    try {
                        if (in != null) in.close();
                    } catch (Exception ignore) {
                    }
                    try {
                        // out is closed on every path once a response arrives, including errors,
                        // as the method's contract states. It is not closed when onFailure runs
                        // instead.
                        out.close();
                    } catch (Exception ignore) {
                    }
                    // Closing the response releases the connection back to OkHttp's pool.
                    resp.close();
                }
            }
        });

        return call;
    }

    /**
     * Creates missing parent directories before RandomAccessFile opens the temp file, and ignores
     * whether mkdirs succeeded.
     */
    private static void ensureParent(File f) {
        File p = f.getParentFile();
        if (p != null && !p.exists()) //noinspection ResultOfMethodCallIgnored
            p.mkdirs();
    }
}
