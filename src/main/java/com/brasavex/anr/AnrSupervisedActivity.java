package com.brasavex.anr;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Each visible activity restarts the shared supervisor on start; the last one to stop stops it.
 */
public class AnrSupervisedActivity extends AppCompatActivity {
    static final AnrSupervisor sSupervisor = new AnrSupervisor();
    private static int sStartedCount = 0;

    @Override
    public void onStart() {
        super.onStart();
        sStartedCount++;
        AnrSupervisor.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (--sStartedCount == 0) {
            AnrSupervisor.stop();
        }
    }
}
