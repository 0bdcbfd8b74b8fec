package org.norvanex.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * Stand-in for the engine's GL view: a plain GLSurfaceView with no renderer.
 */
public class NorvanexGLSurfaceView extends GLSurfaceView {
    public NorvanexGLSurfaceView(Context context) {
        super(context);
    }
}
