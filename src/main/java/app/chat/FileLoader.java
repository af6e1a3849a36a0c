package app.chat;

import java.io.File;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * The client of the speech-to-text app (package org.obtetra): its bound ITranscriptionService
 * turns an audio file into timed segments and the whole text.
 */
public final class FileLoader {
    static final String SERVICE_ACTION = "org.obtetra.api.ITranscriptionService";
    static final String SERVICE_PACKAGE = "org.obtetra";

    private FileLoader() {
    }

    /**
     * Transcribes the audio file at path in the given language ("" lets the app decide). Status
     * lines go to onStatus and each timed segment to onSegment as they come; onDone then gets the
     * whole text, or null and the error. These arrive off the UI thread. Returns null when the
     * speech-to-text app can't be bound.
     */
    public static LoadTask load(String path, String language, Consumer<String> onStatus, Consumer<Caption> onSegment, BiConsumer<String, Exception> onDone) {
        LoadTask task = new LoadTask(new File(path), language, onStatus, onSegment, onDone);
        return task.bind() ? task : null;
    }
}
