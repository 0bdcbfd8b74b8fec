package com.brasavex.anr;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Each visible activity restarts the shared supervisor on start and stops it on stop.
 */
public class AnrSupervisedActivity extends AppCompatActivity {
    static final AnrSupervisor sSupervisor = new AnrSupervisor();

    @Override
    public void onStart() {
        super.onStart();
        AnrSupervisor.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        AnrSupervisor.stop();
    }
}
