/*
 * Exercises the offline screen beside the WebView by calling the WebView client's own callbacks:
 * onReceivedError for failures, and onPageStarted then onPageCommitVisible for a load. Field
 * initialisers build a fresh activity for each test and find the screen as the WebView's next
 * sibling, with title, message and retry at fixed child indexes. Timers run through the main
 * looper's shadow, and a returning network is played by calling every registered NetworkCallback.
 */
package golf.activitee.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Job 3, with the WebView's callbacks delivered as the WebView delivers them. */
@RunWith(RobolectricTestRunner.class)
public class OfflineScreenTest {
    private static final String PAGE = "https://fairway.example/rounds/7";

    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final WebView webView = activity.getBridge().getWebView();
    private final WebViewClient client = shadowOf(webView).getWebViewClient();
    private final ViewGroup screen;
    private final TextView title;
    private final TextView message;
    private final Button retry;

    public OfflineScreenTest() {
        ViewGroup parent = (ViewGroup) webView.getParent();
        screen = (ViewGroup) parent.getChildAt(parent.indexOfChild(webView) + 1);
        // The screen's first child holds a container whose children 1 to 3 are title, message and
        // retry; child 0 is not used here.
        ViewGroup content = (ViewGroup) ((ViewGroup) screen.getChildAt(0)).getChildAt(0);
        title = (TextView) content.getChildAt(1);
        message = (TextView) content.getChildAt(2);
        retry = (Button) content.getChildAt(3);
    }

    private void fail(String url, boolean mainFrame) {
        // Only getUrl and isForMainFrame vary between calls; the other members return fixed
        // values.
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        client.onReceivedError(webView, request, new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "net::ERR_INTERNET_DISCONNECTED"; }
        });
    }

    private void load(String url) {
        // Both callbacks are sent because a load delivers its start before its commit; a commit of
        // a same-origin URL is what hides the screen.
        client.onPageStarted(webView, url, null);
        client.onPageCommitVisible(webView, url);
    }

    @Test
    public void mainFrameErrorShowsTheScreenAndRetryBringsThePageBack() {
        fail(PAGE, true);
        assertEquals(View.VISIBLE, screen.getVisibility());
        // With no locale synced yet, the texts come out in French.
        assertEquals("Pas de connexion", title.getText().toString());
        assertTrue(message.getText().toString().startsWith("Impossible de charger la page."));
        assertEquals("Réessayer", retry.getText().toString());
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS, webView.getImportantForAccessibility());

        // Retry reloads the failed URL, disables itself and shows a progress label until a
        // same-origin commit hides the screen.
        retry.performClick();
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        assertEquals("Nouvelle tentative…", retry.getText().toString());
        assertFalse(retry.isEnabled());
        load(PAGE);
        assertEquals(View.GONE, screen.getVisibility());
    }

    @Test
    public void failedImageOrScriptShowsNothing() {
        fail("https://fairway.example/logo.png", false);
        assertEquals(View.GONE, screen.getVisibility());
    }

    @Test
    public void foreignOriginsNeitherHideTheScreenNorBecomeTheRetryUrl() {
        fail(PAGE, true);
        // Another host or another port counts as another origin, so neither commit hides the
        // screen; the http failure is not taken as the retry URL, which stays the https page.
        load("https://elsewhere.example/rounds/7");
        assertEquals(View.VISIBLE, screen.getVisibility());
        load("https://fairway.example:8443/rounds/7");
        assertEquals(View.VISIBLE, screen.getVisibility());
        fail("http://fairway.example/rounds/7", true);
        retry.performClick();
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void retryWithNoCommitWithinTwentySecondsFailsAgain() {
        fail(PAGE, true);
        retry.performClick();
        // Nineteen seconds with no commit keep the button disabled; the twentieth second restores
        // it and its label, and the screen stays up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertFalse(retry.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(retry.isEnabled());
        assertEquals("Réessayer", retry.getText().toString());
        assertEquals(View.VISIBLE, screen.getVisibility());
    }

    @Test
    public void internetComingBackRetriesByItselfOnceWhileTheScreenShows() {
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Runnable networkBack = () -> {
            for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
                // Network 1 with the internet capability is offered to every registered callback,
                // then the main looper runs what they posted.
                callback.onCapabilitiesChanged(ShadowNetwork.newInstance(1), internet);
            }
            shadowOf(Looper.getMainLooper()).idle();
        };
        networkBack.run();
        // With no offline screen showing, a returning network loads nothing new: the last URL is
        // still the launch URL.
        assertEquals("https://fairway.example", shadowOf(webView).getLastLoadedUrl());

        fail(PAGE, true);
        networkBack.run();
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        assertEquals("Nouvelle tentative…", retry.getText().toString());
        // A retry already loading starts no second load.
        webView.loadUrl("about:blank");
        networkBack.run();
        retry.performClick();
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void textsFollowTheLocaleThePageSets() {
        // The locale sent with BiometricLock's syncSession is the one the offline texts follow.
        PhoneHost.call(activity, "BiometricLock", "syncSession", "{\"locale\":\"de\"}");
        fail(PAGE, true);
        assertEquals("Keine Verbindung", title.getText().toString());
        assertEquals("Erneut versuchen", retry.getText().toString());
    }
}
