/*
 * Tests BiometricLockState on its own, with no activity: how a raw value becomes a stored owner,
 * how the generation number discards unlock results from an earlier cycle, and how a user change
 * made while locked waits for the unlock.
 */
package golf.activitee.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** BiometricLockState's rules, which jobs 5 to 7 rest on. */
public class BiometricLockStateTest {
    @Test
    public void storedOwnerIsANonBlankStringOtherThanNull() {
        // Owners are trimmed, while the text null, blank text and non-String values such as 42
        // give no owner; a state built from u1 starts locked, and one built from " null " is not
        // enabled.
        assertEquals("u1", BiometricLockState.storedOwner(" u1 "));
        assertNull(BiometricLockState.storedOwner("null"));
        assertNull(BiometricLockState.storedOwner("  "));
        assertNull(BiometricLockState.storedOwner(42));
        assertTrue(new BiometricLockState("u1").locked());
        assertFalse(new BiometricLockState(" null ").enabled());
    }

    @Test
    public void unlockCountsOnlyForTheGenerationItWasStartedIn() {
        BiometricLockState state = new BiometricLockState("u1");
        int attempt = state.generation();
        assertFalse(state.completeUnlock(false, attempt));
        // background() moves the generation on, so a success carried with the old number is
        // refused and the state stays locked.
        state.background();
        assertFalse(state.completeUnlock(true, attempt));
        assertTrue(state.completeUnlock(true, state.generation()));
        assertFalse(state.locked());
        assertFalse(state.completeUnlock(true, state.generation()));

        attempt = state.generation();
        // configure also changes the generation, and afterwards u1 may configure again while u2
        // may not.
        state.configure("u1", false);
        assertTrue(state.generation() != attempt);
        assertTrue(state.canConfigure("u1"));
        assertFalse(state.canConfigure("u2"));
    }

    @Test
    public void whileLockedOnlyTheNewestUserIsKeptAndAppliedOnUnlock() {
        BiometricLockState state = new BiometricLockState("u1");
        state.synchronizeUser("u2");
        state.synchronizeUser("u1");
        assertEquals("u1", state.ownerID());
        assertFalse(state.canConfigure("u1"));
        assertTrue(state.completeUnlock(true, state.generation()));
        assertEquals("u1", state.ownerID());

        state.background();
        state.synchronizeUser("u2");
        // The null synchronized last replaces u2, so after the unlock there is no owner and
        // canConfigure(null) holds.
        state.synchronizeUser(null);
        assertTrue(state.completeUnlock(true, state.generation()));
        assertNull(state.ownerID());
        assertTrue(state.canConfigure(null));
    }
}
