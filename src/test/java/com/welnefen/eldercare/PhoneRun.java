/*
 * Runs the whole app as a manual session that prints what a user would see, with no assertions. It
 * saves the token and role from system properties, sends a boot broadcast, builds the service from
 * the intent that boot produced and completes text-to-speech setup. It then advances the main
 * looper a minute at a time, waiting for each poll and printing new notifications and spoken
 * lines, and finally taps the newest notification.
 */
package com.welnefen.eldercare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * The start: runs the app on a phone that Robolectric plays, against the server at ApiClient's
 * address. mvn -q test -Dtest=PhoneRun -Dtoken=T -Drole=elder -Dminutes=3
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneRun {
    /** Runs what is due on the main thread until the running poll's answer has been handled. */
    static void awaitPoll() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // Waits at most 500 rounds of 20 ms, about 10 s, while the latest wake lock is held,
        // idling between sleeps so callbacks posted from the request thread run, and stops early
        // once the lock is released.
        for (int i = 0; i < 500 && ShadowPowerManager.getLatestWakeLock().isHeld(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SessionStore session = new SessionStore(app);
        session.saveTokens(System.getProperty("token", ""), "");
        session.saveRole(System.getProperty("role", "elder"));

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        System.out.println(started == null ? "companion did not start" : "companion started");
        // Without a started service there is nothing to drive.
        if (started == null) return;
        Robolectric.buildService(CompanionService.class, started).create().startCommand(0, 1);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        List<Notification> shown = new ArrayList<>();
        int spoken = 0;
        int minutes = Integer.getInteger("minutes", 3);
        // Minute 0 handles the poll begun by startCommand and each later minute advances time
        // first, giving minutes + 1 rounds, 4 for the default of 3.
        for (int minute = 0; minute <= minutes; minute++) {
            if (minute > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            awaitPoll();
            for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
                // getAllNotifications returns everything posted so far, so notifications already
                // printed are skipped.
                if (shown.contains(n)) continue;
                shown.add(n);
                System.out.println("notification: " + n.extras.getString(Notification.EXTRA_TITLE)
                        + " | " + n.extras.getString(Notification.EXTRA_TEXT));
            }
            List<String> spokenTexts = shadowOf(tts).getSpokenTextList();
            // spoken carries over between rounds, so only lines added since the last round are
            // printed.
            for (; spoken < spokenTexts.size(); spoken++) {
                System.out.println("spoken: " + spokenTexts.get(spoken));
            }
        }

        // Taps the newest notification seen and opens MainActivity with the intent it fired.
        shown.get(shown.size() - 1).contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(MainActivity.class, opened).setup();
        System.out.println("opened: " + opened.getComponent().getClassName() + " with " + opened.getAction());
    }
}
