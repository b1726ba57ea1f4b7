/*
 * Decodes UTF-8 bytes into UTF-16 chars using two lookup tables built once in the static block.
 * stateTable maps a lead byte to its starting payload bits and first state. continuationTable maps
 * a state plus a continuation byte's high nibble to the next state. decodeUtf8 fills dest from
 * index 0 and returns the number of chars written, or -1 on truncated or invalid input or when
 * dest runs out of room.
 */
package app.text;

/*
 Table-driven UTF-8 decoder that writes UTF-16 chars into a caller-supplied buffer.
 */

public abstract class Utf8Decoder {
    private static final short[] stateTable = new short[128];
    private static final byte[] continuationTable = new byte[112];

    private static void fillRange(byte[] table, int start, int end, byte value) {
        // Both ends of the range are inclusive.
        for (int i = start; i <= end; i++) {
            table[i] = value;
        }
    }

    static {
        // Character type of each lead byte (indexed by byte & 0x7F).
        final byte[] utf8DecodeCharTypeTable = new byte[128];
        fillRange(utf8DecodeCharTypeTable, 0, 0x0F, (byte) 1);
        fillRange(utf8DecodeCharTypeTable, 0x10, 0x1F, (byte) 2);
        fillRange(utf8DecodeCharTypeTable, 0x20, 0x3F, (byte) 3);
        fillRange(utf8DecodeCharTypeTable, 0x40, 0x41, (byte) 0);
        fillRange(utf8DecodeCharTypeTable, 0x42, 0x5F, (byte) 4);
        fillRange(utf8DecodeCharTypeTable, 0x60, 0x60, (byte) 5);
        fillRange(utf8DecodeCharTypeTable, 0x61, 0x6C, (byte) 6);
        fillRange(utf8DecodeCharTypeTable, 0x6D, 0x6D, (byte) 7);
        fillRange(utf8DecodeCharTypeTable, 0x6E, 0x6F, (byte) 6);
        fillRange(utf8DecodeCharTypeTable, 0x70, 0x70, (byte) 8);
        fillRange(utf8DecodeCharTypeTable, 0x71, 0x73, (byte) 9);
        fillRange(utf8DecodeCharTypeTable, 0x74, 0x74, (byte) 10);
        fillRange(utf8DecodeCharTypeTable, 0x75, 0x7F, (byte) 0);
        // Continuation transitions (indexed by state + (byte >>> 4)); -2 marks an invalid sequence.
        fillRange(continuationTable, 0, continuationTable.length - 1, (byte) -2);
        fillRange(continuationTable, 8, 11, (byte) -1);
        fillRange(continuationTable, 24, 27, (byte) 0);
        fillRange(continuationTable, 40, 43, (byte) 16);
        fillRange(continuationTable, 58, 59, (byte) 0);
        fillRange(continuationTable, 72, 73, (byte) 0);
        fillRange(continuationTable, 89, 91, (byte) 16);
        fillRange(continuationTable, 104, 104, (byte) 16);

        // utf8DecodeCharTypeTable -> stateTable
        byte[] utf8CharTypeMask = { 0, 0, 0, 0, 0x1f, 0x0f, 0x0f, 0x0f, 0x07, 0x07, 0x07 };
        byte[] utf8CharTypeState = { -2, -2, -2, -2,
                0,
                48,
                16,
                64,
                80,
                32,
                96
        };
        // Each entry packs the start state in the low byte and the lead byte's masked payload bits
        // above it. States are at most 96 and payloads fit in five bits, so the value fits a
        // short. Entries whose state is -2 have a zero mask, so their short is simply -2.
        for (int i = 0; i < 128; i ++) {
            byte currentCharType = utf8DecodeCharTypeTable[i];
            int u = utf8CharTypeMask[currentCharType] & i;
            byte currentState = utf8CharTypeState[currentCharType];
            stateTable[i] = (short) (currentState | (u << 8));
        }
    }

    public static int decodeUtf8(final byte[] src, int offset, int length, char[] dest) {
        // srcEnd is exclusive; with length 0 the loop never runs and 0 is returned.
        int srcPos = offset, srcEnd = offset + length;
        int dstPos = 0;
        while (srcPos < srcEnd) {
            byte head = src[srcPos++];
            // Non-negative bytes are single-byte characters copied directly, for example 0x41
            // becomes 'A'.
            if (head >= 0) {
                if (dstPos >= dest.length) {
                    return -1;
                }
                dest[dstPos++] = (char) head;
                continue;
            }
            short currentState = stateTable[head & 0x7f];
            // For a -2 start state the loop below is skipped and -1 is returned without reading
            // further bytes.
            int u = currentState >>> 8;
            byte nextState = (byte) currentState;
            // Each continuation byte appends its low six bits to u, so u 3 and byte 0xA9 give
            // 3*64+0x29 = 233. States reach at most 96 and the nibble at most 15, so the index
            // stays below the table's 112 entries. A negative state ends the loop: -1 goes on to
            // output and -2 rejects.
            while (nextState >= 0) {
                if (srcPos >= srcEnd) {
                    return -1;
                }
                byte currentByte = src[srcPos++];
                u = (u << 6) | (currentByte & 0x3f);
                nextState = continuationTable[nextState + ((currentByte & 0xff) >>> 4)];
            }
            if (nextState == -2) {
                return -1;
            }
            // Values above 65535 need a surrogate pair and two free slots. For u = 0x1F600, (u >>>
            // 10) + 0xD7C0 gives 0xD83D and (u & 0x3FF) | 0xDC00 gives 0xDE00.
            if (u <= 65535) {
                if (dstPos >= dest.length) {
                    return -1;
                }
                dest[dstPos++] = (char) u;
            } else {
                if (dstPos >= (dest.length - 1)) {
                    return -1;
                }
                dest[dstPos++] = (char) ((u >>> 10) + 0xd7c0);
                dest[dstPos++] = (char) ((u & 0x3ff) | 0xdc00);
            }
        }
        return dstPos;
    }

    /**
     * Decodes the whole array; target must have room for every resulting char, or -1 comes back.
     */
    public static int decodeUtf8All(final byte[] src, char[] target) {
        return decodeUtf8(src, 0, src.length, target);
    }
}
