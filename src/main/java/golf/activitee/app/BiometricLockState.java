package golf.activitee.app;

import java.util.Objects;

/**
 * Pure lifecycle rules for the optional device-passcode gate.
 *
 * <p>Keeping these rules independent from Android UI classes makes the narrow
 * recovery paths (enrollment, account switching, cancellation, long suspension)
 * easy to verify without device-specific prompts.
 */
final class BiometricLockState {
    private boolean locked;
    private String ownerID;
    private String currentUserID;
    private int generation;
    private boolean hasPendingSession;
    private String pendingUserID;

    /**
     * A stored owner means the gate was enabled before, so the app starts covered until the owner
     * unlocks.
     */
    BiometricLockState(String storedOwnerID) {
        ownerID = storedOwner(storedOwnerID);
        currentUserID = ownerID;
        locked = ownerID != null;
    }

    /**
     * Anything other than a non-blank string, including the literal text "null", means no owner; "
     * u1 " is stored as "u1".
     */
    static String storedOwner(Object rawValue) {
        if (!(rawValue instanceof String)) return null;
        String value = ((String) rawValue).trim();
        return !value.isEmpty() && !"null".equals(value) ? value : null;
    }

    String ownerID() { return ownerID; }
    boolean enabled() { return ownerID != null; }
    boolean locked() { return locked; }
    int generation() { return generation; }

    boolean canConfigure(String userID) { return !locked && Objects.equals(currentUserID, userID); }

    void background() {
        // Advancing the generation voids any unlock prompt started before backgrounding, even when
        // the gate is off.
        ++generation;
        if (enabled()) locked = true;
    }

    /** Covers the app while the OS authentication sheet is shown. */
    void coverForSystemAuthentication() {
        if (enabled()) locked = true;
    }

    void configure(String userID, boolean enabled) {
        ownerID = enabled ? userID : null;
        currentUserID = userID;
        locked = false;
        ++generation;
    }

    /**
     * Keeps lock covering an existing account while locked, then applies the newest snapshot.
     *
     * <p>While locked, the newest user is only remembered and applied after a successful unlock.
     */
    void synchronizeUser(String userID) {
        // While locked, user changes are only deferred, and only the newest one is kept. The
        // separate flag lets a null user (signed out) still count as pending.
        if (locked) {
            pendingUserID = userID;
            hasPendingSession = true;
            return;
        }
        if (!Objects.equals(currentUserID, userID)) {
            currentUserID = userID;
            ++generation;
        }
        // Protection belongs to one account, so a different current user turns it off.
        if (ownerID != null && !ownerID.equals(userID)) ownerID = null;
    }

    /** Dismisses one covered exposure only if no failure, background or user change intervened. */
    boolean completeUnlock(boolean authenticated, int attemptedGeneration) {
        // Rejects unlocks whose prompt predates a background, configure or user change.
        if (!authenticated || generation != attemptedGeneration || !locked) return false;
        locked = false;
        if (hasPendingSession) {
            hasPendingSession = false;
            String pending = pendingUserID;
            pendingUserID = null;
            // Runs with locked already false, so the deferred user is applied at once.
            synchronizeUser(pending);
        }
        return true;
    }
}
