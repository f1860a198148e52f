/*
 * Keeps a full-screen cover over the Capacitor web view while the biometric lock is enabled and
 * either locked or the activity is inactive, and runs device verification through BiometricPrompt
 * or the system confirm-credential screen. MainActivity drives it through resume, pause, stop and
 * destroy, while the plugin calls configure, synchronize and status. Each attempt takes a new
 * operation number and records the state generation; callbacks carrying an older number are
 * dropped, and finish applies a success only if the generation is unchanged. The owner and locale
 * are stored as JSON in a no-backup AtomicFile, read once in the constructor and rewritten by
 * persist.
 */
package golf.activitee.app;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AtomicFile;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

final class BiometricLockController {
    private static final int GREEN = Color.rgb(0x35, 0x48, 0x3b);
    /**
     * Only class 3 (strong) biometrics count as available; a device with only weaker sensors is
     * treated as having none.
     */
    private static final int STRONG = BiometricManager.Authenticators.BIOMETRIC_STRONG;

    private final MainActivity activity;
    private final AtomicFile preferenceFile;
    private final BiometricLockState state;
    private final ActivityResultLauncher<Intent> credentialLauncher;
    /**
     * Anything other than en, de or it falls back to French when strings are looked up in text().
     */
    private String locale = "fr";

    private FrameLayout cover;
    private Button unlockButton;
    private Button passcodeButton;
    private TextView feedback;
    /**
     * Starts true, so the cover is shown and configure is refused until the first resume.
     */
    private boolean inactive = true;
    private boolean authenticating;
    /**
     * True while the device credential may be on screen; it lets stop keep the attempt alive and
     * lets finish accept a success while the activity is paused.
     */
    private boolean credentialFlow;
    /**
     * Limits resume to one automatic unlock per foreground period; only stop clears it.
     */
    private boolean attemptedAutomatically;
    /**
     * Incremented by every attempt and every cancel; callbacks compare their captured id with it
     * and ignore stale results.
     */
    private long operation;
    private int attemptGeneration;

    private BiometricPrompt prompt;
    /**
     * Null for unlocks started by resume or the cover buttons, so finish has no call to settle.
     */
    private PluginCall pendingCall;
    private String requestedUserID;
    /**
     * Null means a plain unlock; non-null means a configure request that finish hands to
     * state.configure.
     */
    private Boolean requestedEnabled;
    private String feedbackKey;

    BiometricLockController(MainActivity activity) {
        this.activity = activity;
        // Files under the no-backup directory are left out of automatic backup.
        preferenceFile = new AtomicFile(new File(activity.getNoBackupFilesDir(), "biometric-lock.json"));

        String owner = null;
        // A missing file on first run, or any read or parse error, leaves owner null and locale
        // "fr".
        try {
            JSONObject json = new JSONObject(new String(
                preferenceFile.readFully(), StandardCharsets.UTF_8
            ));
            owner = BiometricLockState.storedOwner(json.opt("owner"));
            locale = json.optString("locale", "fr");
        } catch (Exception ignored) {
        }
        state = new BiometricLockState(owner);

        // Must be registered here, before the activity starts. The result passes the current
        // operation value, so only the authenticating flag decides whether it applies; RESULT_OK
        // counts as success and any other code is reported as CANCELLED.
        credentialLauncher = activity.registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> finish(result.getResultCode() == Activity.RESULT_OK, "CANCELLED", operation)
        );
        refreshCover();
    }

    JSObject status() {
        JSObject object = new JSObject();
        object.put("enabled", state.enabled());
        object.put("locked", state.locked());
        object.put("available", biometricAvailable());
        // Always the string "biometric"; the sensor kind is not reported.
        object.put("biometryType", "biometric");
        return object;
    }

    private boolean biometricAvailable() {
        return BiometricManager.from(activity).canAuthenticate(STRONG)
            == BiometricManager.BIOMETRIC_SUCCESS;
    }

    private boolean deviceSecure() {
        return activity.getSystemService(KeyguardManager.class).isDeviceSecure();
    }

    /**
     * Enabling needs strong biometrics up front; disabling does not, because authenticate may fall
     * back to the device credential. The locale is taken before the availability check but is only
     * written to disk on success.
     */
    void configure(String userID, boolean enabled, String requestedLocale, PluginCall call) {
        if (inactive || authenticating || !state.canConfigure(userID)) {
            call.reject("Device is locked", "LOCKED");
            return;
        }
        locale = requestedLocale;
        if (enabled && !biometricAvailable()) {
            call.reject("Biometrics unavailable", "UNAVAILABLE");
            return;
        }
        authenticate(userID, enabled, call);
    }

    /**
     * Changes the owner and locale without verification, writes both to disk at once, then redraws
     * the cover for the new state.
     */
    void synchronize(String userID, String requestedLocale) {
        locale = requestedLocale;
        state.synchronizeUser(userID);
        persist();
        refreshCover();
    }

    void resume() {
        inactive = false;
        refreshCover();
        if (state.locked() && !attemptedAutomatically && !authenticating) {
            attemptedAutomatically = true;
            unlock();
        }
    }

    void pause() {
        inactive = true;
        refreshCover();
    }

    /**
     * While the system credential screen is in front, the activity is stopped by it; cancelling
     * then would abort that screen, so only the cover is adjusted. Otherwise the state is
     * backgrounded, one new automatic attempt is allowed on the next resume, and any attempt is
     * cancelled.
     */
    void stop() {
        if (authenticating && credentialFlow) {
            state.coverForSystemAuthentication();
            refreshCover();
            return;
        }
        state.background();
        attemptedAutomatically = false;
        cancelPending();
        refreshCover();
    }

    void destroy() {
        cancelPending();
    }

    /**
     * Bumping operation first makes late callbacks from the cancelled prompt or credential screen
     * fail their id check.
     */
    private void cancelPending() {
        operation++;
        if (prompt != null) prompt.cancelAuthentication();
        prompt = null;
        authenticating = false;
        credentialFlow = false;
        if (pendingCall != null) pendingCall.reject("Verification cancelled", "CANCELLED");
        pendingCall = null;
    }

    /**
     * Called from resume and the unlock button; the null arguments make finish treat the result as
     * a plain unlock.
     */
    private void unlock() {
        if (!inactive && state.locked() && !authenticating) {
            attemptedAutomatically = true;
            authenticate(null, null, null);
        }
    }

    private void authenticate(String userID, Boolean enabled, PluginCall call) {
        boolean enabling = Boolean.TRUE.equals(enabled);
        boolean strongBiometric = biometricAvailable();
        // Example: with no strong biometrics, disabling on a device with a PIN proceeds, while
        // enabling is rejected with UNAVAILABLE.
        if (!strongBiometric && (enabling || !deviceSecure())) {
            if (call != null) call.reject("Device authentication unavailable", "UNAVAILABLE");
            feedbackKey = "biometric_unavailable";
            refreshCover();
            return;
        }

        long id = ++operation;
        attemptGeneration = state.generation();
        requestedUserID = userID;
        requestedEnabled = enabled;
        pendingCall = call;
        authenticating = true;
        // From Android 11 a prompt can combine strong biometrics with the device credential, so
        // every request that is not an enable allows it there.
        credentialFlow = !enabling && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
        feedbackKey = null;

        // Below Android 11 with no strong biometric there is nothing the prompt can offer, so the
        // system credential screen is opened directly.
        if (!strongBiometric && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            launchCredential(id);
            return;
        }

        prompt = new BiometricPrompt(activity, ContextCompat.getMainExecutor(activity),
            new BiometricPrompt.AuthenticationCallback() {
                @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    finish(true, null, id);
                }
                @Override public void onAuthenticationError(int code, CharSequence message) {
                    if (id != operation || !authenticating) return;
                    // Reached when no credential is combined into the prompt: tapping the negative
                    // button, labelled as passcode on a secured device, opens the credential
                    // screen instead of failing.
                    if (!enabling && code == BiometricPrompt.ERROR_NEGATIVE_BUTTON && deviceSecure()) {
                        launchCredential(id);
                    } else {
                        // User or system cancellation and the negative button map to CANCELLED;
                        // every other error code maps to UNAVAILABLE.
                        finish(false, code == BiometricPrompt.ERROR_USER_CANCELED ||
                            code == BiometricPrompt.ERROR_CANCELED ||
                            code == BiometricPrompt.ERROR_NEGATIVE_BUTTON ? "CANCELLED" : "UNAVAILABLE", id);
                    }
                }
                // A rejected single attempt leaves the prompt open; only success or an error ends
                // it.
                @Override public void onAuthenticationFailed() {}
            });

        int allowedAuthenticators = credentialFlow
            ? STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL
            : STRONG;
        BiometricPrompt.PromptInfo.Builder builder = new BiometricPrompt.PromptInfo.Builder()
            .setTitle("ActiviTee")
            .setSubtitle(text(enabling ? "biometric_enable_reason" : enabled != null ? "biometric_disable_reason" : "biometric_unlock_reason"))
            .setAllowedAuthenticators(allowedAuthenticators);
        // The builder needs a negative button when the device credential is not allowed and must
        // not have one when it is, so it is set only in the biometric-only case.
        if (!credentialFlow) {
            builder.setNegativeButtonText(text(enabling || !deviceSecure() ? "biometric_cancel" : "biometric_passcode"));
        }
        try {
            prompt.authenticate(builder.build());
        } catch (RuntimeException error) {
            finish(false, "UNAVAILABLE", id);
        }
        refreshCover();
    }

    /**
     * Serves both as the prompt fallback and for the passcode button. The intent is null when no
     * secure lock is set.
     */
    private void launchCredential(long id) {
        if (id != operation || !authenticating) return;
        Intent intent = activity.getSystemService(KeyguardManager.class)
            .createConfirmDeviceCredentialIntent("ActiviTee", text("biometric_unlock_reason"));
        if (intent == null) {
            finish(false, "UNAVAILABLE", id);
            return;
        }
        // Set before launching so a stop while the system screen is shown keeps the attempt, and
        // finish accepts its success although the activity was paused.
        credentialFlow = true;
        try {
            credentialLauncher.launch(intent);
        } catch (RuntimeException error) {
            finish(false, "UNAVAILABLE", id);
        }
        refreshCover();
    }

    private void finish(boolean success, String error, long id) {
        if (id != operation || !authenticating) return;
        // Success only counts if the lock state did not change while verifying.
        boolean safeSuccess = success && attemptGeneration == state.generation() && (!inactive || credentialFlow);
        // Cleared before the call is settled, so a configure issued from the resolved call is not
        // refused as still authenticating.
        authenticating = false;
        credentialFlow = false;
        prompt = null;
        PluginCall call = pendingCall;
        pendingCall = null;
        if (safeSuccess) {
            boolean applied;
            if (requestedEnabled != null) {
                state.configure(requestedUserID, requestedEnabled);
                applied = true;
            } else {
                // A plain unlock counts only if the state accepts the generation captured at the
                // start; a refusal turns the result into a failure.
                applied = state.completeUnlock(true, attemptGeneration);
            }
            if (applied) persist();
            else safeSuccess = false;
        }
        // A dropped success has a null error, so the cover shows the unavailable text while the
        // call below is rejected with CANCELLED.
        feedbackKey = safeSuccess ? null :
            "CANCELLED".equals(error) ? "biometric_cancelled" : "biometric_unavailable";
        refreshCover();
        if (call != null) {
            if (safeSuccess) call.resolve(status());
            else call.reject("Device verification could not be completed", error != null ? error : "CANCELLED");
        }
    }

    /**
     * AtomicFile replaces the stored file only on finishWrite; failWrite leaves the earlier
     * content in place. Write errors are otherwise ignored.
     */
    private void persist() {
        FileOutputStream stream = null;
        try {
            JSONObject json = new JSONObject();
            json.put("owner", state.ownerID() == null ? JSONObject.NULL : state.ownerID());
            json.put("locale", locale);
            stream = preferenceFile.startWrite();
            stream.write(json.toString().getBytes(StandardCharsets.UTF_8));
            preferenceFile.finishWrite(stream);
        } catch (Exception error) {
            if (stream != null) preferenceFile.failWrite(stream);
        }
    }

    /**
     * A localized context is built on each call, so prompt and cover text follow the app's chosen
     * language rather than the system's. Keys are looked up by name; an unknown name yields
     * identifier 0, which getString rejects with an exception.
     */
    private String text(String key) {
        String supported = "en".equals(locale) || "de".equals(locale) || "it".equals(locale) ? locale : "fr";
        Configuration configuration = new Configuration(activity.getResources().getConfiguration());
        configuration.setLocale(Locale.forLanguageTag(supported));
        Context context = activity.createConfigurationContext(configuration);
        int identifier = activity.getResources().getIdentifier(key, "string", activity.getPackageName());
        return context.getString(identifier);
    }

    /**
     * Example: at density 2.75, dp(14) is 38.5, which rounds to 39 pixels.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    String language() {
        return locale;
    }

    void refreshPresentation() {
        refreshCover();
    }

    private void refreshCover() {
        // Example: enabled, unlocked and paused still covers; disabled never covers, even when
        // locked.
        boolean shouldCover = state.enabled() && (state.locked() || inactive);
        if (activity.getBridge() != null) {
            View web = activity.getBridge().getWebView();
            web.setVisibility(shouldCover ? View.INVISIBLE : View.VISIBLE);
            // Hiding descendants keeps screen readers from reading the page under the cover.
            web.setImportantForAccessibility(shouldCover ? View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                : View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        }
        FrameLayout root = activity.findViewById(android.R.id.content);
        if (!shouldCover) {
            if (cover != null) root.removeView(cover);
            cover = null;
            return;
        }
        // Built once and reused until uncovered; the keyboard is dismissed when it first appears.
        if (cover == null) {
            activity.getSystemService(InputMethodManager.class).hideSoftInputFromWindow(root.getWindowToken(), 0);
            cover = new FrameLayout(activity);
            cover.setBackgroundColor(GREEN);
            // Clickable and focusable so taps and focus stay on the cover rather than reaching
            // views beneath it.
            cover.setClickable(true);
            cover.setFocusableInTouchMode(true);

            LinearLayout content = new LinearLayout(activity);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setGravity(Gravity.CENTER);
            content.setPadding(dp(24), dp(24), dp(24), dp(24));
            ImageView wordmark = new ImageView(activity);
            wordmark.setImageResource(R.drawable.activitee_wordmark);
            wordmark.setContentDescription("ActiviTee");
            wordmark.setScaleType(ImageView.ScaleType.FIT_CENTER);
            LinearLayout.LayoutParams logo = new LinearLayout.LayoutParams(dp(240), dp(67));
            logo.bottomMargin = dp(24);
            content.addView(wordmark, logo);

            unlockButton = new Button(activity);
            unlockButton.setTextColor(Color.BLACK);
            unlockButton.setTextSize(16);
            unlockButton.setTypeface(null, Typeface.BOLD);
            unlockButton.setAllCaps(false);
            GradientDrawable background = new GradientDrawable();
            background.setColor(Color.WHITE);
            background.setCornerRadius(dp(14));
            unlockButton.setBackground(background);
            unlockButton.setOnClickListener(view -> unlock());
            content.addView(unlockButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(56)));

            passcodeButton = new Button(activity);
            passcodeButton.setTextColor(Color.WHITE);
            passcodeButton.setAllCaps(false);
            passcodeButton.setBackgroundColor(Color.TRANSPARENT);
            passcodeButton.setOnClickListener(view -> {
                // Starts an attempt straight on the credential screen, repeating authenticate's
                // bookkeeping with no call or request, so finish treats it as a plain unlock.
                if (!inactive && !authenticating && state.locked() && deviceSecure()) {
                    operation++;
                    attemptGeneration = state.generation();
                    requestedEnabled = null;
                    requestedUserID = null;
                    pendingCall = null;
                    authenticating = true;
                    launchCredential(operation);
                }
            });
            content.addView(passcodeButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            feedback = new TextView(activity);
            feedback.setTextColor(Color.WHITE);
            feedback.setGravity(Gravity.CENTER);
            feedback.setPadding(0, dp(12), 0, 0);
            feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            content.addView(feedback);

            // Capped at 360dp, or at the screen width when that is narrower.
            int width = Math.min(dp(360), activity.getResources().getDisplayMetrics().widthPixels);
            FrameLayout.LayoutParams surface = new FrameLayout.LayoutParams(
                width, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            cover.addView(content, surface);
            root.addView(cover, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            cover.requestFocus();
        }
        // Each refresh raises the cover above the web view again and updates the labels; both
        // buttons stay disabled while inactive or verifying.
        cover.bringToFront();
        unlockButton.setText(text(authenticating ? "biometric_checking" : "biometric_unlock"));
        unlockButton.setEnabled(!inactive && !authenticating);
        passcodeButton.setText(text("biometric_passcode"));
        passcodeButton.setVisibility(deviceSecure() ? View.VISIBLE : View.GONE);
        passcodeButton.setEnabled(!inactive && !authenticating);
        feedback.setText(feedbackKey == null ? "" : text(feedbackKey));
    }
}
