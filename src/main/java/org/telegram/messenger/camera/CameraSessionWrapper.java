package org.telegram.messenger.camera;

import camerastub.CameraDevice;

/** One running preview of a camera, and its flash. */
public class CameraSessionWrapper {

    private final CameraDevice device;

    CameraSessionWrapper(CameraDevice device) {
        this.device = device;
    }

    /** One of android.hardware.Camera.Parameters.FLASH_MODE_*. */
    public void setCurrentFlashMode(String mode) {
        device.setFlashMode(mode);
    }

    void start(CameraDevice.FrameListener listener) {
        device.startPreview(listener);
    }

    void stop() {
        device.stopPreview();
    }
}
