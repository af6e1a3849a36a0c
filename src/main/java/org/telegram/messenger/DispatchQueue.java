package org.telegram.messenger;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.util.concurrent.CountDownLatch;

/**
 * A background thread with its own looper that runs posted work in order.
 */
public class DispatchQueue extends Thread {

    private volatile Handler handler;
    private final CountDownLatch ready = new CountDownLatch(1);
    private final int threadPriority;

    public DispatchQueue(String name) {
        this(name, true, Process.THREAD_PRIORITY_DEFAULT);
    }

    /** A queue named name; its thread starts at once when start is set, with the given Process priority. */
    public DispatchQueue(String name, boolean start, int priority) {
        setName(name);
        threadPriority = priority;
        if (start) {
            start();
        }
    }

    private Handler handler() {
        try {
            ready.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return handler;
    }

    public boolean postRunnable(Runnable runnable) {
        return postRunnable(runnable, 0);
    }

    public boolean postRunnable(Runnable runnable, long delay) {
        return delay <= 0 ? handler().post(runnable) : handler().postDelayed(runnable, delay);
    }

    public void recycle() {
        handler().getLooper().quit();
    }

    @Override
    public void run() {
        Process.setThreadPriority(threadPriority);
        Looper.prepare();
        handler = new Handler(Looper.myLooper());
        ready.countDown();
        Looper.loop();
    }
}
