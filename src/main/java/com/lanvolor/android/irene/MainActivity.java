/*
 * onCreate does three things in order: it asks IreneService to start, it adds the setting
 * fragments on a fresh start, and it runs a renderer probe while SystemInfo.getRenderer returns
 * null. The probe attaches a hidden GL ES 2.0 surface whose only job is to store the renderer
 * string under "GL_RENDERER" in the "Info" preferences. Each launch before that value is stored
 * adds another probe surface.
 */
package com.lanvolor.android.irene;

import android.content.Intent;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;

import com.lanvolor.android.irene.core.IreneService;
import com.lanvolor.android.irene.core.SystemInfo;
import com.lanvolor.android.irene.settings.DateTimeSettingFragment;
import com.lanvolor.android.irene.settings.PowerSettingFragment;
import com.lanvolor.android.irene.utils.AndroidUtils;
import com.lanvolor.android.irene.utils.report.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The launcher's activity: starts IreneService and shows the date/time and power settings. Once,
 * it stores the GL renderer string that SystemInfo reads.
 */
public class MainActivity extends FragmentActivity {
    private static final String TAG = MainActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.activity_main);

        Intent intent = new Intent(this, IreneService.class);
        intent.setAction(IreneService.USER_START_SERVICE);
        AndroidUtils.startService(this, intent);

        // On a re-creation the fragment manager restores the fragments itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.dateTimeContainer, new DateTimeSettingFragment())
                    .add(R.id.powerContainer, new PowerSettingFragment())
                    .commit();
        }

        if (SystemInfo.getRenderer(this) == null) {
            // The surface exists only to get a GL ES 2.0 context, because glGetString gives a
            // usable value only on a thread with a current context, which here is the GL thread
            // inside the renderer callbacks.
            GLSurfaceView surface = new GLSurfaceView(this);
            surface.setEGLContextClientVersion(2);
            surface.setRenderer(new GLSurfaceView.Renderer() {
                @Override
                public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                    // This runs on the GL thread once the EGL context is current. apply() writes
                    // the preference asynchronously, so the callback does not wait on storage.
                    getSharedPreferences("Info", MODE_PRIVATE).edit()
                            .putString("GL_RENDERER", GLES20.glGetString(GLES20.GL_RENDERER)).apply();
                }

                // The surface draws nothing, so size changes and frames need no handling.
                @Override
                public void onSurfaceChanged(GL10 gl, int width, int height) {
                }

                @Override
                public void onDrawFrame(GL10 gl) {
                }
            });
            // This must follow setRenderer, which creates the GL thread. With
            // RENDERMODE_WHEN_DIRTY the empty surface is drawn only on request instead of
            // continuously.
            surface.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            // A 1x1 size keeps the surface practically invisible while still giving it a window
            // surface, which the context needs before onSurfaceCreated is called.
            addContentView(surface, new ViewGroup.LayoutParams(1, 1));
        }
    }
}
