package org.telegram.messenger.camera;

import org.telegram.messenger.AndroidUtilities;

import camerastub.CameraDevice;

/** Opens the device's cameras once for the app's camera views. */
public class CameraController {

    private static volatile CameraController instance;

    private CameraDevice backCamera;
    private CameraDevice frontCamera;

    public static CameraController getInstance() {
        CameraController local = instance;
        if (local == null) {
            synchronized (CameraController.class) {
                local = instance;
                if (local == null) {
                    instance = local = new CameraController();
                }
            }
        }
        return local;
    }

    /** Opens the cameras if they are not open yet; onInit runs on the UI thread afterwards. */
    public void initCamera(Runnable onInit) {
        synchronized (this) {
            if (backCamera == null) {
                backCamera = CameraDevice.open(false);
                frontCamera = CameraDevice.open(true);
            }
        }
        if (onInit != null) {
            AndroidUtilities.runOnUIThread(onInit);
        }
    }

    synchronized CameraDevice getCamera(boolean front) {
        if (backCamera == null) {
            initCamera(null);
        }
        return front ? frontCamera : backCamera;
    }
}
