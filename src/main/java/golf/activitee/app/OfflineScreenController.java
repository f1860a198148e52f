/*
 * Builds a full-screen offline overlay in code and places it over the WebView. MainActivity
 * reports page start, main-frame failure and commit events. A failure shows the overlay. Retry
 * reloads the last same-origin URL, and a 20 s timer reports failure again if no commit arrives. A
 * network callback triggers the same retry automatically. A commit of a same-origin URL hides the
 * overlay. The visible, failed and loading flags are changed only on the UI thread. Text is
 * localized with the language supplied by the biometric lock controller.
 */
package golf.activitee.app;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import java.util.Locale;

final class OfflineScreenController {
    private final MainActivity activity;
    private final WebView webView;
    private final String home;
    private final ConnectivityManager connectivity;
    private final FrameLayout container;
    private final TextView title;
    private final TextView message;
    private final Button retryButton;
    /**
     * Posting to the main looper makes the timeout run on the UI thread, where the WebView must be
     * touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable instance lets removeCallbacks cancel exactly the pending timeout.
     */
    private final Runnable retryTimeout = this::timeout;
    private final ConnectivityManager.NetworkCallback callback;
    private boolean registered;
    private boolean visible;
    /**
     * Set by failed and cleared by started, so a commit that follows an error in the same
     * navigation does not hide the overlay.
     */
    private boolean failed;
    private boolean loading;
    private boolean destroyed;
    private String retryUrl;

    OfflineScreenController(MainActivity activity, WebView webView, String home) {
        this.activity = activity;
        this.webView = webView;
        // A null home falls back to a fixed URL, so later code never parses a null home.
        this.home = home == null ? "https://fairway.example" : home;
        this.retryUrl = this.home;
        connectivity = activity.getSystemService(ConnectivityManager.class);

        container = new FrameLayout(activity);
        container.setBackgroundColor(activity.getColor(R.color.activitee_green));
        // Clickable and focusable so touches and focus stop at the overlay instead of reaching the
        // WebView underneath.
        container.setClickable(true);
        container.setFocusableInTouchMode(true);
        container.setVisibility(View.GONE);

        ScrollView scrollView = new ScrollView(activity);
        scrollView.setFillViewport(true);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        // dp converts with screen density; at density 2.0, dp(32) gives 64 px.
        content.setPadding(dp(32), dp(48), dp(32), dp(48));

        ImageView logo = new ImageView(activity);
        logo.setImageResource(R.drawable.activitee_wordmark);
        logo.setContentDescription("Fairway");
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams logoParams =
            new LinearLayout.LayoutParams(dp(240), dp(67));
        logoParams.bottomMargin = dp(44);
        content.addView(logo, logoParams);

        title = new TextView(activity);
        title.setTextColor(Color.WHITE);
        title.setTextSize(25);
        title.setTypeface(null, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        ViewCompat.setAccessibilityHeading(title, true);
        content.addView(title);

        message = new TextView(activity);
        message.setTextColor(Color.rgb(229, 236, 227));
        message.setTextSize(16);
        message.setGravity(Gravity.CENTER);
        message.setLineSpacing(dp(4), 1);
        LinearLayout.LayoutParams messageParams =
            new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        messageParams.topMargin = dp(16);
        messageParams.bottomMargin = dp(32);
        content.addView(message, messageParams);

        retryButton = new Button(activity);
        retryButton.setAllCaps(false);
        retryButton.setTextSize(16);
        retryButton.setTextColor(activity.getColor(R.color.activitee_green));
        retryButton.setTypeface(null, Typeface.BOLD);
        GradientDrawable buttonBackground = new GradientDrawable();
        buttonBackground.setColor(Color.WHITE);
        buttonBackground.setCornerRadius(dp(16));
        retryButton.setBackground(buttonBackground);
        retryButton.setOnClickListener(view -> retry());
        content.addView(retryButton, new LinearLayout.LayoutParams(dp(240), dp(56)));

        scrollView.addView(content);
        // Sized to match its parent so the overlay covers the whole WebView area; the WebView must
        // already have a ViewGroup parent.
        container.addView(scrollView);
        ((ViewGroup) webView.getParent()).addView(
            container,
            new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Retries automatically once an internet-capable network becomes available.
        callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    // Network callbacks arrive off the UI thread, so the flags are checked only
                    // after switching to the UI thread. The check limits retries to a visible,
                    // idle, live overlay.
                    activity.runOnUiThread(() -> {
                        if (!destroyed && visible && !loading) retry();
                    });
                }
            }
        };
        // If registration throws, registered stays false, so destroy will not try to unregister.
        try {
            connectivity.registerDefaultNetworkCallback(callback);
            registered = true;
        } catch (RuntimeException ignored) {
            // Manual retry remains available if this device cannot deliver callbacks.
        }
    }

    /**
     * A late run after destroy, a commit or a new failure does nothing. Otherwise the load is
     * stopped and handled as a failure, which re-enables the retry button.
     */
    private void timeout() {
        if (destroyed || !visible || !loading) return;
        webView.stopLoading();
        failed(retryUrl);
    }

    void started(String url) {
        failed = false;
        // Only same-origin URLs replace retryUrl, so a retry never reloads a page from another
        // origin.
        if (trusted(url)) retryUrl = url;
    }

    void failed(String url) {
        // Cancels any pending timeout so it cannot report this failure a second time.
        handler.removeCallbacks(retryTimeout);
        failed = true;
        loading = false;
        if (trusted(url)) retryUrl = url;
        visible = true;
        render();
        container.setVisibility(View.VISIBLE);
        // Hides the WebView and its children from accessibility services while the overlay covers
        // it.
        webView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    }

    void committed(String url) {
        // A failed navigation or a commit from another origin leaves the overlay and timer in
        // place.
        if (failed || !trusted(url)) return;
        handler.removeCallbacks(retryTimeout);
        loading = false;
        visible = false;
        container.setVisibility(View.GONE);
        // Asks the lock controller to update its presentation now that the overlay is gone.
        activity.biometricLock().refreshPresentation();
    }

    // Only URLs with the home page's scheme, host and port are remembered for retries.
    private boolean trusted(String url) {
        if (url == null) return false;
        Uri target = Uri.parse(url);
        Uri base = Uri.parse(home);
        return (
            base.getScheme().equals(target.getScheme()) &&
            base.getHost().equals(target.getHost()) &&
            base.getPort() == target.getPort()
        );
    }

    private void retry() {
        // The loading guard stops the button and the network callback from starting two loads at
        // once.
        if (destroyed || loading) return;
        loading = true;
        render();
        webView.loadUrl(retryUrl);
        // If no matching commit or failure arrives within 20000 ms, timeout stops the load and
        // shows the failure again.
        handler.postDelayed(retryTimeout, 20000);
    }

    private void render() {
        // Works on a copy so the activity's own configuration is not changed; only the strings
        // read below use the chosen language.
        Configuration configuration = new Configuration(activity.getResources().getConfiguration());
        configuration.setLocale(Locale.forLanguageTag(activity.biometricLock().language()));
        Context localized = activity.createConfigurationContext(configuration);
        title.setText(localized.getString(R.string.offline_title));
        message.setText(localized.getString(R.string.offline_message));
        // While loading, the button shows the retrying label, is disabled and is dimmed to 65%
        // alpha.
        retryButton.setText(localized.getString(loading ? R.string.offline_retrying : R.string.offline_retry));
        retryButton.setEnabled(!loading);
        retryButton.setAlpha(loading ? 0.65f : 1f);
    }

    void destroy() {
        destroyed = true;
        handler.removeCallbacks(retryTimeout);
        if (registered) connectivity.unregisterNetworkCallback(callback);
    }

    private int dp(int value) {
        // Rounds to the nearest pixel; at density 1.5, dp(67) gives 100.5, rounded to 101.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
