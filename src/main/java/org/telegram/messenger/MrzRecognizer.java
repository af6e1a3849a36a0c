package org.telegram.messenger;

/** Reading the machine-readable zone of identity documents, which scanners report. */
public class MrzRecognizer {

    /** What was read from a document's machine-readable zone. */
    public static class Result {
    }
}
