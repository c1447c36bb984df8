package com.melnenia.lib.reader.utils.drd50;

import com.melnenia.lib.utils.HexUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * One BER-TLV field: tag, length and value. The tag is given as its bytes packed into an int, as
 * in EMVTags (0x9F41 is the two bytes 9F 41).
 */
public class BerTlv {
    /**
     * The tag bytes and the value array are held as given, not copied.
     */
    private final Tag tag;
    private final byte[] value;

    public BerTlv(int tag, byte[] value) {
        this(new Tag(tag), value);
    }

    private BerTlv(Tag tag, byte[] value) {
        this.tag = tag;
        this.value = value;
    }

    public Tag getTag() {
        return tag;
    }

    public byte[] getValue() {
        return value;
    }

    public byte[] toByteArray() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag.bytes, 0, tag.bytes.length);
        int length = value.length;
        // Short form below 128, otherwise 81 or 82 followed by the length bytes.
        if (length > 0xFF) {
            out.write(0x82);
            // This writes the high byte; the write below adds the low one, since write(int) keeps
            // only the low eight bits. For example, 300 gives 82 01 2C, 200 gives 81 C8 and 5
            // gives 05.
            out.write(length >> 8);
        } else if (length > 0x7F) {
            out.write(0x81);
        }
        out.write(length);
        out.write(value, 0, length);
        return out.toByteArray();
    }

    /**
     * Fields are written in list order with nothing between them.
     */
    public static byte[] listToByteArray(List<BerTlv> list) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (BerTlv tlv : list) {
            byte[] data = tlv.toByteArray();
            out.write(data, 0, data.length);
        }
        return out.toByteArray();
    }

    /**
     * Reads the fields that follow one another in data; a constructed field is kept whole, its
     * value not split.
     */
    public static List<BerTlv> createList(byte[] data) {
        List<BerTlv> result = new ArrayList<BerTlv>();
        int pos = 0;
        while (pos < data.length) {
            int start = pos;
            // Low five bits all set: more tag bytes follow, each but the last with bit 8 set.
            if ((data[pos++] & 0x1F) == 0x1F) {
                while ((data[pos++] & 0x80) != 0) ;
            }
            // For example, in 9F 41 the first byte 9F has its low bits at 1F, and 41 has bit 8
            // clear, so the tag is two bytes.
            byte[] tagBytes = new byte[pos - start];
            System.arraycopy(data, start, tagBytes, 0, tagBytes.length);

            // If bit 8 is set, the low seven bits count the length bytes that follow, so 82 01 2C
            // reads as 300.
            int length = data[pos++] & 0xFF;
            if ((length & 0x80) != 0) {
                int count = length & 0x7F;
                length = 0;
                for (int i = 0; i < count; i++) {
                    length = (length << 8) + (data[pos++] & 0xFF);
                }
            }
            byte[] value = new byte[length];
            System.arraycopy(data, pos, value, 0, length);
            pos += length;
            result.add(new BerTlv(new Tag(tagBytes), value));
        }
        return result;
    }

    public static class Tag {
        private final byte[] bytes;

        Tag(byte[] bytes) {
            this.bytes = bytes;
        }

        Tag(int tag) {
            int count = 1;
            // Counts the significant bytes, at most four; zero still gives one byte. For example,
            // 0x9F41 gives 9F 41 and 0x81 gives 81.
            while (count < 4 && (tag >>> (count * 8)) != 0) {
                count++;
            }
            bytes = new byte[count];
            for (int i = 0; i < count; i++) {
                bytes[i] = (byte) (tag >>> ((count - 1 - i) * 8));
            }
        }

        public String toHexValue() {
            return HexUtil.byteArrayToHexString(bytes);
        }
    }
}
