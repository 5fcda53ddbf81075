/*
 * Keeps a file copy of the WebView cookies for the URLs listed in the CookieKeeperUrls preference
 * and writes back any that the WebView has lost. pluginInitialize parses the list, restores once
 * from the file and starts a five-minute timer. Page finishes, pause, stop and the timer queue
 * backups on the Cordova thread pool, while onDestroy cancels the timer and backs up
 * synchronously. restore and backup are synchronized and share savedCookies and lastSavedJson.
 * With an empty preference, backupFile stays null and every backup returns at once.
 */
package ru.brinero.plugins.cookiekeeper;

import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.webkit.CookieManagerCompat;
import androidx.webkit.WebViewFeature;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;

public class CookieKeeperPlugin extends CordovaPlugin {

    private static final String TAG = "CookieKeeper";
    private static final String PREF_URLS = "CookieKeeperUrls";
    private static final String BACKUP_FILE_NAME = "brinero_cookies.json";
    /**
     * 5 × 60 × 1000 = 300000 ms between timer-driven backups.
     */
    private static final long PERIODIC_BACKUP_MS = 5 * 60 * 1000L;
    // Атрибуты для cookies, прочитанных строкой через getCookie(): срок 30 дней.
    private static final String FALLBACK_ATTRIBUTES = "; path=/; max-age=2592000; samesite=lax";
    /**
     * Written under the key "v"; restore reads only "cookies" and does not check this value.
     */
    private static final int BACKUP_FORMAT_VERSION = 1;

    /**
     * Bound to the main looper, so the timer runs on the main thread; it only queues the backup,
     * which then runs on the pool.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<String> urls = new ArrayList<>();

    private AtomicFile backupFile;
    /**
     * Per-URL arrays from the last successful write or restore, used as the fallback for a URL
     * that reads back empty.
     */
    private JSONObject savedCookies = new JSONObject();
    /**
     * The exact text last written or read. After a restore it matches the file, so an unchanged
     * first backup skips the write.
     */
    private String lastSavedJson;

    private final Runnable periodicBackup = new Runnable() {
        @Override
        public void run() {
            backupAsync("periodic");
            // Re-posting itself makes the task repeat until onDestroy removes it.
            handler.postDelayed(this, PERIODIC_BACKUP_MS);
        }
    };

    @Override
    protected void pluginInitialize() {
        String urlString = preferences.getString(PREF_URLS, "");
        // An empty preference splits into a single empty string, which the check below discards,
        // leaving urls empty.
        for (String url : urlString.split(",")) {
            if (!(url = url.trim()).isEmpty()) {
                urls.add(url);
            }
        }
        if (urls.isEmpty()) {
            Log.w(TAG, "preference " + PREF_URLS + " is empty, cookie backup disabled");
            return;
        }

        // no_backup: файл не попадает в системный бэкап Android
        backupFile = new AtomicFile(new File(cordova.getContext().getNoBackupFilesDir(), BACKUP_FILE_NAME));

        // Restore runs before the timer starts, so the first backup compares against the restored
        // state.
        restore();
        handler.postDelayed(periodicBackup, PERIODIC_BACKUP_MS);
    }

    @Override
    public Object onMessage(String id, Object data) {
        // Cordova sends the onPageFinished message after each page load; every other message id is
        // ignored.
        if ("onPageFinished".equals(id)) {
            backupAsync("page finished");
        }
        return null;
    }

    @Override
    public void onPause(boolean multitasking) {
        backupAsync("pause");
    }

    @Override
    public void onStop() {
        backupAsync("stop");
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(periodicBackup);
        // Runs on the calling thread, not the pool, so the write finishes before teardown
        // continues; this can block the main thread.
        backup("destroy");
    }


    private synchronized void restore() {
        String data = readBackup();
        if (data == null) {
            Log.i(TAG, "no backup yet");
            return;
        }
        try {
            // If the "cookies" key is missing, nothing is restored. Malformed JSON throws and ends
            // up in the catch below.
            JSONObject cookies = new JSONObject(data).optJSONObject("cookies");
            if (cookies == null) return;
            savedCookies = cookies;
            lastSavedJson = data;

            CookieManager cookieManager = CookieManager.getInstance();
            List<String> restored = new ArrayList<>();
            // Восстанавливаем только куки, имён которых WebView уже не знает.
            for (String url : urls) {
                JSONArray list = cookies.optJSONArray(url);
                if (list == null) continue;
                // add returns false for a name the WebView already has or one restored earlier in
                // this list. Example: WebView holds "sid=1" and the backup has ["sid=0; path=/",
                // "lang=ru; path=/"], so only lang is set.
                Set<String> present = cookieNames(cookieManager.getCookie(url));
                for (int i = 0; i < list.length(); i++) {
                    String stored = list.optString(i, "");
                    String name = cookieName(stored);
                    if (!name.isEmpty() && present.add(name)) {
                        // Domain без точки убираем, чтобы кука осталась привязанной к хосту.
                        cookieManager.setCookie(url, stripHostOnlyDomain(stored));
                        restored.add(name);
                    }
                }
            }
            if (restored.isEmpty()) {
                Log.i(TAG, "cookies are intact");
            } else {
                // The store is flushed only when at least one cookie was set.
                cookieManager.flush();
                Log.w(TAG, "WebView lost cookies, restored from backup: " + restored);
            }
        } catch (Exception e) {
            Log.e(TAG, "restore failed", e);
        }
    }

    private void backupAsync(String reason) {
        // backupFile is null when no URLs are configured, so no work is queued.
        if (backupFile == null) return;
        cordova.getThreadPool().execute(() -> backup(reason));
    }

    private synchronized void backup(String reason) {
        if (backupFile == null) return;
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            // Flushing first makes the cookies being read match what is on disk.
            cookieManager.flush();

            JSONObject cookies = new JSONObject();
            for (String url : urls) {
                List<String> list = readCookies(cookieManager, url);
                // An empty read keeps the earlier copy, so cookies cleared in the WebView stay in
                // the backup file.
                if (!list.isEmpty()) {
                    cookies.put(url, new JSONArray(list));
                } else if (savedCookies.has(url)) {
                    // куки не прочитались — оставляем прежнюю копию
                    cookies.put(url, savedCookies.get(url));
                }
            }

            String json = new JSONObject()
                    .put("v", BACKUP_FORMAT_VERSION)
                    .put("cookies", cookies)
                    .toString();

            // Identical text means nothing changed, so the file write and the state update are
            // both skipped.
            if (json.equals(lastSavedJson)) return; // не пишем на диск без изменений

            writeBackup(json);
            // State is updated only after a successful write; if the write throws, the next backup
            // compares against the old text and tries again.
            savedCookies = cookies;
            lastSavedJson = json;
            Log.d(TAG, "backup saved (" + reason + ")");
        } catch (Exception e) {
            Log.e(TAG, "backup failed (" + reason + ")", e);
        }
    }

    // Куки берут через GET_COOKIE_INFO (полные cookie-info), фоллбэк — распиливание строки getCookie().
    private static List<String> readCookies(CookieManager cookieManager, String url) {
        // GET_COOKIE_INFO returns full Set-Cookie strings that include their attributes, so they
        // can be restored as they were.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.GET_COOKIE_INFO)) {
            return new ArrayList<>(CookieManagerCompat.getCookieInfo(cookieManager, url));
        }

        List<String> result = new ArrayList<>();
        String cookies = cookieManager.getCookie(url);
        if (cookies == null) return result;

        // getCookie gives only name=value pairs, so attributes are appended. For an https URL,
        // "a=1; b=2" becomes "a=1; path=/; max-age=2592000; samesite=lax; secure" and "b=2; …"
        // with the same attributes.
        String attributes = FALLBACK_ATTRIBUTES + (url.startsWith("https:") ? "; secure" : "");
        Set<String> seen = new HashSet<>(); // getCookie может вернуть дубль имени с разными path
        for (String pair : cookies.split(";")) {
            pair = pair.trim();
            String name = cookieName(pair);
            // Only the first pair for each name is kept, and parts without '=' are skipped.
            if (!name.isEmpty() && seen.add(name)) {
                result.add(pair + attributes);
            }
        }
        return result;
    }

    private static Set<String> cookieNames(String cookies) {
        Set<String> names = new HashSet<>();
        if (cookies == null) return names;
        for (String pair : cookies.split(";")) {
            String name = cookieName(pair);
            if (!name.isEmpty()) names.add(name);
        }
        return names;
    }

    private static String cookieName(String nameValue) {
        int semicolon = nameValue.indexOf(';'); // на случай полного Set-Cookie: имя до первого ';'
        if (semicolon >= 0) nameValue = nameValue.substring(0, semicolon);
        int equals = nameValue.indexOf('=');
        // A part with no '=' returns "", which every caller treats as "no name" and skips.
        return equals >= 0 ? nameValue.substring(0, equals).trim() : "";
    }

    /**
     * Убирает атрибут Domain из Set-Cookie, если домен не начинается с точки.
     * Куку без атрибута Domain WebView привязывает к ХОСТУ, а не к домену.
     */
    private static String stripHostOnlyDomain(String setCookie) {
        // Example: "sid=1; Domain=example.com; Path=/" becomes "sid=1; Path=/", while
        // "Domain=.example.com" is kept. Empty parts, such as one left by a trailing ';', are
        // dropped.
        String[] attributes = setCookie.split(";");
        StringBuilder result = new StringBuilder(attributes[0].trim()); // имя=значение
        for (int i = 1; i < attributes.length; i++) {
            String attribute = attributes[i].trim();
            boolean hostOnly = attribute.regionMatches(true, 0, "domain=", 0, 7)
                    && !attribute.substring(7).trim().startsWith(".");
            if (!attribute.isEmpty() && !hostOnly) {
                result.append("; ").append(attribute);
            }
        }
        return result.toString();
    }

    private String readBackup() {
        try {
            return new String(backupFile.readFully(), StandardCharsets.UTF_8);
        } catch (FileNotFoundException ignored) {
        } catch (IOException e) {
            Log.e(TAG, "read backup failed", e);
        }
        return null;
    }

    private void writeBackup(String json) throws IOException {
        FileOutputStream stream = backupFile.startWrite(); // атомарная запись: при ошибке прежний файл остаётся
        try {
            stream.write(json.getBytes(StandardCharsets.UTF_8));
            backupFile.finishWrite(stream);
        } catch (IOException e) {
            // failWrite discards the partial write. The rethrow reaches backup's catch, so
            // savedCookies and lastSavedJson are left unchanged.
            backupFile.failWrite(stream);
            throw e;
        }
    }
}
