/*
 * Hosts a local HTML page in a WebView and links it in both directions with PlaybackService. The
 * page calls Bridge methods on playback changes, which start or stop the service with the current
 * station name and category. The service side sends ACTION_REMOTE broadcasts whose "action" extra
 * is "toggle" or "stop", and the receiver registered in onCreate turns them into calls on
 * window.RadioRemote in the page. That receiver lives from onCreate to onDestroy, so remote
 * actions reach the page only while this activity exists.
 */
package com.jalbevo.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Renders the radio SPA (WebView) and bridges it to the foreground service for
 * notifications / lock-screen controls.
 */
public class MainActivity extends Activity {

    /**
     * The WebView that both Bridge and the broadcast receiver act on; callJs and onBackPressed
     * check it for null before use.
     */
    private WebView web;
    /**
     * Kept so onDestroy can unregister the same instance that onCreate registered.
     */
    private BroadcastReceiver remote;

    @SuppressLint({"SetJavaScriptEnabled"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Dark surface before the page paints.
        Window w = getWindow();
        w.setStatusBarColor(0xFF0A1512);
        w.setNavigationBarColor(0xFF0A1512);

        web = new WebView(this);
        setContentView(web);

        web.setBackgroundColor(0xFF0A1512);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Lets the page start audio without a tap inside the page, for example when a remote
        // toggle arrives from the notification.
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setAllowFileAccess(true);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        web.setWebViewClient(new WebViewClient());
        web.setWebChromeClient(new WebChromeClient());
        // Exposes Bridge to page scripts as window.AndroidRadio; only its @JavascriptInterface
        // methods can be called from the page.
        web.addJavascriptInterface(new Bridge(), "AndroidRadio");

        web.loadUrl("file:///android_asset/index.html");

        // Relay lock-screen / notification transport actions into the page.
        remote = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // An intent without an "action" extra yields null, which matches neither branch
                // and is ignored.
                String a = intent.getStringExtra("action");
                if ("toggle".equals(a)) {
                    // The && guard makes the script do nothing rather than throw if the page has
                    // not defined RadioRemote yet.
                    callJs("window.RadioRemote&&window.RadioRemote.toggle()");
                } else if ("stop".equals(a)) {
                    callJs("window.RadioRemote&&window.RadioRemote.stop()");
                }
            }
        };
        IntentFilter f = new IntentFilter(PlaybackService.ACTION_REMOTE);
        // From API 33 the receiver is registered as not exported; PlaybackService and
        // RemoteReceiver both restrict their broadcasts to this package, so they still arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(remote, f, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(remote, f);
        }

        // Notification permission for Android 13+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                // Any failure is swallowed so a refused or unsupported request cannot stop the
                // activity from starting.
                requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 7);
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * evaluateJavascript must run on the UI thread, so the script is posted there; the result
     * callback is null, so any return value is dropped.
     */
    private void callJs(final String code) {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                if (web != null) web.evaluateJavascript(code, null);
            }
        });
    }

    /** Called by the page on playback state changes. Delegates display to the foreground service. */
    public class Bridge {
        /**
         * Called on a WebView background thread. Each call sends the full state again; null name
         * or cat become "" in makeIntent.
         */
        @JavascriptInterface
        public void onPlaying(String name, String cat) {
            startService(PlaybackService.makeIntent(MainActivity.this, PlaybackService.STATE_PLAYING, name, cat));
        }
        @JavascriptInterface
        public void onPaused(String name, String cat) {
            startService(PlaybackService.makeIntent(MainActivity.this, PlaybackService.STATE_PAUSED, name, cat));
        }
        @JavascriptInterface
        public void onStopped() {
            // Stopping the service removes its foreground notification and its onDestroy releases
            // the MediaSession.
            stopService(new Intent(MainActivity.this, PlaybackService.class));
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through WebView history first; only when there is none does the activity
        // handle it and close.
        if (web != null && web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Swallowed so an unregister of a receiver that was never registered cannot crash
        // teardown.
        try { unregisterReceiver(remote); } catch (Throwable ignored) {}
        // The page and its audio end with the activity, so the service that mirrors them stops too.
        if (web != null) { web.destroy(); web = null; }
        stopService(new Intent(this, PlaybackService.class));
        super.onDestroy();
    }
}
