/*
 * Tests CompanionService against a local HTTP server bound to the address ApiClient calls,
 * covering its resident notification, stopping, restart alarm and the poll of pending events. The
 * static server records each Authorization header and answers with whatever status and body the
 * current test last stored. create saves the session first, so the service sees that token and
 * role from creation on. pollOnce starts one command and then waits in PhoneRun.awaitPoll until
 * the poll's wake lock is released.
 */
package com.welnefen.eldercare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.os.Looper;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class CompanionServiceTest {
    private static HttpServer server;
    /**
     * The server's handler thread appends to this list while the test thread reads it, hence a
     * copy-on-write list.
     */
    private static final List<String> authorizations = new CopyOnWriteArrayList<>();
    /**
     * Written on the test thread and read on the server's thread, so both fields are volatile.
     */
    private static volatile int status;
    private static volatile String body;

    private final Application app = RuntimeEnvironment.getApplication();
    private final SessionStore session = new SessionStore(app);

    /** Plays the app's server on the address that ApiClient calls. */
    @BeforeClass
    public static void startServer() throws Exception {
        // Port 8000 on loopback must match ApiClient's base address, and these tests fail if
        // another process already holds it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        server.createContext("/proactive/pending", exchange -> {
            authorizations.add(exchange.getRequestHeaders().getFirst("Authorization"));
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The body's byte length is sent as the content length, which fits multi-byte UTF-8
            // text.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void clearRequests() {
        // The server outlives each test, so the recorded headers are reset to let counts refer to
        // one test only.
        authorizations.clear();
    }

    private CompanionService create(String token, String role) {
        session.saveTokens(token, "");
        session.saveRole(role);
        return Robolectric.buildService(CompanionService.class).create().get();
    }

    private void pollOnce(int answerStatus, String answerBody) throws Exception {
        status = answerStatus;
        body = answerBody;
        // A null intent, no flags and start id 1 are enough for the command that begins the poll.
        create("T", "elder").onStartCommand(null, 0, 1);
        PhoneRun.awaitPoll();
    }

    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void elderStartIsStickyInForegroundWithResidentNotification() {
        CompanionService service = create("T", "elder");
        Notification resident = shadowOf(service).getLastForegroundNotification();
        assertEquals("elder_companion", resident.getChannelId());
        assertEquals("暖伴常驻陪伴中", resident.extras.getString(Notification.EXTRA_TITLE));
        // A notification whose small icon cannot be loaded would fail here, even with the right
        // channel and title.
        assertNotNull(resident.getSmallIcon().loadDrawable(app));
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
    }

    @Test
    public void signedOutStartStopsItself() {
        CompanionService service = create("", "elder");
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void taskRemovedSchedulesRestartOnlyForElder() {
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // With no token, removing the task must leave no restart alarm.
        create("", "elder").onTaskRemoved(null);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());

        CompanionService service = create("T", "elder");
        long now = System.currentTimeMillis();
        service.onTaskRemoved(null);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The restart is expected 2000 ms after now, with 100 ms of slack for the time between
        // reading the clock and the call.
        assertEquals(now + 2000L, alarm.getTriggerAtMs(), 100L);
        assertTrue(shadowOf(alarm.operation).isServiceIntent());
        assertEquals(CompanionService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void pendingEventsArePostedAndSpokenInOrder() throws Exception {
        pollOnce(200, "{\"value\":[{\"title\":\"吃药提醒\",\"message\":\"该吃降压药了。\"},"
                + "{\"message\":\"今天出太阳了。\"}]}");
        assertEquals(List.of("Bearer T"), authorizations);
        List<String> shown = new ArrayList<>();
        for (Notification n : notifications()) {
            shown.add(n.extras.getString(Notification.EXTRA_TITLE) + "|" + n.extras.getString(Notification.EXTRA_TEXT));
        }
        // Three counts the resident notification plus one for each of the two events.
        assertEquals(3, shown.size());
        assertTrue(shown.contains("吃药提醒|该吃降压药了。"));
        // The event without a title is expected under the default greeting title.
        assertTrue(shown.contains("暖伴问候|今天出太阳了。"));

        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Speech is only checked after the engine reports successful setup, and the lines must
        // follow the server's order.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(List.of("该吃降压药了。", "今天出太阳了。"), shadowOf(tts).getSpokenTextList());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void serverErrorPostsNothingAndReleasesWakeLock() throws Exception {
        pollOnce(500, "{}");
        assertEquals(1, authorizations.size());
        // A 500 answer leaves only the resident notification.
        assertEquals(1, notifications().size());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void clearedSessionStopsPolling() throws Exception {
        pollOnce(200, "{\"value\":[]}");
        PowerManager.WakeLock lastPollLock = ShadowPowerManager.getLatestWakeLock();
        session.clear();
        // Idling a minute of main-looper time runs any poll that came due; the unchanged latest
        // wake lock and the single recorded request show that none ran after the session was
        // cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertSame(lastPollLock, ShadowPowerManager.getLatestWakeLock());
        assertEquals(1, authorizations.size());
    }
}
