package org.norvanex.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

/**
 * Stand-in for the game engine's Activity (the engine is native and not part of this project).
 * It keeps the current context and puts a GL view in its content; its "GL thread" is the main
 * looper.
 */
public class NorvanexActivity extends Activity {
    private static NorvanexActivity sContext;
    private NorvanexGLSurfaceView mGLSurfaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        NorvanexEngine.init(this);
        FrameLayout frameLayout = new FrameLayout(this);
        mGLSurfaceView = new NorvanexGLSurfaceView(this);
        frameLayout.addView(mGLSurfaceView);
        setContentView(frameLayout);
    }

    public static Context getContext() {
        return sContext;
    }

    public NorvanexGLSurfaceView getGLSurfaceView() {
        return mGLSurfaceView;
    }

    public void runOnGLThread(Runnable runnable) {
        NorvanexEngine.runOnGLThread(runnable);
    }
}
