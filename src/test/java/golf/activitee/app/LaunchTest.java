/*
 * Checks a freshly set-up MainActivity before and after its first page. Each test builds its own
 * activity in field initialisers, then reads the WebView's shadow, the bridge's plugins and
 * whether the splash still cancels drawing.
 */
package golf.activitee.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1 (launch) and 2 (page loaded). */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final WebView webView = activity.getBridge().getWebView();

    /** True while the splash holds: it cancels the content's pre-draw. */
    private boolean splashHeld() {
        return activity.findViewById(android.R.id.content).getViewTreeObserver().dispatchOnPreDraw();
    }

    @Test
    public void launchBuildsTheBridgeAndLoadsTheServer() {
        assertEquals("https://fairway.example", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(activity.getBridge().getPlugin("NativePushContext"));
        assertNotNull(activity.getBridge().getPlugin("BiometricLock"));
        assertFalse(webView.isVerticalScrollBarEnabled());
        assertEquals(0xFF35483B, shadowOf(webView).getBackgroundColor());
        ViewGroup parent = (ViewGroup) webView.getParent();
        // The view right after the WebView must start GONE; OfflineScreenTest finds the offline
        // screen at the same index.
        assertEquals(View.GONE, parent.getChildAt(parent.indexOfChild(webView) + 1).getVisibility());
        assertTrue(splashHeld());
    }

    @Test
    public void splashLetsGoAfterEightSecondsWithNoPage() {
        // Seven seconds of idling, then one more: with no page loaded, the splash must still hold
        // at seven seconds and let go by eight.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertTrue(splashHeld());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(splashHeld());
    }

    @Test
    public void pageLoadedReleasesTheSplashAndHidesScrollbars() {
        // Scrollbars are switched on first, so the test shows that onPageFinished turns them off
        // again, and that the page also receives CSS hiding them through evaluateJavascript.
        webView.setVerticalScrollBarEnabled(true);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://fairway.example/");
        assertFalse(splashHeld());
        assertFalse(webView.isVerticalScrollBarEnabled());
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("scrollbar-width: none"));
    }
}
