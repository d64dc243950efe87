package com.welnefen.eldercare;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened from the launcher or a companion notification; starts the companion, which stops itself
 * again for anything but a signed-in elder.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Started on every creation, with no session check here. The service decides for itself
        // whether to keep running.
        startService(new Intent(this, CompanionService.class));
    }
}
