/*
 * Hosts the Cordova app. It loads the launch URL, enables cookies, DOM storage and JavaScript on
 * the engine's WebView, and exposes a bridge that lets page scripts write cookies. When the launch
 * intent asks for a background start, the task is sent behind other apps.
 */
package ru.brinero.neirobit;

import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // This must run before any WebView or CookieManager is created, which is why it comes
        // before super.onCreate.
        CookieManager.setAcceptFileSchemeCookies(true);
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);

        // appView is only available after super.onCreate and loadUrl, and the cast holds only when
        // the engine's view is an android WebView.
        WebView webView = (WebView) appView.getEngine().getView();
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // Добавляем интерфейс
        webView.addJavascriptInterface(new CookieSaver(), "AndroidCookieSaver");
        // Writes the cookie store to disk now rather than waiting for the WebView to do it later.
        CookieManager.getInstance().flush();

        // Если передан флаг "запуск в фоне", сразу сворачиваем приложение
        Bundle extras = getIntent().getExtras();
        // The intent may carry no extras, so the null check comes first; a missing flag defaults
        // to false.
        if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }
    }

    // Интерфейс для сохранения кук из JS: только для адресов, куда приложению можно переходить
    public class CookieSaver {
        @JavascriptInterface
        public void save(String url, String cookie) {
            // JavascriptInterface methods run on a WebView background thread. URLs outside
            // Cordova's allow-navigation rules are dropped without any error reaching the script.
            if (!appView.getPluginManager().shouldAllowNavigation(url)) {
                return;
            }
            CookieManager.getInstance().setCookie(url, cookie);
            // Persists the cookie at once, so it survives if the process is killed right after the
            // call.
            CookieManager.getInstance().flush();
        }
    }
}
