/*
 * Exercises the CookieKeeper Cordova plugin inside a launched MainActivity. The plugin reads the
 * comma-separated CookieKeeperUrls preference and puts backed-up cookies back into CookieManager
 * as soon as Cordova adds it. On pause it writes each URL's cookies as JSON to a file in the
 * no-backup directory. keep sets the preference and registers a fresh plugin instance, so a test
 * prepares the backup file or the live cookies first and then calls keep. savedCookies waits for
 * the written file, checks its version and returns the per-URL map. Two private static parsing
 * rules are also called directly by reflection.
 */
package ru.brinero.neirobit;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.webkit.CookieManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import ru.brinero.plugins.cookiekeeper.CookieKeeperPlugin;

@RunWith(RobolectricTestRunner.class)
public class CookieKeeperPluginTest {

    private static final String HTTPS = "https://a.example";
    private static final String HTTP = "http://b.example";
    /**
     * Attributes the plugin appends to each cookie it saves: path /, max-age 2592000 seconds (30
     * days) and SameSite lax; HTTPS cookies also get "; secure".
     */
    private static final String KEPT = "; path=/; max-age=2592000; samesite=lax";

    /**
     * Files in the no-backup directory are left out of Android's automatic backup.
     */
    private final File backup =
            new File(RuntimeEnvironment.getApplication().getNoBackupFilesDir(), "brinero_cookies.json");
    private final CookieManager cookies = CookieManager.getInstance();
    /**
     * Each test gets its own foreground launch, made when JUnit creates the test instance.
     */
    private final ActivityController<MainActivity> controller = MainActivityTest.launch(false);

    /** Has Cordova create CookieKeeper anew in the launched app, with these CookieKeeperUrls. */
    private void keep(String urls) {
        CordovaWebView cordova = MainActivityTest.cordova(controller.get());
        // The preference is set before the plugin is added, so the new instance finds it in place
        // when Cordova starts it.
        cordova.getPreferences().set("CookieKeeperUrls", urls);
        cordova.getPluginManager().addService(new PluginEntry("CookieKeeper", new CookieKeeperPlugin()));
    }

    private static List<String> list(JSONObject saved, String url) throws Exception {
        List<String> list = new ArrayList<>();
        // getJSONArray throws JSONException when the URL has no entry, which fails the test.
        for (int i = 0; i < saved.getJSONArray(url).length(); i++) list.add(saved.getJSONArray(url).getString(i));
        return list;
    }

    private JSONObject savedCookies() throws Exception {
        // Polls up to 100 times at 50 ms, about five seconds; if the file never appears,
        // readAllBytes throws and the test fails.
        for (int i = 0; i < 100 && !backup.exists(); i++) Thread.sleep(50); // pause backs up on a pool thread
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(backup.toPath()), UTF_8));
        // The top-level "v" is the backup format version, expected to be 1.
        assertEquals(1, saved.getInt("v"));
        return saved.getJSONObject("cookies");
    }

    @Test
    public void pauseBacksUpEachUrlsCookiesAndAnUnchangedSetIsNotWrittenAgain() throws Exception {
        // Whitespace after the comma in the URL list is tolerated; the next test uses none.
        keep(HTTPS + ", " + HTTP);
        cookies.setCookie(HTTPS, "sid=1");
        cookies.setCookie(HTTPS, "lang=ru");
        cookies.setCookie(HTTP, "uid=7");
        controller.pause();

        JSONObject saved = savedCookies();
        // Cookies keep the order CookieManager returns them in; only the HTTPS URL gets ";
        // secure".
        assertEquals(Arrays.asList("sid=1" + KEPT + "; secure", "lang=ru" + KEPT + "; secure"), list(saved, HTTPS));
        assertEquals(Arrays.asList("uid=7" + KEPT), list(saved, HTTP));

        // Deleting the file and then running stop and destroy with the same cookies shows that an
        // unchanged set is not written again, because the file stays absent.
        backup.delete();
        controller.stop().destroy();
        assertFalse(backup.exists());
    }

    @Test
    public void startRestoresOnlyLostCookiesAndAnUnreadableUrlKeepsItsCopy() throws Exception {
        // The prepared backup has a Domain equal to the host on one HTTPS cookie, a leading-dot
        // Domain on the HTTP one, and a third URL that CookieKeeperUrls does not list.
        Files.write(backup.toPath(), ("{\"v\":1,\"cookies\":{"
                + "\"" + HTTPS + "\":[\"sid=old; Domain=a.example; path=/\",\"lang=ru; path=/\"],"
                + "\"" + HTTP + "\":[\"uid=7; Domain=.b.example\"],"
                + "\"https://other.example\":[\"x=1\"]}}").getBytes(UTF_8));
        // A live sid cookie is already set, so the restore must leave it alone and add only the
        // missing lang cookie, giving "sid=live; lang=ru".
        cookies.setCookie(HTTPS, "sid=live");
        keep(HTTPS + "," + HTTP);
        assertEquals("sid=live; lang=ru", cookies.getCookie(HTTPS));
        assertEquals("uid=7", cookies.getCookie(HTTP));
        // Backup entries for URLs outside the preference are ignored.
        assertNull(cookies.getCookie("https://other.example"));

        // After clearing, the HTTP URL has no live cookies. Its saved entry must stay exactly as
        // the old backup had it, while the HTTPS entry is replaced by the new cookie.
        cookies.removeAllCookies(null);
        cookies.setCookie(HTTPS, "sid=new");
        // Deleted so savedCookies waits for the new write instead of reading the prepared file.
        backup.delete();
        controller.pause().stop().destroy();
        JSONObject saved = savedCookies();
        assertEquals(Arrays.asList("sid=new" + KEPT + "; secure"), list(saved, HTTPS));
        assertEquals(Arrays.asList("uid=7; Domain=.b.example"), list(saved, HTTP));
    }

    @Test
    public void emptyUrlsTurnBackupOff() {
        // An empty preference turns backup off, so even the full pause, stop and destroy sequence
        // writes no file.
        keep("");
        cookies.setCookie(HTTPS, "sid=1");
        controller.pause().stop().destroy();
        assertFalse(backup.exists());
    }

    private static String call(String rule, String value) {
        // The rule is found by name with one String parameter, so renaming or changing a rule's
        // signature breaks these calls only at run time.
        return ReflectionHelpers.callStaticMethod(CookieKeeperPlugin.class, rule, ClassParameter.from(String.class, value));
    }

    @Test
    public void cookieNamesAndHostOnlyDomains() {
        // The name is the trimmed text before the first '=', and a first segment without '=' gives
        // "".
        assertEquals("sid", call("cookieName", " sid=a=b"));
        assertEquals("", call("cookieName", "flag; path=/"));
        // A Domain without a leading dot is removed with its separator, whatever its letter case;
        // a leading-dot domain is kept as written, even with no space after the semicolon.
        assertEquals("sid=1; path=/; secure", call("stripHostOnlyDomain", "sid=1; Domain=a.example; path=/; secure"));
        assertEquals("sid=1; domain=.a.example", call("stripHostOnlyDomain", "sid=1;domain=.a.example"));
    }
}
