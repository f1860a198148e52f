/*
 * Drives the BiometricLock plugin through PhoneHost, posting each method as the page would and
 * reading the last script the bridge evaluated as its answer. Each test starts from a resumed
 * MainActivity whose BiometricManager reports strong biometrics and whose keyguard is secure. It
 * then steps the activity through pause, stop, restart and destroy with its ActivityController to
 * cover, lock and unlock it. ShadowBiometricPrompt settles each prompt, the cover is read as the
 * content frame's last child, and the saved state is read back from the no-backup directory.
 */
package golf.activitee.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.util.AtomicFile;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.biometric.BiometricViewModel;
import androidx.lifecycle.ViewModelProvider;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

/**
 * Jobs 4 to 7, each call made as the page makes it. The sensor, the keyguard and the credential
 * screen are the device's part: Robolectric's shadows play them.
 */
@RunWith(RobolectricTestRunner.class)
public class BiometricLockTest {
    /**
     * Both IDs have the UUID form; a malformed ID such as 1-2-3-4-5 is refused with
     * INVALID_ARGUMENT.
     */
    private static final String OWNER = "123e4567-e89b-12d3-a456-426614174000";
    private static final String OTHER = "9b2f0c1e-5d4a-4c3b-8e7f-60a1b2c3d4e5";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        strongBiometrics(true);
        shadowOf(activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
    }

    private void strongBiometrics(boolean present) {
        // With false, BiometricManager reports that no authenticator can be used, which makes
        // configure answer UNAVAILABLE.
        ShadowBiometricManager biometrics = Shadow.extract(activity.getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(present);
        biometrics.setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG);
    }

    private String call(String method, String options) {
        return PhoneHost.call(activity, "BiometricLock", method, options);
    }

    private String answer() {
        return PhoneHost.answer(activity);
    }

    private String configure(String userID, boolean enabled) {
        // Options are joined as plain strings with no escaping, which the IDs and booleans used
        // here never need.
        return call("configure", "{\"userID\":\"" + userID + "\",\"enabled\":" + enabled + ",\"locale\":\"en\"}");
    }

    private void enable() {
        // The user is synced first because configure for an unsynced user answers LOCKED; the
        // prompt is then passed, and only then does configure's answer, enabled true, reach the
        // page.
        call("syncSession", "{\"userID\":\"" + OWNER + "\",\"locale\":\"en\"}");
        configure(OWNER, true);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        String enabled = answer();
        assertTrue(enabled, enabled.contains("\"enabled\":true"));
    }

    private void background() {
        controller.pause().stop();
    }

    private void comeBack() {
        controller.restart().start().resume();
        PhoneHost.idle();
    }

    private String saved() throws Exception {
        File file = new File(activity.getNoBackupFilesDir(), "biometric-lock.json");
        return new String(new AtomicFile(file).readFully(), StandardCharsets.UTF_8);
    }

    /** The cover's panel: wordmark, Unlock, passcode and feedback; null when uncovered. */
    private ViewGroup cover() {
        ViewGroup root = activity.findViewById(android.R.id.content);
        // The cover is the content frame's last child and never its only one, so fewer than two
        // children means there is none; the panel is that child's first child.
        if (root.getChildCount() < 2) return null;
        return (ViewGroup) ((ViewGroup) root.getChildAt(root.getChildCount() - 1)).getChildAt(0);
    }

    private String text(int child) {
        return ((TextView) cover().getChildAt(child)).getText().toString();
    }

    @Test
    public void getStatusAnswersTheServersPageOnly() {
        String status = call("getStatus", "{}");
        assertTrue(status, status.contains("{\"enabled\":false,\"locked\":false,\"available\":true,\"biometryType\":\"biometric\"}"));
        // Robolectric takes loadUrl as the current URL at once, so the next call comes from
        // another origin.
        activity.getBridge().getWebView().loadUrl("https://elsewhere.example/");
        assertTrue(call("getStatus", "{}").contains("\"code\":\"UNAVAILABLE\""));
    }

    @Test
    public void configureEnablesAfterTheBiometricPromptAndSavesOwnerAndLocale() throws Exception {
        enable();
        assertEquals("{\"owner\":\"" + OWNER + "\",\"locale\":\"en\"}", saved());
    }

    @Test
    public void configureRefusesBadArgumentsOtherUsersMissingBiometricsAndCancels() {
        // Arguments are checked before the session: a malformed ID or a missing enabled gives
        // INVALID_ARGUMENT even with no synced user, while a valid call with none gives LOCKED.
        assertTrue(call("configure", "{\"userID\":\"1-2-3-4-5\",\"enabled\":true}").contains("INVALID_ARGUMENT"));
        assertTrue(call("configure", "{\"userID\":\"" + OWNER + "\"}").contains("INVALID_ARGUMENT"));
        assertTrue(configure(OWNER, true).contains("\"code\":\"LOCKED\""));

        call("syncSession", "{\"userID\":\"" + OWNER + "\"}");
        strongBiometrics(false);
        assertTrue(configure(OWNER, true).contains("\"code\":\"UNAVAILABLE\""));
        strongBiometrics(true);
        configure(OWNER, true);
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "");
        assertTrue(answer().contains("\"code\":\"CANCELLED\""));
        assertTrue(call("getStatus", "{}").contains("\"enabled\":false"));

        enable();
        background();
        // Started but not resumed, so the lock stays on and even turning protection off is refused
        // with LOCKED.
        controller.restart().start();
        assertTrue(configure(OWNER, false).contains("\"code\":\"LOCKED\""));
    }

    @Test
    public void syncSessionWithAnotherUserTurnsProtectionOff() throws Exception {
        enable();
        // A different user clears the saved owner to null, while this call's locale, de, is still
        // stored.
        call("syncSession", "{\"userID\":\"" + OTHER + "\",\"locale\":\"de\"}");
        assertTrue(call("getStatus", "{}").contains("\"enabled\":false"));
        assertEquals("{\"owner\":null,\"locale\":\"de\"}", saved());
    }

    @Test
    public void whileLockedTheNewestUserWaitsForTheUnlock() {
        enable();
        background();
        // Both syncs arrive while locked and are held, so status still shows enabled and locked;
        // after the unlock the newest one, with no userID, turns protection off.
        call("syncSession", "{\"userID\":\"" + OTHER + "\"}");
        call("syncSession", "{}");
        assertTrue(call("getStatus", "{}").contains("\"enabled\":true,\"locked\":true"));
        comeBack();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        PhoneHost.idle();
        assertTrue(call("getStatus", "{}").contains("\"enabled\":false,\"locked\":false"));
    }

    @Test
    public void lockCoversWhenPausedLocksWhenStoppedAndUnlocksOnReturn() {
        enable();
        WebView webView = activity.getBridge().getWebView();
        controller.pause();
        // Pause hides the WebView from sight and from accessibility services and puts up the panel
        // with the wordmark image and the two English button labels.
        assertEquals(View.INVISIBLE, webView.getVisibility());
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS, webView.getImportantForAccessibility());
        assertNotNull(((ImageView) cover().getChildAt(0)).getDrawable());
        assertEquals("Unlock", text(1));
        assertEquals("Use device passcode", text(2));
        controller.stop();
        assertTrue(call("getStatus", "{}").contains("\"locked\":true"));

        comeBack();
        // A cancelled unlock leaves the cover up with feedback text and no prompt open; tapping
        // Unlock opens a new prompt, whose success removes the cover and shows the WebView again.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "");
        PhoneHost.idle();
        assertEquals("Verification cancelled.", text(3));
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        cover().getChildAt(1).performClick();
        PhoneHost.idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        PhoneHost.idle();
        assertNull(cover());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void passcodeButtonOpensTheCredentialScreenWhoseOkUnlocks() {
        enable();
        background();
        comeBack();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "");
        PhoneHost.idle();
        cover().getChildAt(2).performClick();
        // The passcode button starts the keyguard's confirm-credential activity for a result, and
        // RESULT_OK fed back through the shadow removes the cover.
        Intent credential = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, credential.getAction());
        shadowOf(activity).receiveResult(credential, Activity.RESULT_OK, null);
        PhoneHost.idle();
        assertNull(cover());
    }

    @Test
    public void stopCancelsAnEnablingPromptAndItsLateAnswerChangesNothing() throws Exception {
        call("syncSession", "{\"userID\":\"" + OWNER + "\"}");
        configure(OWNER, true);
        // androidx's way back into the app, kept to answer after the stop as a slow sensor would.
        Method clientCallback = BiometricViewModel.class.getDeclaredMethod("getClientCallback");
        clientCallback.setAccessible(true);
        androidx.biometric.BiometricPrompt.AuthenticationCallback late =
            (androidx.biometric.BiometricPrompt.AuthenticationCallback) clientCallback.invoke(
                new ViewModelProvider(activity).get(BiometricViewModel.class));
        background();
        assertTrue(answer().contains("\"code\":\"CANCELLED\""));
        comeBack();
        // The late success arrives after the activity is back, yet protection stays off.
        late.onAuthenticationSucceeded(null);
        PhoneHost.idle();
        assertTrue(call("getStatus", "{}").contains("\"enabled\":false"));
    }

    @Test
    public void aSavedOwnerMakesTheNextStartBeginLocked() {
        enable();
        controller.pause().stop().destroy();
        // call reads the activity field, so reassigning it sends the status call to the new
        // activity, which has read the saved owner and starts covered and locked.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.INVISIBLE, activity.getBridge().getWebView().getVisibility());
        assertTrue(call("getStatus", "{}").contains("\"enabled\":true,\"locked\":true"));
    }
}
