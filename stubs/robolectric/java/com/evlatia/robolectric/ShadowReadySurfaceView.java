package com.evlatia.robolectric;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;

/**
 * Robolectric's SurfaceView, whose surface is created when the view is attached to its window,
 * as on a device: the holder's callbacks get surfaceCreated. Use with
 * @Config(shadows = ShadowReadySurfaceView.class).
 */
@Implements(SurfaceView.class)
public class ShadowReadySurfaceView extends ShadowSurfaceView {

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        FakeSurfaceHolder holder = getFakeSurfaceHolder();
        // Unlike ShadowSurfaceView, attaching calls surfaceCreated; the copy of the list lets a
        // callback remove itself while the loop runs.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }
}
