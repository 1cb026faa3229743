/*
 * In-app browser of the DeCA site at the configured URL. When the site shows its login form, the
 * saved account is filled in and sent once. With the visual adjustments on, the page gets a
 * phone-friendly layout and a document search box. closeForRemoteLogout closes it when the server
 * orders a logout.
 */
package com.elteren.zebrarelay;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

public final class DcaWebActivity extends FixedScaleActivity {
    private static final String ADJUSTMENTS = "var m=document.querySelector('meta[name=viewport]')||document.head.appendChild(document.createElement('meta'));"
            + "m.name='viewport';m.content='width=device-width,initial-scale=1';"
            + "var l=document.querySelector('.documents-page');if(l&&!document.getElementById('dca-search')){"
            + "var s=document.createElement('input');s.id='dca-search';s.placeholder='Buscar documento';s.style.cssText='width:100%;font-size:16px;margin:8px 0';"
            + "s.oninput=function(){var q=s.value.toLowerCase();l.querySelectorAll('.mobile-card').forEach(function(c){c.style.display=c.textContent.toLowerCase().indexOf(q)<0?'none':'';});};"
            + "l.insertBefore(s,l.firstChild);}";
    private WebView web;
    private boolean signedIn;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        DcaCredentials account = SecureDcaSettings.load(this);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) {
                try {
                    if (!signedIn) {
                        String script = "var p=document.querySelector('input[type=password]');if(p){var f=p.closest('form');"
                                + "f.querySelector('[name=Username]').value=" + JSONObject.quote(account.username) + ";"
                                + "p.value=" + JSONObject.quote(account.password) + ";"
                                + "var c=f.querySelector('[name=LicensePlate]');if(c)c.value=" + JSONObject.quote(account.licensePlate) + ";f.submit();}";
                        signedIn = true;
                        view.evaluateJavascript(script, null);
                    }
                    if (DcaDisplaySettings.areVisualAdjustmentsEnabled(DcaWebActivity.this)) view.evaluateJavascript(ADJUSTMENTS, null);
                } catch (RuntimeException ignored) {}
            }
        });
        setContentView(web);
        SystemBars.protect(this, web);
        web.loadUrl(DcaUrlConfig.current(this, account.url));
    }

    void closeForRemoteLogout() {
        web.clearCache(true);
        finish();
    }

    @Override public void onBackPressed() {
        if (web.canGoBack()) web.goBack(); else super.onBackPressed();
    }
}
