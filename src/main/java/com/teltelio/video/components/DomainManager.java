/*
 * Picks a base URL that answers a ping, trying in turn the in-memory result, the URL saved in
 * SharedPreferences, and then a candidate list fetched from the first reachable bootstrap host.
 * Ping results are cached per URL in memory with separate success and failure lifetimes and a
 * tolerance of two consecutive failures. URLs reported through disableBDomain stay banned for 30
 * minutes, stored in SharedPreferences as "url,expiryMillis" strings. getAvailableBDomain lets one
 * thread detect at a time while the others wait on sLock, and it spaces detection runs at least 20
 * seconds apart. When nothing usable turns up, a rate-limited fallback re-enables the banned URL
 * whose ban ends soonest if it still passes the availability check.
 */
package com.teltelio.video.components;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static, so the caches, flags and timestamps below are shared by the whole
 * process.
 */
public class DomainManager {

    /**
     * Created on the first getAvailableBDomain call; until then every reporting call is skipped by
     * its null check.
     */
    private static FirebaseAnalytics firebaseAnalytics;
    private static FirebaseCrashlytics crashlytics;
    private static final String TAG = "DomainManager";

    private static final String GET_B_LIST_PATH = "/az/dm/b";
    /**
     * Bootstrap hosts, tried in array order; findUsableADomain uses a system property instead when
     * one is set.
     */
    private static final String[] STABLE_DOMAIN_LIST = {
            "https://node1.service.example",
            "https://node2.service.example",
            "https://node3.service.example"
    };

    private static final String PREFS_NAME = "domain_prefs";
    private static final String KEY_LAST_B_DOMAIN = "last_b_domain";
    /**
     * Each entry is "domain,endMillis"; an entry whose end has passed counts as expired and is
     * pruned by the next write.
     */
    private static final String KEY_DISABLE_B_DOMAIN = "disabled_b_domain";  // 被禁用的B域名


    /**
     * Result of the last detection, which may be null when nothing was found; read and written
     * under sLock.
     */
    private static String sCachedBDomain = null;
    /**
     * True while one thread runs detectBDomain outside the lock; other callers wait on sLock until
     * it is cleared.
     */
    private static boolean sIsDetecting = false;
    private static final Object sLock = new Object();

    /**
     * Shared gate for tryReviveDisabledDomain; starting at 0 lets the first attempt through.
     */
    private static long sLastDisabledRecheckAt = 0;
    private static final long RECHECK_DISABLED_MIN_INTERVAL_MS = 10000; // 10秒

    // === 缓存表 ===
    private static final Map<String, CheckState> sCheckCache = new HashMap<>();
    private static long sLastDetectAt = 0;      // 限频：上次开始探测的时间
    // TTL 与阈值
    private static final long SUCCESS_CACHE_MS = 2 * 60_000;   // 可用域名缓存 2 分钟
    private static final long FAIL_CACHE_MS    = 15_000;       // 不可用域名缓存 15 秒
    private static final long DETECT_COOLDOWN_MS = 20_000L;      // 检测节流 20 秒
    private static final int FAIL_THRESHOLD = 3;                // 连续失败 N 次后才剔除

    /**
     * Per-URL probe record in sCheckCache; lastCheckAt is the time the probe started, not when it
     * finished.
     */
    private static final class CheckState {
        long lastCheckAt;
        boolean lastOk;
        int consecutiveFails;
    }

    // 从禁用列表中返回“到期时间最早”的一个域名（即将解禁），无则返回 null
    private static String pickEarliestDisabledDomain(Context context) {
        // Only entries whose ban has not ended are candidates. For example, with now=100 and
        // entries "x,1000" and "y,500", it returns y; malformed entries are skipped.
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Set<String> disabledSet = prefs.getStringSet(KEY_DISABLE_B_DOMAIN, new HashSet<>());
        long now = System.currentTimeMillis();
        String bestDomain = null;
        long earliestEnd = Long.MAX_VALUE;

        for (String item : disabledSet) {
            String[] parts = item.split(",");
            if (parts.length != 2) continue;
            try {
                long end = Long.parseLong(parts[1]);
                if (end > now && end < earliestEnd) {
                    earliestEnd = end;
                    bestDomain = parts[0];
                }
            } catch (Exception ignored) {}
        }
        return bestDomain;
    }

    // 从禁用列表移除一个域名（恢复可用）
    private static void removeDisabledDomain(Context context, String domain) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Writes a fresh set instead of editing the one getStringSet returned, dropping expired,
        // malformed and all entries for the given domain at once.
        Set<String> cur = prefs.getStringSet(KEY_DISABLE_B_DOMAIN, new HashSet<>());
        long now = System.currentTimeMillis();
        Set<String> newSet = new HashSet<>();
        for (String item : cur) {
            String[] parts = item.split(",");
            if (parts.length != 2) continue;
            long end;
            try { end = Long.parseLong(parts[1]); } catch (Exception e) { continue; }
            // 仅保留仍在禁用期的项；且跳过要移除的 domain
            if (end > now && !parts[0].equals(domain)) {
                newSet.add(parts[0] + "," + end);
            }
        }
        prefs.edit().putStringSet(KEY_DISABLE_B_DOMAIN, newSet).apply();
    }

    // 在“没有可用 b 域名”时，优先尝试解禁最早到期的1把域名（有限频）
    private static String tryReviveDisabledDomain(Context context) {
        long now = System.currentTimeMillis();
        // At most one revive attempt per 10 seconds across all callers; inside that window this
        // returns null without reading preferences.
        if (now - sLastDisabledRecheckAt < RECHECK_DISABLED_MIN_INTERVAL_MS) {
            return null;
        }
        // The slot is used up before the lookup, so an attempt at t=0 that finds nothing makes a
        // call at t=5 s return null straight away.
        sLastDisabledRecheckAt = now;

        String candidate = pickEarliestDisabledDomain(context);
        if (candidate == null) return null;

        // 用缓存的可用性判断（isDomainAvailableCached）
        if (isDomainAvailableCached(candidate)) {
            removeDisabledDomain(context, candidate); // 解禁！
            // Only the persisted value is set; sCachedBDomain changes only when this result comes
            // back through detectBDomain.
            cacheBDomain(context, candidate);         // 立即作为当前可用域
            return candidate;
        }
        return null;
    }

    /**
     * 获取当前可用的 B 域名
     */
    public static String getAvailableBDomain(Context context) {
        // First-call setup, done outside any lock.
        if (firebaseAnalytics == null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(context);
            crashlytics = FirebaseCrashlytics.getInstance();
        }

        // 先走“轻读”路径（持锁读取），若已有可用缓存，直接返回
        String cachedBDomain;
        synchronized (sLock) {
            Log.e(TAG, "getAvailableBDomain: " + sCachedBDomain);
            if (crashlytics != null) {
                crashlytics.log("getAvailableBDomain: " + sCachedBDomain);
            }
            if (firebaseAnalytics != null) {
                Bundle params = new Bundle();
                params.putString("cached_b_domain", sCachedBDomain);
                firebaseAnalytics.logEvent("get_available_b_domain", params);
            }
            // Snapshot taken under the lock so the check below works on one consistent value.
            cachedBDomain = sCachedBDomain;
        }

        // The in-memory domain is reused only while it is not in the disabled list and still
        // passes the cached availability check. That check may probe it, so it runs without the
        // lock.
        if (cachedBDomain != null
                && !isBDomainDisabled(context, cachedBDomain)
                && isDomainAvailableCached(cachedBDomain)) {
            return cachedBDomain; // 直接返回缓存（带TTL）
        }

        // Rechecks under the lock, because another thread may have finished detection since the
        // snapshot.
        synchronized (sLock) {
            // 再次尝试读缓存
            if (sCachedBDomain != null
                    && !isBDomainDisabled(context, sCachedBDomain)
                    && isDomainAvailableCached(sCachedBDomain)) {
                return sCachedBDomain;
            }

            // Another thread is detecting: wait() releases sLock until the notifyAll after
            // detection. After one wake-up this caller never starts its own detection.
            if (sIsDetecting) {
                try {
                    sLock.wait();
                    // 等待被唤醒后再读一次；若依旧无可用，则这里走“解禁”
                    if (sCachedBDomain != null
                            && !isBDomainDisabled(context, sCachedBDomain)
                            && isDomainAvailableCached(sCachedBDomain)) {
                        return sCachedBDomain;
                    }
                    return tryReviveDisabledDomain(context);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that wait() cleared, so code further up the
                    // stack still sees the interrupt.
                    Thread.currentThread().interrupt();
                    Log.e(TAG, "Thread was interrupted: " + e.getMessage());

                    if (crashlytics != null) {
                        crashlytics.recordException(e);
                    }
                    if (firebaseAnalytics != null) {
                        Bundle params = new Bundle();
                        params.putString("exception_message", e.getMessage());
                        firebaseAnalytics.logEvent("exception_caught", params);
                    }

                    return tryReviveDisabledDomain(context); // 可能为 null
                }
            }

            // 节流：一定时间内不重复触发探测，只有解禁兜底
            long now = System.currentTimeMillis();
            // Cooldown counts from the start of the last detection; with one started at t=0, a
            // call at t=12 s gets only the cached or revived URL, and from t=20 s a new detection
            // may run.
            if (now - sLastDetectAt < DETECT_COOLDOWN_MS) {
                if (sCachedBDomain != null
                        && !isBDomainDisabled(context, sCachedBDomain)
                        && isDomainAvailableCached(sCachedBDomain)) {
                    return sCachedBDomain;
                }
                return tryReviveDisabledDomain(context);
            }
            // Both are set before the lock is released, so later callers see the detection and
            // wait instead of starting another.
            sLastDetectAt = now;
            sIsDetecting = true;
        }

        // 真正检测（不持锁）
        String newBDomain = detectBDomain(context);

        // The result is stored even when null, which clears the in-memory choice; notifyAll wakes
        // every thread blocked in the wait above.
        synchronized (sLock) {
            sCachedBDomain = newBDomain;
            sIsDetecting = false;
            sLock.notifyAll();
            return newBDomain;
        }
    }

    /**
     * Bans a URL for 30 minutes and forgets the saved last URL so detectBDomain cannot reuse it.
     * sCachedBDomain is left as is, but getAvailableBDomain checks the ban before reusing it.
     */
    public static void disableBDomain(Context context, String domain) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // This removal is applied at once; the same editor is then reused for the set written
        // below.
        editor.remove(KEY_LAST_B_DOMAIN).apply();
        long now = System.currentTimeMillis();
        Set<String> disabledSet = prefs.getStringSet(KEY_DISABLE_B_DOMAIN, new HashSet<>());

        // 1. 清理过期
        Set<String> updatedSet = new HashSet<>();
        for (String item : disabledSet) {
            String[] parts = item.split(",");
            if (parts.length == 2) {
                String d = parts[0];
                // An unparseable end stays 0, which is not after now, so that entry is dropped.
                long endTime = 0;
                try {
                    endTime = Long.parseLong(parts[1]);
                } catch (Exception ignored) {}
                if (endTime > now) {
                    updatedSet.add(d + "," + endTime);  // 仍在禁用期，保留
                }
            }
        }

        // 2. 添加新被禁用的
        long disableEnd = now + 30 * 60 * 1000;
        // Example: now=1,000,000 gives end 2,800,000. An earlier, still active entry for the same
        // URL is kept alongside this one, so the URL stays banned until the later end.
        updatedSet.add(domain + "," + disableEnd);

        // 3. 保存回去
        editor.putStringSet(KEY_DISABLE_B_DOMAIN, updatedSet);
        editor.apply();
    }

    /**
     * Reads preferences on every call. An entry with an unparseable end counts as not banned.
     */
    public static boolean isBDomainDisabled(Context context, String domain) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Set<String> disabledSet = prefs.getStringSet(KEY_DISABLE_B_DOMAIN, new HashSet<>());

        long now = System.currentTimeMillis();
        for (String item : disabledSet) {
            String[] parts = item.split(",");
            if (parts.length == 2) {
                String d = parts[0];
                long disableEnd = 0;
                try {
                    disableEnd = Long.parseLong(parts[1]);
                } catch (Exception ignored) {}
                if (d.equals(domain) && disableEnd > now) {
                    return true; // 当前还在禁用中
                }
            }
        }
        return false;
    }

    private static String detectBDomain(Context context) {
        // ① 先读取上次缓存的B域名，若可用就直接返回
        String cached = getCachedBDomain(context);
        // A saved URL is reused only when it is not banned and passes the cached availability
        // check, which may ping it.
        if (cached != null && !isBDomainDisabled(context, cached) && isDomainAvailableCached(cached)) {
            Log.i(TAG, "Use cached B domain: " + cached);
            return cached;
        }

        // ② 找一个A域名（顺便缓存A域名的可用与否一段时间，避免每次都ping）
        String aDomain = findUsableADomain();
        // Null means every bootstrap host has reached the failure threshold.
        if (aDomain == null) {
            Log.e(TAG, "No A domain is available.");

            if (crashlytics != null) {
                crashlytics.log("No A domain is available.");
            }
            if (firebaseAnalytics != null) {
                Bundle params = new Bundle();
                params.putString("error_message", "No A domain is available.");
                firebaseAnalytics.logEvent("domain_error", params);
            }

            return tryReviveDisabledDomain(context);
        }

        // ③ A域名可用则拉B列表，逐个尝试
        List<String> b_list = fetchBDomainList(aDomain);
        // Null comes from an HTTP, network or decode failure; an empty list comes from a response
        // without a usable list.
        if (b_list == null || b_list.isEmpty()) {
            Log.e(TAG, "fetch B domain list failed or empty.");

            if (crashlytics != null) {
                crashlytics.log("fetch B domain list failed or empty.");
            }
            if (firebaseAnalytics != null) {
                Bundle params = new Bundle();
                params.putString("error_message", "fetch B domain list failed or empty.");
                firebaseAnalytics.logEvent("domain_error", params);
            }

            return tryReviveDisabledDomain(context);
        }

        // The server's order sets priority; the first URL that is not banned and passes is saved
        // for the next detection.
        for (String d : b_list) {
            // 若此B被临时封禁，跳过
            if (d == null || isBDomainDisabled(context, d)) continue;
            // 用缓存的可用性判断（命中缓存则不会每次都ping）
            if (isDomainAvailableCached(d)) {
                cacheBDomain(context, d);
                Log.i(TAG, "Found usable B domain: " + d);
                return d;
            }
        }

        Log.e(TAG, "All B domain in the list are not available.");
        if (crashlytics != null) {
            crashlytics.log("All B domain in the list are not available.");
        }
        if (firebaseAnalytics != null) {
            Bundle params = new Bundle();
            params.putString("error_message", "All B domain in the list are not available.");
            firebaseAnalytics.logEvent("domain_error", params);
        }

        return tryReviveDisabledDomain(context);
    }

    /**
     * Null when nothing was saved yet or after disableBDomain removed it.
     */
    private static String getCachedBDomain(Context context) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KEY_LAST_B_DOMAIN, null);
    }

    private static void cacheBDomain(Context context, String domain) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString(KEY_LAST_B_DOMAIN, domain).apply();
    }

    /**
     * 找一个当前可用的 A 域名
     */
    private static String findUsableADomain() {
        // The array order sets the priority. Because of the failure threshold, the first domain
        // keeps being returned through its first two failed probes.
        // The setting teltelio.a_domains, a comma-separated list, replaces the built-in A domains.
        String setting = System.getProperty("teltelio.a_domains");
        // Property entries are split on commas and used exactly as written, without trimming.
        for (String domain : setting != null ? setting.split(",") : STABLE_DOMAIN_LIST) {
            if (isDomainAvailableCached(domain)) {
                return domain;
            }
        }
        return null;
    }

    /**
     * Example with one host: a first failed ping sets consecutiveFails=1 and still returns true,
     * and for 15 s the cache answers true. A second failed ping after that returns true again. The
     * third consecutive failure returns false until the next ping; any success resets the count.
     */
    private static boolean isDomainAvailableCached(String domain) {
        // Captured before the probe, so both TTLs are measured from the probe's start.
        final long now = System.currentTimeMillis();
        final long ttl;
        synchronized (sLock) {
            // 命中缓存且未过期，直接返回（注意：失败只在达到阈值时才算不可用）
            CheckState st = sCheckCache.get(domain);
            if (st != null) {
                ttl = st.lastOk ? SUCCESS_CACHE_MS : FAIL_CACHE_MS;
                if (now - st.lastCheckAt < ttl) {
                    // consecutiveFails > 0 excludes a record whose last result was a success.
                    if (!st.lastOk && st.consecutiveFails > 0 && st.consecutiveFails < FAIL_THRESHOLD) {
                        return true; // 还没到失败阈值，继续视为可用
                    }
                    return st.lastOk;
                }
            }
        }

        // 过期或无缓存，探测一次（耗时操作不持锁）
        boolean ok = isDomainAvailable(domain);

        // 更新缓存
        synchronized (sLock) {
            // Records are created on the first probe of a URL and kept for the life of the
            // process.
            CheckState st = sCheckCache.get(domain);
            if (st == null) {
                st = new CheckState();
                sCheckCache.put(domain, st);
            }
            st.lastCheckAt = now;
            st.lastOk = ok;

            if (ok) {
                st.consecutiveFails = 0;
            } else {
                st.consecutiveFails = Math.min(st.consecutiveFails + 1, 1000); // 防止溢出
            }

            // 未达阈值仍返回 true（避免抖动）；达到阈值才真正返回 false
            if (!ok && st.consecutiveFails < FAIL_THRESHOLD) {
                // Failures below the threshold are reported as available, so one timeout does not
                // switch URLs.
                return true;
            }
            return ok;
        }
    }

    /**
     * 简单 ping 某个域名的 /az/ping 接口
     */
    private static boolean isDomainAvailable(String domain) {

        HttpURLConnection con = null;
        try {
            // The ping path is appended directly to the stored URL.
            URL url = new URL(domain + "/az/ping");
            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(4000);
            con.setReadTimeout(4000);
            con.setRequestMethod("GET");
            int code = con.getResponseCode();
            // Only 200 counts as available; any other status returns false without being logged.
            return (code == HttpURLConnection.HTTP_OK);
        } catch (Exception e) {
            Log.e(TAG, "Domain not available: " + domain + ", err=" + e.getMessage());

            // Crashlytics 和 Analytics
            if (crashlytics != null) {
                crashlytics.recordException(e);
                String errorMsg = "Domain unavailable: " + domain;
                crashlytics.log(errorMsg);
                // Analytics is reached only inside the Crashlytics check, since both instances are
                // created together.
                if (firebaseAnalytics != null) {
                    Bundle params = new Bundle();
                    params.putString("domain", domain);
                    firebaseAnalytics.logEvent("domain_unavailable", params);
                }
            }

            return false;
        } finally {
            if (con != null) con.disconnect();
        }
    }

    /**
     * 从 A 域名拿 B 域名列表 (GET /az/dm/b)
     */
    private static List<String> fetchBDomainList(String aDomain) {
        HttpURLConnection con = null;
        try {
            URL url = new URL(aDomain + GET_B_LIST_PATH);
            con = (HttpURLConnection) url.openConnection();
            // Redirects are followed, so a redirected 200 response also counts as success.
            con.setInstanceFollowRedirects(true);
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);
            con.setRequestMethod("GET");

            int code = con.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "fetchBDomainList http code: " + code);

                if (crashlytics != null) {
                    String msg = "fetchBDomainList http code: " + code;
                    crashlytics.log(msg);
                    if (firebaseAnalytics != null) {
                        Bundle params = new Bundle();
                        params.putInt("http_code", code);
                        firebaseAnalytics.logEvent("fetch_bdomain_http_error", params);
                    }
                }

                return null;
            }

            String body = readStreamToString(con);
            // The raw body passes through AuthEncode.decode before JSON parsing; a decode
            // exception lands in the catch and yields null.
            body = AuthEncode.decode(body);
            // 解析 JSON
            return parseBDomainListFromJson(body);

        } catch (Exception e) {
            Log.e(TAG, "fetchBDomainList error: " + e.getMessage());

            if (crashlytics != null) {
                crashlytics.recordException(e);
                if (firebaseAnalytics != null) {
                    Bundle params = new Bundle();
                    params.putString("exception_message", e.getMessage());
                    firebaseAnalytics.logEvent("exception_caught", params);
                }
            }

            return null;
        } finally {
            if (con != null) con.disconnect();
        }
    }

    /**
     * 解析服务器返回的 B 域名列表
     * data = [ "https://...", ... ]
     */
    private static List<String> parseBDomainListFromJson(String json) {
        List<String> list = new ArrayList<>();
        try {
            JSONObject root = new JSONObject(json);
            // A missing or non-zero code leaves the list empty, which detectBDomain treats as a
            // failed fetch.
            if (root.optInt("code", -1) == 0) {
                JSONArray arr = root.optJSONArray("data"); // 注意这里是 data 本身就是数组
                // A missing "data" array makes requireNonNull throw; the catch then returns an
                // empty list.
                for (int i = 0; i < Objects.requireNonNull(arr).length(); i++) {
                    String u = arr.optString(i);
                    // Keeps only entries starting with "http", in server order.
                    if (u != null && u.startsWith("http")) {
                        list.add(u);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "parseBDomainListFromJson: " + e.getMessage());

            if (crashlytics != null) {
                crashlytics.recordException(e);
                if (firebaseAnalytics != null) {
                    Bundle params = new Bundle();
                    params.putString("exception_message", e.getMessage());
                    firebaseAnalytics.logEvent("exception_caught", params);
                }
            }
        }
        return list;
    }

    /**
     * 读取 InputStream 内容到字符串（适用于返回不大的 JSON）
     */
    private static String readStreamToString(HttpURLConnection conn) {
        try {
            StringBuilder sb = new StringBuilder();
            byte[] buffer = new byte[1024];
            try (InputStream is = conn.getInputStream()) {
                int len;
                while ((len = is.read(buffer)) != -1) {
                    // Each chunk is turned into text with the platform default charset, one read
                    // at a time.
                    sb.append(new String(buffer, 0, len));
                }
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            // 处理异常并上报

            if (crashlytics != null) {
                crashlytics.recordException(e);
                if (firebaseAnalytics != null) {
                    Bundle params = new Bundle();
                    params.putString("exception_message", e.getMessage());
                    firebaseAnalytics.logEvent("exception_caught", params);
                }
            }

            // On any read error this returns an empty string instead of throwing, and
            // fetchBDomainList still passes it on to decoding and parsing.
            return "";
        }
    }
}
