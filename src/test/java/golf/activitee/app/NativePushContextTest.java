/*
 * Launches MainActivity and checks two results. The notification channel with ID activitee must
 * exist with default importance and badges allowed. A getContext call through PhoneHost must
 * answer success with the production environment, the app's package as bundleId and
 * firebaseConfigured false.
 */
package golf.activitee.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 8. */
@RunWith(RobolectricTestRunner.class)
public class NativePushContextTest {
    @Test
    public void loadCreatesTheChannelAndGetContextAnswersThePage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NotificationChannel channel = activity.getSystemService(NotificationManager.class)
            .getNotificationChannel("activitee");
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, channel.getImportance());
        assertTrue(channel.canShowBadge());

        String answer = PhoneHost.call(activity, "NativePushContext", "getContext", "{}");
        // The answer is matched as text in the evaluated script, so key spelling and spacing in
        // the JSON must match exactly.
        assertTrue(answer, answer.contains("\"success\":true"));
        assertTrue(answer, answer.contains("\"environment\":\"production\""));
        assertTrue(answer, answer.contains("\"bundleId\":\"golf.activitee.app\""));
        assertTrue(answer, answer.contains("\"firebaseConfigured\":false"));
    }
}
