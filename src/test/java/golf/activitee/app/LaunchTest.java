package golf.activitee.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchBuildsTheBridgeAndLoadsTheServer() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.getBridge().getWebView();
        assertEquals("https://fairway.example", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(activity.getBridge().getPlugin("NativePushContext"));
        assertNotNull(activity.getBridge().getPlugin("BiometricLock"));
        assertFalse(webView.isVerticalScrollBarEnabled());
        assertEquals(0xFF35483B, shadowOf(webView).getBackgroundColor());
        ViewGroup parent = (ViewGroup) webView.getParent();
        View offline = parent.getChildAt(parent.indexOfChild(webView) + 1);
        assertEquals(View.GONE, offline.getVisibility());
    }
}
