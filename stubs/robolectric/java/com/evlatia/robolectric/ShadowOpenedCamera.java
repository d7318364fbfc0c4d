package com.evlatia.robolectric;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCamera;

/**
 * Robolectric's camera, which also keeps the camera last opened, so that a test can hand it
 * preview frames: shadowOf(ShadowOpenedCamera.getLastOpened()).invokePreviewCallback(nv21).
 * Use with @Config(shadows = ShadowOpenedCamera.class) after ShadowCamera.addCameraInfo.
 */
@Implements(Camera.class)
@SuppressWarnings("deprecation")
public class ShadowOpenedCamera extends ShadowCamera {

    private static Camera lastOpened;

    @Implementation
    protected static Camera open(int cameraId) {
        // Unlike ShadowCamera, this also keeps the opened camera, which getLastOpened returns
        // until the next open or reset.
        lastOpened = ShadowCamera.open(cameraId);
        return lastOpened;
    }

    public static Camera getLastOpened() {
        return lastOpened;
    }

    @Resetter
    public static void reset() {
        lastOpened = null;
    }
}
