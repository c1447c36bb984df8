// Stand-in for the DRD50 audio reader SDK (a device that cannot be had here), written from the project's callers.
package com.datecs.audioreader;

import android.content.Context;

import java.io.IOException;

/**
 * Gives access to the reader plugged into the audio jack.
 */
public class AudioReaderManager {

    public static AudioReader getReader(Context context) throws IOException {
        return new AudioReader();
    }
}
