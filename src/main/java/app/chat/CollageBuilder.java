/*
 * Interface that gives a transcription source and builds a load task from an input string, an
 * options string and three callbacks.
 */
package app.chat;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import app.transcription.TranscriptionInfo;

public interface CollageBuilder {
   TranscriptionInfo getSource();

   LoadTask create(String input, String options, Consumer onResult, Consumer onError, BiConsumer onUpdate);
}
