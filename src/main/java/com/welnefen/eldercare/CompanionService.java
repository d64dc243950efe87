/*
 * Keeps a foreground service running for an elder session that polls the backend every minute for
 * proactive events. It posts each event as a notification and reads its message aloud. Each poll
 * holds a partial wake lock until the request calls back. Speech requested before TextToSpeech
 * finishes initialising waits in a queue that the init listener drains. Removing the task
 * schedules a restart two seconds later.
 */
package com.welnefen.eldercare;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;

import java.util.ArrayDeque;
import java.util.Locale;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONObject;

public class CompanionService extends Service {
    private static final String CHANNEL_ID = "elder_companion";
    private static final int FOREGROUND_ID = 1001;
    private static final long POLL_INTERVAL_MS = 60_000L;
    static final String ACTION_OPEN_CHAT = "com.welnefen.eldercare.OPEN_CHAT";

    private Handler handler;
    private TextToSpeech tts;
    private boolean ttsReady = false;
    private SessionStore session;
    private ApiClient api;
    private boolean polling = false;
    private final Queue<String> speechQueue = new ArrayDeque<>();
    private PowerManager.WakeLock wakeLock;
    /**
     * Starts at the foreground id and is pre-incremented, so the first event notification gets
     * 1002 and the next 1003, never the resident notification's id.
     */
    private int lastNotificationId = FOREGROUND_ID;

    /**
     * Polls immediately, then reposts itself every 60 seconds on the main looper while polling is
     * on and the handler exists.
     */
    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            pollPendingEvents();
            if (handler != null && polling) {
                handler.postDelayed(this, POLL_INTERVAL_MS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        session = new SessionStore(this);
        api = new ApiClient(session);
        createChannel();
        // A service started with startForegroundService must promote itself to the foreground
        // promptly; this ongoing notification uses id 1001.
        startForeground(FOREGROUND_ID, buildNotification(
                "暖伴常驻陪伴中",
                "点一下就能说话；到点会主动问候和播报。",
                true
        ));
        // Initialisation is asynchronous. The listener sets the language and a slightly slower
        // rate, marks the engine ready, then speaks anything queued meanwhile.
        tts = new TextToSpeech(this, status -> {
            if (status == TextToSpeech.SUCCESS && tts != null) {
                tts.setLanguage(Locale.SIMPLIFIED_CHINESE);
                tts.setSpeechRate(0.9f);
                ttsReady = true;
                flushSpeechQueue();
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With no token or a non-elder role the service stops and asks not to be recreated;
        // otherwise START_STICKY lets the system restart it after a kill.
        if (session == null || session.token().isEmpty() || !"elder".equals(session.role())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        startPolling();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startPolling() {
        polling = true;
        if (handler == null) return;
        // Removing any pending run first keeps repeated start commands from creating parallel
        // polling chains.
        handler.removeCallbacks(pollTask);
        handler.post(pollTask);
    }

    private void pollPendingEvents() {
        if (session.token().isEmpty() || !"elder".equals(session.role())) {
            return;
        }
        // Both callbacks release the lock, and its 45 second timeout frees it even if neither is
        // called.
        acquireWakeLock();
        api.get("/proactive/pending", new ApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject data) {
                try {
                    // Events come from the value array. A missing or empty array returns early,
                    // and the finally block still releases the wake lock.
                    JSONArray items = data.optJSONArray("value");
                    if (items == null || items.length() == 0) return;
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject event = items.optJSONObject(i);
                        if (event == null) continue;
                        String title = event.optString("title", "暖伴问候");
                        String message = event.optString("message", "我来看看您今天过得怎么样。");
                        showCompanionNotification(title, message);
                        speak(message);
                    }
                } finally {
                    releaseWakeLock();
                }
            }

            @Override
            public void onError(String message) {
                releaseWakeLock();
            }
        });
    }

    private void showCompanionNotification(String title, String message) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null) return;
        // Each event takes the next id, so events posted in the same millisecond do not replace each
        // other or the resident notification.
        manager.notify(++lastNotificationId, buildNotification(title, message, false));
    }

    private Notification buildNotification(String title, String message, boolean ongoing) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(ACTION_OPEN_CHAT);
        // The resident notification uses request code 0. Event notifications use the current time
        // modulo 100000, so 1234567 ms gives 34567, and events posted at different times usually
        // get separate PendingIntents.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                ongoing ? 0 : (int) (System.currentTimeMillis() % 100000),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);
        builder.setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_stat_nuanban)
                .setContentIntent(pendingIntent)
                .setOngoing(ongoing)
                .setAutoCancel(!ongoing)
                .setShowWhen(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setPriority(Notification.PRIORITY_HIGH);
        builder.setColor(0xFF2F6B5F);
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        builder.setStyle(new Notification.BigTextStyle().bigText(message));
        return builder.build();
    }

    private void createChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null) return;
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "暖伴常驻陪伴",
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("常驻入口、主动问候、吃饭提醒、吃药提醒和暖心播报");
        channel.enableVibration(true);
        manager.createNotificationChannel(channel);
    }

    private void speak(String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        // Before the engine is ready, text is queued in arrival order for flushSpeechQueue.
        if (!ttsReady || tts == null) {
            speechQueue.offer(text);
            return;
        }
        // QUEUE_ADD appends to whatever is playing, so several events from one poll are read one
        // after another.
        tts.speak(
                text,
                TextToSpeech.QUEUE_ADD,
                null,
                "proactive-" + System.currentTimeMillis()
        );
    }

    private void flushSpeechQueue() {
        // Runs only after ttsReady is set, so each polled text goes straight to the engine and the
        // loop cannot re-queue it.
        while (!speechQueue.isEmpty()) {
            speak(speechQueue.poll());
        }
    }

    private void acquireWakeLock() {
        // A lock still held from an earlier poll is reused rather than replaced.
        if (wakeLock != null && wakeLock.isHeld()) {
            return;
        }
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (powerManager == null) {
            return;
        }
        wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "NuanBan:CompanionPoll"
        );
        wakeLock.acquire(45_000L);
    }

    private void releaseWakeLock() {
        // isHeld is checked because the timeout may already have released the lock, and releasing
        // an unheld wake lock throws.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        if (session == null || session.token().isEmpty() || !"elder".equals(session.role())) {
            return;
        }
        Intent restartIntent = new Intent(getApplicationContext(), CompanionService.class);
        // A fixed request code means each new schedule replaces the previous restart alarm instead
        // of adding another.
        PendingIntent restartPendingIntent = PendingIntent.getService(
                getApplicationContext(),
                1002,
                restartIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.set(
                    AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + 2000L,
                    restartPendingIntent
            );
        }
    }

    @Override
    public void onDestroy() {
        // Polling is switched off and callbacks removed before the handler is dropped, so no
        // queued poll runs after destruction.
        polling = false;
        if (handler != null) {
            handler.removeCallbacks(pollTask);
            handler = null;
        }
        releaseWakeLock();
        if (tts != null) {
            // tts is nulled after shutdown so a late init callback does nothing.
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        super.onDestroy();
    }
}
