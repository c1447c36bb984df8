// Stand-in for the DRD50 audio reader SDK (a device that cannot be had here), written from the project's callers.
package com.datecs.audioreader;

import java.io.IOException;

/**
 * Connection to an audio-jack card reader.
 */
public class AudioReader {

    /** Battery state of the reader. */
    public static class Battery {
        public int level;
    }

    /** Card seen by the reader: cardType 1 is a chip card, 0 a magnetic stripe. */
    public static class CardInfo {
        public int cardType;
    }

    /** Information of the encrypting magnetic stripe head. */
    public static class EMSRInformation {
        public String serial;
    }

    public static int crcccit(byte[] data, int offset, int length) {
        return 0;
    }

    public void powerOn() throws IOException {
    }

    public void powerOff() throws IOException {
    }

    public void close() {
    }

    public void setMagneticCardMaskMode(boolean enabled, int first, int last) throws IOException {
    }

    public void setMagneticCardMode(int mode, int tracks, int encryption, int flags) throws IOException {
    }

    public Battery getBattery() throws AudioReaderException, IOException {
        return new Battery();
    }

    public CardInfo waitForCard(int timeout) throws AudioReaderException, IOException {
        return new CardInfo();
    }

    public byte[] getCardData() throws AudioReaderException, IOException {
        return new byte[0];
    }

    public EMSRInformation emsrGetInformation() throws AudioReaderException, IOException {
        return new EMSRInformation();
    }

    public byte[] enterProtectedMode() throws AudioReaderException, IOException {
        return new byte[0];
    }

    public byte[] processMessage(byte[] data) throws AudioReaderException, IOException {
        return new byte[0];
    }
}
