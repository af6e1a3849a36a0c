/*
 * Runs one transcription on the speech-to-text app's bound service and passes its callbacks on.
 * bind opens the connection; onServiceConnected opens the file read-only, starts a session with
 * this object as its callback and then closes the local descriptor. onStatus and onSegment forward
 * data until the task is finished, and onComplete, onServiceDisconnected, a failure or cancel end
 * it. The finished flag, kept under the object's monitor, lets only the first ending act: it
 * releases the descriptor and the binding and, for every ending except cancel, calls onDone once.
 * The service's callbacks can run on threads other than cancel's, so shared state is read and
 * written under that monitor.
 */
package app.chat;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import app.transcription.TranscriptionOptions;
import app.transcription.TranscriptionResult;

import org.obtetra.api.ITranscriptionCallback;
import org.obtetra.api.ITranscriptionService;
import org.obtetra.api.ITranscriptionSession;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.AppContext;
import org.telegram.messenger.FileLog;

/**
 * One transcription by the speech-to-text app: binds its service, hands it the audio file and
 * passes its callbacks on until it completes or is cancelled; then the service is unbound.
 */
public final class LoadTask extends ITranscriptionCallback.Stub implements ServiceConnection {
    private final File file;
    private final String language;
    private final Consumer<String> onStatus;
    private final Consumer<Caption> onSegment;
    private final BiConsumer<String, Exception> onDone;
    private ParcelFileDescriptor audio;
    private ITranscriptionSession session;
    /**
     * Written by onStatus and read by onComplete to word the error when no result arrives.
     */
    private volatile String lastStatus;
    /**
     * This tells release whether an unbind is still owed; it is set under the monitor so that
     * release sees the value.
     */
    private boolean bound;
    private boolean finished;

    LoadTask(File file, String language, Consumer<String> onStatus, Consumer<Caption> onSegment, BiConsumer<String, Exception> onDone) {
        this.file = file;
        this.language = language;
        this.onStatus = onStatus;
        this.onSegment = onSegment;
        this.onDone = onDone;
    }

    boolean bind() {
        Intent intent = new Intent(FileLoader.SERVICE_ACTION).setPackage(FileLoader.SERVICE_PACKAGE);
        // bindService gives false when no matching service is installed; bound then stays false
        // and FileLoader hands back null.
        boolean result = AppContext.applicationContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
        synchronized (this) {
            bound = result;
        }
        return result;
    }

    /** Stops the transcription; nothing more is passed on. */
    public void cancel() {
        ITranscriptionSession current;
        synchronized (this) {
            // Only the first cancel acts, and only before any other ending; marking finished here
            // means onDone is never called for a cancelled task.
            if (finished) {
                return;
            }
            finished = true;
            // The session is read under the monitor, but the remote cancel runs outside it, so
            // callbacks that need the lock are not held up by it.
            current = session;
        }
        // The session is null when cancel comes before the service connected; then only release
        // runs, and a later onServiceConnected stops at its finished check.
        if (current != null) {
            try {
                current.cancel();
            } catch (Exception e) {
                FileLog.e(e);
            }
        }
        release();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        try {
            synchronized (this) {
                if (finished) {
                    return;
                }
                // The descriptor is opened under the monitor so that release can close it; a
                // missing file throws and ends the task through finish with that exception.
                audio = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            }
            ITranscriptionSession started = ITranscriptionService.Stub.asInterface(binder)
                    .startTranscription(audio, new TranscriptionOptions(language), this);
            synchronized (this) {
                session = started;
                closeAudio();
            }
        } catch (Exception e) {
            finish(null, e);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Reported as an error ending, which is ignored if the task already finished.
        finish(null, new IllegalStateException("speech-to-text app disconnected"));
    }

    @Override
    public void onStatus(String status) {
        lastStatus = status;
        // Updates that arrive after cancel or completion are dropped.
        if (!isFinished()) {
            onStatus.accept(status);
        }
    }

    @Override
    public void onPartialText(String text) {
        // The running text is the segments' text so far; the segments carry it on.
    }

    @Override
    public void onSegment(long startTime, long endTime, String text) {
        if (!isFinished()) {
            onSegment.accept(new Caption(startTime, endTime, text));
        }
    }

    @Override
    public void onComplete(TranscriptionResult result) {
        // A null result becomes an IOException carrying the last status line, or "transcription
        // failed" when no status ever came.
        finish(result != null ? result.text : null, result != null ? null : new IOException(lastStatus != null ? lastStatus : "transcription failed"));
    }

    private synchronized boolean isFinished() {
        return finished;
    }

    private void finish(String text, Exception error) {
        synchronized (this) {
            if (finished) {
                return;
            }
            finished = true;
        }
        // The descriptor and binding are freed before onDone runs.
        release();
        onDone.accept(text, error);
    }

    /** The app holds its own copy of the descriptor once the call has returned. */
    private synchronized void closeAudio() {
        if (audio != null) {
            try {
                audio.close();
            } catch (IOException e) {
                FileLog.e(e);
            }
            audio = null;
        }
    }

    private synchronized void release() {
        closeAudio();
        if (bound) {
            bound = false;
            // bound is reset first so that a second release cannot unbind twice; unbindService is
            // posted to the UI thread because release may run on a callback thread.
            AndroidUtilities.runOnUIThread(() -> AppContext.applicationContext.unbindService(this));
        }
    }
}
