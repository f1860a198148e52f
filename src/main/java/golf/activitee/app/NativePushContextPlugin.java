/*
 * Creates the notification channel when the plugin loads, and reports to the web app a fixed
 * environment, the package name and whether a non-empty google_app_id string resource exists.
 */
package golf.activitee.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Exposes install-time push context to the web application.
 */
@CapacitorPlugin(name = "NativePushContext")
public class NativePushContextPlugin extends Plugin {
    @Override
    public void load() {
        // Notification channels exist only from Android 8 (API 26); older versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                "activitee",
                "Fairway",
                NotificationManager.IMPORTANCE_DEFAULT
            );
            channel.setShowBadge(true);
            getContext()
                .getSystemService(NotificationManager.class)
                .createNotificationChannel(channel);
        }
    }

    @PluginMethod
    public void getContext(PluginCall call) {
        // getIdentifier returns 0 when no such resource exists, so the check below avoids calling
        // getString with id 0, which would throw.
        int googleAppId = getContext()
            .getResources()
            .getIdentifier("google_app_id", "string", getContext().getPackageName());
        boolean firebaseConfigured = googleAppId != 0 &&
            !getContext().getString(googleAppId).isEmpty();
        JSObject result = new JSObject();
        result.put("environment", "production");
        result.put("bundleId", getContext().getPackageName());
        result.put("firebaseConfigured", firebaseConfigured);
        call.resolve(result);
    }
}
