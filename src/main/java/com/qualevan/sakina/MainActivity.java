package com.qualevan.sakina;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * The app's one screen: the page in assets, opened at the route that AlarmReceiver hands in. The
 * page sets its alarms through the "App" interface.
 */
public class MainActivity extends Activity {
    WebView web;

    class Bridge {
        /** The page's whole list replaces the alarms set before it; returns how many were set. */
        @JavascriptInterface public int schedule(String json) {
            Sched.cancelAll(MainActivity.this);
            return Sched.scheduleAll(MainActivity.this, json);
        }
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        web = new WebView(this);
        web.setBackgroundColor(getColor(R.color.bg));
        web.getSettings().setJavaScriptEnabled(true);
        web.addJavascriptInterface(new Bridge(), "App");
        String route = getIntent().getStringExtra("route");
        web.loadUrl("file:///android_asset/index.html"
                + (route == null || route.isEmpty() ? "" : "#" + route));
        setContentView(web);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
    }
}
