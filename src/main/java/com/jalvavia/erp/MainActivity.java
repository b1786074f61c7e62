/*
 * Shows the portal in a WebView and, after each page load, copies the portal host's cookies into
 * the shared preferences that the background code reads. When those cookies hold a session id, it
 * asks AlertWorker for an immediate check and starts StaffService. On create it also schedules the
 * alert work, asks for notification permission on API 33 and later, and opens the URL carried by
 * the launching intent, or HOME if there is none.
 */
package com.jalvavia.erp;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.window.OnBackInvokedDispatcher;

/** The portal in a WebView; hands the signed-in session to the background checks. */
public class MainActivity extends Activity {

    static final int BRAND = 0xFF1565C0;  // @color/brand
    static final String HOME = "https://" + BuildConfig.ERP_HOST + "/portal/";

    WebView web;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView v, String url) {
                String c = CookieManager.getInstance().getCookie("https://" + BuildConfig.ERP_HOST);
                if (c == null) return;
                // The cookie is saved before the sessionid check, so a cookie string without a
                // session still overwrites a stored one.
                getSharedPreferences(AlertWorker.PREFS, MODE_PRIVATE).edit().putString("cookie", c).apply();
                if (!c.contains("sessionid")) return;
                AlertWorker.checkNow(MainActivity.this);
                startService(new Intent(MainActivity.this, StaffService.class));
            }
        });
        setContentView(web);
        AlertWorker.schedule(this);
        if (Build.VERSION.SDK_INT >= 33) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);  // no prompt once granted
            // On API 33 and later the system back gesture is routed here; onBackPressed covers
            // older versions, and both go through back().
            ApiHelper.getBackInvokedDispatcher(this).registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
        }
        Uri u = getIntent().getData();  // an alert's page
        web.loadUrl(u != null ? u.toString() : HOME);
    }

    @Override public void onBackPressed() { back(); }

    private void back() { if (web.canGoBack()) web.goBack(); else finish(); }
}
