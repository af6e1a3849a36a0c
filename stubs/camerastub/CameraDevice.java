// Stand-in for the device camera (no camera hardware here): it "captures" the picture in the
// image file that the system property camera.stub.image names (a plain gray frame without one),
// delivering it as preview frames about ten times a second.
package camerastub;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class CameraDevice {

    public interface FrameListener {
        /** A new preview frame, on the camera's thread; the bitmap must not be kept or changed. */
        void onFrame(Bitmap frame);
    }

    private final boolean front;
    private volatile Thread thread;
    private volatile String flashMode = "off";

    private CameraDevice(boolean front) {
        this.front = front;
    }

    /** The device has one camera on each side; both see the same picture. */
    public static CameraDevice open(boolean front) {
        return new CameraDevice(front);
    }

    public boolean isFront() {
        return front;
    }

    public synchronized void startPreview(FrameListener listener) {
        if (thread != null) {
            return;
        }
        Thread t = new Thread(() -> {
            Bitmap frame = loadFrame();
            while (thread == Thread.currentThread()) {
                listener.onFrame(frame);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }, "camera-stub");
        t.setDaemon(true);
        thread = t;
        t.start();
    }

    public synchronized void stopPreview() {
        Thread t = thread;
        thread = null;
        if (t != null) {
            t.interrupt();
        }
    }

    public void setFlashMode(String mode) {
        flashMode = mode;
    }

    private static Bitmap loadFrame() {
        String path = System.getProperty("camera.stub.image");
        Bitmap bitmap = null;
        if (path != null && !path.isEmpty()) {
            try {
                byte[] bytes = java.nio.file.Files.readAllBytes(new java.io.File(path).toPath());
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (java.io.IOException ignore) {
            }
        }
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(0xff808080);
        }
        return bitmap;
    }
}
