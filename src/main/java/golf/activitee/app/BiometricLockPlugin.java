/*
 * Exposes MainActivity's lock controller to the web app as the Capacitor plugin "BiometricLock".
 * Each method moves to the UI thread, checks that the web view's current page has the same scheme,
 * host and port as the configured server URL, validates its arguments, and then delegates to the
 * controller. configure leaves its call for the controller to settle when verification ends, while
 * syncSession resolves at once.
 */
package golf.activitee.app;

import android.net.Uri;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.UUID;

@CapacitorPlugin(name = "BiometricLock")
public class BiometricLockPlugin extends Plugin {
    private boolean trustedOrigin(PluginCall call) {
        String url = getBridge().getWebView().getUrl();
        String server = getBridge().getConfig().getServerUrl();
        if (url != null && server != null) {
            Uri current = Uri.parse(url);
            Uri expected = Uri.parse(server);
            if (expected.getScheme() != null && expected.getHost() != null &&
                expected.getScheme().equals(current.getScheme()) &&
                expected.getHost().equals(current.getHost()) &&
                expected.getPort() == current.getPort()) {
                return true;
            }
        }
        call.reject("Unavailable origin", "UNAVAILABLE");
        return false;
    }

    /**
     * Accepts only canonical UUID text, in any case: "1-2-3-4-5" parses, but its zero-padded
     * toString differs, so it is rejected.
     */
    private boolean validUser(String userID) {
        try {
            return userID != null && UUID.fromString(userID).toString().equalsIgnoreCase(userID);
        } catch (IllegalArgumentException error) {
            return false;
        }
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (trustedOrigin(call)) {
                call.resolve(((MainActivity) getActivity()).biometricLock().status());
            }
        });
    }

    @PluginMethod
    public void configure(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (!trustedOrigin(call)) return;
            String userID = call.getString("userID");
            Boolean enabled = call.getBoolean("enabled");
            // Unlike syncSession, configure requires both a user and an explicit enabled flag.
            if (!validUser(userID) || enabled == null) {
                call.reject("Invalid arguments", "INVALID_ARGUMENT");
                return;
            }
            ((MainActivity) getActivity()).biometricLock()
                .configure(userID, enabled, call.getString("locale", "fr"), call);
        });
    }

    @PluginMethod
    public void syncSession(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            if (!trustedOrigin(call)) return;
            String userID = call.getString("userID");
            // A missing userID is passed through as null; only a present but malformed one is
            // rejected.
            if (userID != null && !validUser(userID)) {
                call.reject("Invalid user", "INVALID_ARGUMENT");
                return;
            }
            ((MainActivity) getActivity()).biometricLock()
                .synchronize(userID, call.getString("locale", "fr"));
            call.resolve();
        });
    }
}
