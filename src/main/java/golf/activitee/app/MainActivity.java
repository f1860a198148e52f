/*
 * Hosts the Capacitor web app and connects its page events to two native helpers. The splash
 * screen stays up until a page loads, a main-frame load fails, or the time limit passes. A custom
 * WebViewClient passes page start, main-frame error and commit events to OfflineScreenController,
 * which shows or hides an offline overlay. Lifecycle callbacks are forwarded to a lazily created
 * BiometricLockController. Plugins and the page listener are registered before super.onCreate, and
 * the offline controller is built after it, once the bridge and its WebView exist.
 */
package golf.activitee.app;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.WebViewListener;

public class MainActivity extends BridgeActivity {
    /**
     * The script checks for its style id first, so running it on every page load adds at most one
     * style element per document.
     */
    private static final String HIDE_SCROLLBARS = "(() => {\n" +
        "    if (document.getElementById('activitee-android-scrollbars')) return;\n" +
        "    const style = document.createElement('style');\n" +
        "    style.id = 'activitee-android-scrollbars';\n" +
        "    style.textContent = '* { scrollbar-width: none !important; }'\n" +
        "        + '*::-webkit-scrollbar { display: none !important; width: 0 !important; height: 0 !important; }';\n" +
        "    (document.head || document.documentElement).appendChild(style);\n" +
        "})();\n";

    private BiometricLockController biometricLock;
    private OfflineScreenController offlineScreen;
    /**
     * Set by the page-load listener or by a main-frame error, and polled by the splash
     * keep-on-screen condition.
     */
    private boolean firstPageLoaded;

    /**
     * Created on first use because OfflineScreenController also calls this getter; onPause, onStop
     * and onDestroy read the field directly so they never create a controller just to tear it
     * down.
     */
    BiometricLockController biometricLock() {
        if (biometricLock == null) biometricLock = new BiometricLockController(this);
        return biometricLock;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // elapsedRealtime is monotonic, so wall-clock changes cannot stretch or cut the 8000 ms
        // limit.
        final long splashStartedAt = SystemClock.elapsedRealtime();
        // Keep the splash until the first page loads, but never longer than 8 seconds.
        SplashScreen.installSplashScreen(this)
            .setKeepOnScreenCondition(
                () ->
                    !firstPageLoaded &&
                    SystemClock.elapsedRealtime() - splashStartedAt < 8000);

        // Plugins must be registered before super.onCreate builds the bridge, or the web app
        // cannot reach them.
        registerPlugin(NativePushContextPlugin.class);
        registerPlugin(BiometricLockPlugin.class);

        bridgeBuilder.addWebViewListener(
            new WebViewListener() {
                @Override
                public void onPageLoaded(WebView webView) {
                    firstPageLoaded = true;
                    // Hide scrollbars both on the WebView and through an injected CSS rule.
                    webView.setVerticalScrollBarEnabled(false);
                    webView.evaluateJavascript(HIDE_SCROLLBARS, null);
                }
            });
        super.onCreate(savedInstanceState);
        biometricLock();
        if (bridge != null) {
            // The controller attaches its overlay to the WebView's parent, so it can only be built
            // after super.onCreate has created the bridge.
            offlineScreen = new OfflineScreenController(this, bridge.getWebView(), bridge.getConfig().getServerUrl());
            bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    offlineScreen.started(url);
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    // Sub-resource errors are ignored; a main-frame failure also releases the
                    // splash so the offline screen can be seen.
                    if (request.isForMainFrame()) {
                        firstPageLoaded = true;
                        offlineScreen.failed(request.getUrl().toString());
                    }
                    super.onReceivedError(view, request, error);
                }

                @Override
                public void onPageCommitVisible(WebView view, String url) {
                    super.onPageCommitVisible(view, url);
                    // Runs after the base class so the overlay is hidden only once the new page is
                    // visible.
                    offlineScreen.committed(url);
                }
            });
            bridge.getWebView().setVerticalScrollBarEnabled(false);
            // Matches the launch-screen colour.
            bridge.getWebView().setBackgroundColor(Color.rgb(53, 72, 59));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        biometricLock().resume();
    }

    @Override
    public void onPause() {
        // The lock is told before the base pause runs; nothing is created if the lock was never
        // used.
        if (biometricLock != null) biometricLock.pause();
        super.onPause();
    }

    @Override
    public void onStop() {
        if (biometricLock != null) biometricLock.stop();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The offline controller cancels its timer and network callback here so neither fires into
        // a destroyed activity.
        if (offlineScreen != null) offlineScreen.destroy();
        if (biometricLock != null) biometricLock.destroy();
        super.onDestroy();
    }
}
