// Stand-in for the DRD50 audio reader SDK (a device that cannot be had here), written from the project's callers.
package com.datecs.audioreader;

/**
 * Error reported by the reader itself, carrying the reader's status code.
 */
public class AudioReaderException extends Exception {
    private final int statusCode;

    public AudioReaderException(int statusCode) {
        super("Reader status " + statusCode);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
