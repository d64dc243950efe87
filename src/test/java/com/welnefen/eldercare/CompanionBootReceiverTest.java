/*
 * Checks that a boot-completed broadcast starts CompanionService only when the stored session has
 * a non-empty token and the elder role. bootWith writes the session, sends the broadcast and
 * returns the next started service intent, or null when none was started.
 */
package com.welnefen.eldercare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CompanionBootReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent bootWith(String token, String role) {
        SessionStore session = new SessionStore(app);
        session.saveTokens(token, "");
        session.saveRole(role);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Receivers run on the main looper, so it must be drained before the started services are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void bootStartsCompanionForSignedInElder() {
        assertEquals(CompanionService.class.getName(), bootWith("T", "elder").getComponent().getClassName());
    }

    @Test
    public void bootLeavesCompanionStoppedForChildOrSignedOut() {
        assertNull(bootWith("T", "child"));
        // An empty token counts as signed out, even with the elder role.
        assertNull(bootWith("", "elder"));
    }
}
