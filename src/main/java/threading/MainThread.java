/*
 * Tells whether the calling thread is the one running Android's main looper.
 */
package threading;

import android.os.Looper;

public abstract class MainThread implements Runnable {

	public static boolean isMainThread() {
		return (Looper.myLooper() == Looper.getMainLooper());
	}
}
