/*
 * Starts the companion service on a received broadcast, but only for a stored session with a
 * non-empty token and the elder role. On Android O and later it must use startForegroundService.
 */
package com.welnefen.eldercare;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class CompanionBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SessionStore session = new SessionStore(context);
        if (session.token().isEmpty() || !"elder".equals(session.role())) {
            return;
        }
        Intent serviceIntent = new Intent(context, CompanionService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }
}
