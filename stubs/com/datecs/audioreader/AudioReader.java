// Stand-in for the DRD50 audio reader SDK (a device that cannot be had here), written from the project's callers.
package com.datecs.audioreader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HexFormat;

/**
 * Connection to an audio-jack card reader. Powered on, it waits for the card that the host
 * presents: a stripe is read into getCardData, a chip card answers the server's frames given to
 * processMessage. Frames are a command byte, a zero byte, a two-byte length, BER-TLV data and a
 * CRC-CCITT of all before it: command 5 starts a transaction (the card answers its number, tag 5A,
 * and each application's AID 4F and label 50), 6 selects the application of its tag 4F (answered
 * with the number and that application), 7 brings the issuer's answer code 8A (answered with it
 * and the cryptogram kind 9F27: 40 when approved, 00 when declined).
 */
public class AudioReader {
    private static final int BATTERY_LEVEL = 85;
    /**
     * A new random serial on every run, unlike a real reader, whose serial is fixed.
     */
    private static final String SERIAL = HexFormat.of().withUpperCase().formatHex(random(16));
    private static final Object lock = new Object();
    private static Card presented;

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

    private static class Card {
        boolean chip;
        String number;
        String[] applications;
    }

    private volatile boolean on;
    private Card card;
    private boolean mask;
    private int maskFirst, maskLast;

    /**
     * Called by the host (a test or the example): the card that is inserted (chip) or swiped next,
     * its number and, for a chip, its applications as AID and label pairs, such as
     * "A0000000031010", "VISA". The reader that waits for a card takes it.
     */
    public static void presentCard(boolean chip, String cardNumber, String... aidsAndLabels) {
        Card card = new Card();
        card.chip = chip;
        card.number = cardNumber;
        card.applications = aidsAndLabels;
        synchronized (lock) {
            presented = card;
            lock.notifyAll();
        }
    }

    /** CRC-CCITT: polynomial 1021, initial value FFFF. */
    public static int crcccit(byte[] data, int offset, int length) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    public void powerOn() throws IOException {
        on = true;
    }

    public void powerOff() throws IOException {
        synchronized (lock) {
            on = false;
            lock.notifyAll();
        }
    }

    public void close() {
        synchronized (lock) {
            on = false;
            lock.notifyAll();
        }
    }

    public void setMagneticCardMaskMode(boolean enabled, int first, int last) throws IOException {
        checkOn();
        mask = enabled;
        maskFirst = first;
        maskLast = last;
    }

    /** The stand-in keeps the stripe tracks in clear, so the mode changes nothing. */
    public void setMagneticCardMode(int mode, int tracks, int encryption, int flags) throws IOException {
        checkOn();
    }

    /**
     * Always 85 in this stub, whatever the charge; the real reader reports its own battery level.
     */
    public Battery getBattery() throws AudioReaderException, IOException {
        checkOn();
        Battery battery = new Battery();
        battery.level = BATTERY_LEVEL;
        return battery;
    }

    /** Waits up to timeout ms for a card; without one it ends in status 7 (timeout). */
    public CardInfo waitForCard(int timeout) throws AudioReaderException, IOException {
        long end = System.currentTimeMillis() + timeout;
        synchronized (lock) {
            while (on && presented == null && System.currentTimeMillis() < end) {
                try {
                    lock.wait(Math.max(1, end - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    throw new IOException("Interrupted");
                }
            }
            checkOn();
            if (presented == null) {
                throw new AudioReaderException(7);
            }
            card = presented;
            presented = null;
        }
        CardInfo info = new CardInfo();
        info.cardType = card.chip ? 1 : 0;
        return info;
    }

    /**
     * A swiped card: three header bytes, the lengths of tracks 1 to 3, the tracks (masked as set),
     * then tracks 1 and 2 in clear padded to a multiple of 8 bytes, the SHA-1 of each and 10 bytes
     * for a key serial number (none: the stand-in does not encrypt).
     */
    public byte[] getCardData() throws AudioReaderException, IOException {
        checkOn();
        // The name and expiry are fixed here; the real reader gives those read from the card's
        // stripe.
        String track1 = "%B" + card.number + "^TEST/CARD^29121010000000000000?";
        String track2 = ";" + card.number + "=29121010000000000?";
        String shown = card.number;
        if (mask) {
            int hidden = shown.length() - maskFirst - maskLast;
            shown = shown.substring(0, maskFirst) + "*".repeat(hidden) + shown.substring(maskFirst + hidden);
        }
        byte[] tracks = (track1 + track2).getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0, 0, 0, (byte) track1.length(), (byte) track2.length(), 0}, 0, 6);
        out.writeBytes((track1 + track2).replace(card.number, shown).getBytes(StandardCharsets.US_ASCII));
        byte[] block = new byte[(tracks.length + 7) & ~7];
        System.arraycopy(tracks, 0, block, 0, tracks.length);
        out.writeBytes(block);
        out.writeBytes(sha1(track1));
        out.writeBytes(sha1(track2));
        out.writeBytes(new byte[10]);
        return out.toByteArray();
    }

    public EMSRInformation emsrGetInformation() throws AudioReaderException, IOException {
        checkOn();
        EMSRInformation information = new EMSRInformation();
        information.serial = SERIAL;
        return information;
    }

    /** Status 0 in the first bytes, then, from byte 26, a fresh 256-byte session key. */
    public byte[] enterProtectedMode() throws AudioReaderException, IOException {
        checkOn();
        byte[] buffer = new byte[26 + 256];
        System.arraycopy(random(256), 0, buffer, 26, 256);
        return buffer;
    }

    /** Takes and gives a frame behind a two-byte length, its top two bits flags. */
    public byte[] processMessage(byte[] data) throws AudioReaderException, IOException {
        checkOn();
        int command = data[2];
        byte[] tlv = new byte[((data[4] & 0xFF) << 8) + (data[5] & 0xFF)];
        System.arraycopy(data, 6, tlv, 0, tlv.length);
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        if (command == 7) {
            byte[] code = find(tlv, 0x8A);
            answer.writeBytes(tlv(0x8A, code));
            answer.writeBytes(tlv(0x9F27, new byte[]{(byte) ("00".equals(new String(code, StandardCharsets.US_ASCII)) ? 0x40 : 0x00)}));
        } else {
            answer.writeBytes(tlv(0x5A, HexFormat.of().parseHex(card.number + (card.number.length() % 2 == 0 ? "" : "F"))));
            String selected = command == 6 ? HexFormat.of().formatHex(find(tlv, 0x4F)) : null;
            for (int i = 0; i + 1 < card.applications.length; i += 2) {
                if (selected == null || selected.equalsIgnoreCase(card.applications[i])) {
                    answer.writeBytes(tlv(0x4F, HexFormat.of().parseHex(card.applications[i])));
                    answer.writeBytes(tlv(0x50, card.applications[i + 1].getBytes(StandardCharsets.US_ASCII)));
                }
            }
        }
        byte[] body = answer.toByteArray();
        byte[] frame = new byte[2 + 4 + body.length + 2];
        frame[0] = (byte) (0x80 | ((frame.length - 2) >> 8));
        frame[1] = (byte) (frame.length - 2);
        frame[2] = (byte) command;
        frame[4] = (byte) (body.length >> 8);
        frame[5] = (byte) body.length;
        System.arraycopy(body, 0, frame, 6, body.length);
        int crc = crcccit(frame, 2, 4 + body.length);
        frame[frame.length - 2] = (byte) (crc >> 8);
        frame[frame.length - 1] = (byte) crc;
        return frame;
    }

    private void checkOn() throws IOException {
        if (!on) {
            throw new IOException("Reader is powered off");
        }
    }

    private static byte[] tlv(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (tag > 0xFF) {
            out.write(tag >> 8);
        }
        out.write(tag);
        out.write(value.length);
        out.writeBytes(value);
        return out.toByteArray();
    }

    /** The value of the first field with that one- or two-byte tag. */
    private static byte[] find(byte[] tlv, int tag) throws AudioReaderException {
        for (int pos = 0; pos < tlv.length; ) {
            int found = tlv[pos++] & 0xFF;
            if ((found & 0x1F) == 0x1F) {
                found = (found << 8) + (tlv[pos++] & 0xFF);
            }
            int length = tlv[pos++] & 0xFF;
            if (found == tag) {
                byte[] value = new byte[length];
                System.arraycopy(tlv, pos, value, 0, length);
                return value;
            }
            pos += length;
        }
        throw new AudioReaderException(2);
    }

    private static byte[] random(int bytes) {
        byte[] value = new byte[bytes];
        new SecureRandom().nextBytes(value);
        return value;
    }

    private static byte[] sha1(String track) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(track.getBytes(StandardCharsets.US_ASCII));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
