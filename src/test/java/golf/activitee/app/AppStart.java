/*
 * Prints a launched MainActivity's state instead of asserting it: the URL its WebView loaded,
 * whether each of two plugins is on the bridge, and the theme in force.
 */
package golf.activitee.app;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: the README's start command. Launches MainActivity under Robolectric, as Android
 * starts it, lets the WebView report its first page, and prints what the app then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.getBridge().getWebView();
        String url = shadowOf(webView).getLastLoadedUrl();
        // Robolectric's WebView never finishes a page by itself, so the client's onPageFinished is
        // called by hand with the URL loaded last.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        System.out.println("loaded URL: " + url);
        for (String plugin : new String[] {"NativePushContext", "BiometricLock"}) {
            System.out.println("plugin " + plugin + ": " +
                (activity.getBridge().getPlugin(plugin) != null ? "registered" : "missing"));
        }
        // getResourceName turns the theme's resource ID into its package:type/name form.
        System.out.println("theme after the splash: " +
            activity.getResources().getResourceName(activity.getThemeResId()));
    }
}
