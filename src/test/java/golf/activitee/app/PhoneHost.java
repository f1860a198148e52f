/*
 * Supplies Robolectric shadows and helpers that the other tests share. The shadows give every
 * WebView a current package and full progress, and give ServiceWorkerController a new stub
 * instance. call builds Capacitor's message JSON, posts it to the androidBridge JavaScript
 * interface and, through answer, idles every looper before reading the last evaluated script,
 * which is where the bridge puts its reply.
 */
package golf.activitee.app;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/**
 * What a phone has and Robolectric's host lacks: an installed WebView package, a service worker
 * controller and a WebView that reports its page fully loaded. robolectric.properties registers
 * these shadows for every test. Also the page's way into Capacitor's bridge.
 */
public final class PhoneHost {
    private PhoneHost() {}

    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // Each call returns a new controller with no settings and a client setter that does
            // nothing.
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    @Implements(WebView.class)
    public static class LoadedWebView extends ShadowWebView {
        @Implementation
        protected static PackageInfo getCurrentWebViewPackage() {
            PackageInfo info = new PackageInfo();
            info.packageName = "com.google.android.webview";
            info.versionName = "140.0.7339.51";
            return info;
        }

        @Implementation
        protected int getProgress() {
            return 100;
        }
    }

    /** Runs every looper until none has work: Capacitor runs plugins on a thread of its own. */
    static void idle() {
        // Five passes because work run on one looper can post to another, such as the plugin
        // thread answering back to the main thread; longer chains than that stay queued.
        for (int round = 0; round < 5; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        }
    }

    /** Calls a plugin method as the page's JavaScript does and returns the bridge's answer. */
    static String call(MainActivity activity, String plugin, String method, String options) {
        WebView webView = activity.getBridge().getWebView();
        Object handler = shadowOf(webView).getJavascriptInterface("androidBridge");
        ((com.getcapacitor.MessageHandler) handler).postMessage(
            "{\"type\":\"message\",\"callbackId\":\"1\",\"pluginId\":\"" + plugin +
            "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return answer(activity);
    }

    /** The bridge's last answer to the page, once every looper has run. */
    static String answer(MainActivity activity) {
        idle();
        return shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
    }
}
