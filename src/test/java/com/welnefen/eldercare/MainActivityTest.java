/*
 * Follows a tap on the resident notification: sending its content intent must open MainActivity
 * with the open-chat action, and setting up that activity must start CompanionService again.
 */
package com.welnefen.eldercare;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void notificationTapOpensChatThatStartsCompanion() throws Exception {
        CompanionService service = Robolectric.buildService(CompanionService.class).create().get();
        // Sending the content intent stands in for the user's tap, and the started activity is
        // then read from the application.
        shadowOf(service).getLastForegroundNotification().contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(CompanionService.ACTION_OPEN_CHAT, opened.getAction());

        // setup drives the activity through onCreate, which is where the companion is started.
        Robolectric.buildActivity(MainActivity.class, opened).setup();
        assertEquals(CompanionService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
