/*
 * Decompresses a complete GZIP member held in memory into a byte array whose size comes from the
 * trailer's stored length. inflate() first skips the header fields chosen by the flag byte and
 * reads the trailer size. It then rewinds to the DEFLATE data and decodes stored, fixed-Huffman
 * and dynamic-Huffman blocks until the final one. The bit reader's position lives in three static
 * fields that readBits, decodeSymbol and readCodeLengths all advance in turn. Each inflate call
 * resets them, so only one decompression can run at a time.
 */
package unnamed;

import java.io.IOException;

public final class GzipInflater {

    /**
     * Indexed by length symbol minus 257: the extra-bit count and the base length for each DEFLATE
     * length code.
     */
    private static final int[] lengthExtraBits;
    private static final int[] lengthBase;
    /**
     * Indexed by distance symbol 0..29: the extra-bit count and the base distance for each DEFLATE
     * distance code.
     */
    private static final int[] distanceExtraBits;
    private static final int[] distanceBase;
    /**
     * The order in which a dynamic block sends the 3-bit lengths of the code-length alphabet.
     */
    private static final int[] codeLengthOrder;

    /**
     * inputPos is the next byte of data to load. bitBuffer is the last byte loaded, and bitCount
     * is how many of its low bits are already used; 0 means the next read loads a fresh byte.
     */
    private static int inputPos;
    private static int bitBuffer;
    private static int bitCount;

    static {
        lengthExtraBits = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2,
                2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0, 99, 99};
        lengthBase = new int[]{3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19,
                23, 27, 31, 35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227,
                258, 0, 0};
        distanceExtraBits = new int[]{0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5,
                5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13};
        distanceBase = new int[]{1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65,
                97, 129, 193, 257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097,
                6145, 8193, 12289, 16385, 24577};
        codeLengthOrder = new int[]{16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4,
                12, 3, 13, 2, 14, 1, 15};
    }

    public static byte[] inflate(byte[] data) {
        try {
            bitCount = 0;
            bitBuffer = 0;
            inputPos = 0;
            // Bits are read least-significant first, so the two magic bytes 0x1f 0x8b come back as
            // 0x8b1f = 35615. The following byte must be 8, the deflate method.
            if (readBits(data, 16) != 35615 || readBits(data, 8) != 8)
                throw new IOException("Invalid GZIP format");
            int flags = readBits(data, 8);
            // Skips the four-byte modification time plus the extra-flags byte and the OS byte.
            inputPos += 6;
            if ((flags & 0x4) != 0)
                inputPos += readBits(data, 16);
            if ((flags & 0x8) != 0)
                for (/**/; data[inputPos++] != 0; /**/) {
                    /* skip zero-terminated file name */
                }
            if ((flags & 0x10) != 0)
                for (/**/; data[inputPos++] != 0; /**/) {
                    /* skip zero-terminated comment */
                }
            if ((flags & 0x2) != 0)
                inputPos += 2;
            int dataStart = inputPos;
            // the uncompressed size is stored in the last four bytes
            inputPos = data.length - 4;
            // The last four bytes hold the size little-endian. Every header read so far was a
            // whole number of bytes, so bitCount is 0 here and these reads stay byte-aligned.
            int outputSize = readBits(data, 16) | readBits(data, 16) << 16;
            // deflate cannot expand its input by more than a factor of 1032
            if (outputSize < 0 || (long) outputSize > (long) data.length * 1032L)
                throw new IOException("Invalid GZIP format");
            byte[] output = new byte[outputSize];
            int outPos = 0;
            // Rewinds to the first DEFLATE byte; the trailer read above left bitCount at 0.
            inputPos = dataStart;
            for (;;) {
                int lastBlock = readBits(data, 1);
                int blockType = readBits(data, 2);
                if (blockType == 0) {
                    // Zeroing bitCount discards the rest of the current byte, so the stored
                    // block's length starts on the next byte boundary. The second 16-bit word, the
                    // one's complement of the length, is read and ignored.
                    bitCount = 0;
                    int storedLength = readBits(data, 16);
                    readBits(data, 16);
                    if (storedLength > output.length - outPos || storedLength > data.length - inputPos)
                        throw new IOException("Invalid GZIP format");
                    System.arraycopy(data, inputPos, output, outPos, storedLength);
                    inputPos += storedLength;
                    outPos += storedLength;
                } else {
                    int[] literalTree;
                    int[] distanceTree;
                    if (blockType == 2) {
                        // Sizes of the dynamic header: the literal/length code count (257..288),
                        // the distance code count (1..32) and the number of code-length codes sent
                        // (4..19).
                        int literalCount = readBits(data, 5) + 257;
                        int distanceCount = readBits(data, 5) + 1;
                        int codeLengthCount = readBits(data, 4) + 4;
                        byte[] codeLengths = new byte[19];
                        // Code-length codes that are not sent keep length 0 and get no code.
                        for (int k = 0; k < codeLengthCount; k++)
                            codeLengths[codeLengthOrder[k]] = (byte) readBits(data,
                                    3);
                        int[] codeLengthTree = buildHuffmanTree(codeLengths, 18);
                        // the two sets of code lengths are one sequence: a repeat may run across them
                        byte[] allLengths = readCodeLengths(data, codeLengthTree, literalCount + distanceCount);
                        byte[] literalLengths = new byte[literalCount];
                        System.arraycopy(allLengths, 0, literalLengths, 0, literalCount);
                        literalTree = buildHuffmanTree(literalLengths, literalCount - 1);
                        byte[] distanceLengths = new byte[distanceCount];
                        System.arraycopy(allLengths, literalCount, distanceLengths, 0, distanceCount);
                        distanceTree = buildHuffmanTree(distanceLengths, distanceCount - 1);
                    } else {
                        // The fixed literal/length code: symbols 0..143 use 8 bits, 144..255 use
                        // 9, 256..279 use 7 and 280..287 use 8.
                        byte[] fixedLengths = new byte[288];
                        int k = 0;
                        for (/**/; k < 144; k++)
                            fixedLengths[k] = 8;
                        for (/**/; k < 256; k++)
                            fixedLengths[k] = 9;
                        for (/**/; k < 280; k++)
                            fixedLengths[k] = 7;
                        for (/**/; k < 288; k++)
                            fixedLengths[k] = 8;
                        literalTree = buildHuffmanTree(fixedLengths, 287);
                        // Every fixed distance code is 5 bits long.
                        byte[] fixedDistanceLengths = new byte[32];
                        for (int d = 0; d < fixedDistanceLengths.length; d++)
                            fixedDistanceLengths[d] = 5;
                        distanceTree = buildHuffmanTree(fixedDistanceLengths, 31);
                    }
                    int symbol = 0;
                    int length = 0;
                    for (;;) {
                        symbol = decodeSymbol(data, literalTree);
                        // Symbol 256 marks the end of the block. Lower symbols are literal bytes,
                        // and higher ones start a length/distance pair.
                        if (symbol == 256)
                            break;
                        if (symbol > 256) {
                            // Example: symbol 265 becomes index 8, with base 11 and 1 extra bit,
                            // so the length is 11 or 12.
                            symbol -= 257;
                            length = lengthBase[symbol];
                            int extraBits = lengthExtraBits[symbol];
                            if (extraBits > 0)
                                length += readBits(data, extraBits);
                            symbol = decodeSymbol(data, distanceTree);
                            // Example: distance symbol 4 has base 5 and 1 extra bit, so the
                            // distance is 5 or 6.
                            int distance = distanceBase[symbol];
                            extraBits = distanceExtraBits[symbol];
                            if (extraBits > 0)
                                distance += readBits(data, extraBits);
                            // The back-reference must point inside the bytes already written and
                            // must fit in the remaining output.
                            if (distance > outPos || length > output.length - outPos)
                                throw new IOException("Invalid GZIP format");
                            int copyFrom = outPos - distance;
                            // When the source overlaps the destination, the copy runs in chunks of
                            // distance bytes. copyFrom stays fixed while the repeated run doubles,
                            // so each pass can copy twice as much. Example: distance 1 and length
                            // 5 copy 1 byte, then 2, then the final 2.
                            if (distance < length) {
                                while (distance < length) {
                                    System.arraycopy(output, copyFrom, output, outPos,
                                            distance);
                                    outPos += distance;
                                    length -= distance;
                                    distance <<= 1;
                                }
                                System.arraycopy(output, copyFrom, output, outPos, length);
                                outPos += length;
                            } else {
                                System.arraycopy(output, copyFrom, output, outPos, length);
                                outPos += length;
                            }
                        } else
                            output[outPos++] = (byte) symbol;
                    }
                }
                // Decoding stops after the block whose final bit was set. The CRC and size in the
                // trailer are not read again.
                if (lastBlock != 0)
                    break;
            }
            return output;
        } catch (Throwable throwable) {
            // Any failure is rethrown unchanged without a throws clause, including index errors
            // from truncated input.
            throw sneakyThrow(throwable);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Assembles count bits least-significant first. It takes the unused high bits of bitBuffer, or
     * loads a new byte when bitCount is 0, and appends further bytes shifted above them. Example:
     * bitCount 5 and count 6 take 3 bits from the old byte and 3 from the next, then leave
     * bitCount = 11 & 7 = 3.
     */
    private static int readBits(byte[] data, int count) {
        int value = bitCount == 0 ? (bitBuffer = data[inputPos++] & 0xff) : bitBuffer >> bitCount;
        for (int shift = 8 - bitCount; shift < count; shift += 8) {
            bitBuffer = data[inputPos++] & 0xff;
            value |= bitBuffer << shift;
        }
        // The expression parses as (bitCount + count) & 7. Ending exactly on a byte boundary gives
        // 0, which forces the next read to load a new byte.
        bitCount = bitCount + count & 0x7;
        return value & (1 << count) - 1;
    }

    /**
     * Walks the tree from tree[0], one input bit per step. An entry with the sign bit set is a
     * leaf, and its low 16 bits are the symbol. A set bit follows the low-half child index and a
     * clear bit follows the high-half index. A new byte is loaded each time the bit position wraps
     * to 0.
     */
    private static int decodeSymbol(byte[] data, int[] tree) {
        int node = tree[0];
        int bitPos = bitCount;
        while (node >= 0) {
            if (bitPos == 0)
                bitBuffer = data[inputPos++] & 0xff;
            int bit = bitBuffer & 1 << bitPos;
            bitPos++;
            bitPos &= 0x7;
            int current = node;
            node = 0;
            if (bit != 0)
                node = tree[(current & 0xffff)];
            else
                node = tree[current >> 16];
        }
        bitCount = bitPos;
        return node & 0xffff;
    }

    /**
     * Decodes count code lengths as one sequence. Symbols 0..15 are literal lengths, 16 repeats
     * the previous length 3..6 times, 17 writes 3..10 zeros and 18 writes 11..138 zeros. A repeat
     * that runs past count fails with an index error.
     */
    private static byte[] readCodeLengths(byte[] data, int[] tree, int count) {
        int pos = 0;
        byte[] lengths = new byte[count];
        int previous = 0;
        while (pos < count) {
            int symbol = decodeSymbol(data, tree);
            if (symbol >= 16) {
                int repeat = 0;
                if (symbol == 16) {
                    repeat = 3 + readBits(data, 2);
                    symbol = previous;
                } else {
                    if (symbol == 17)
                        repeat = 3 + readBits(data, 3);
                    else
                        repeat = 11 + readBits(data, 7);
                    symbol = 0;
                }
                while (repeat-- > 0)
                    lengths[pos++] = (byte) symbol;
            } else
                lengths[pos++] = (byte) symbol;
            // After a 17 or 18 the previous length becomes 0, so a following 16 repeats zeros.
            previous = symbol;
        }
        return lengths;
    }

    /**
     * Builds the canonical Huffman decoding tree that DEFLATE defines. It counts codes per length,
     * derives the first code of each length, then gives symbols consecutive codes in symbol order.
     * Example: lengths {2,1,3,3} give symbol 1 = 0, symbol 0 = 10, symbol 2 = 110 and symbol 3 =
     * 111.
     */
    private static int[] buildHuffmanTree(byte[] lengths, int maxSymbol) {
        int maxLength = 16;
        int[] bl_count = new int[maxLength + 1];
        for (int k = 0; k < lengths.length; k++)
            bl_count[lengths[k]]++;
        int code = 0;
        // Zero-length symbols were counted, but they must not take up code space.
        bl_count[0] = 0;
        int[] next_code = new int[maxLength + 1];
        for (int bits = 1; bits <= maxLength; bits++) {
            // The expression parses as (code + count) << 1: the first code of each length follows
            // the last code of the shorter length.
            code = code + bl_count[bits - 1] << 1;
            next_code[bits] = code;
        }
        // each node holds the 0-branch child in the high half and the 1-branch child in the low half
        int[] tree = new int[(maxSymbol << 1) + 15 + 1];
        // Slot 0 is the root. New nodes take increasing slots, so a child field of 0 always means
        // the child is not yet created.
        int node = 0;
        int nextNode = 1;
        for (int symbol = 0; symbol <= maxSymbol; symbol++) {
            int bit = lengths[symbol];
            if (bit != 0) {
                int symbolCode = next_code[bit]++;
                node = 0;
                bit--;
                while (bit >= 0) {
                    // Code bits are inserted most-significant first, which matches the order in
                    // which Huffman codes appear in the bit stream.
                    if ((symbolCode & 1 << bit) != 0) {
                        if ((tree[node] & 0xffff) == 0) {
                            tree[node] |= nextNode;
                            node = nextNode++;
                        } else
                            node = tree[node] & 0xffff;
                    } else if (tree[node] >> 16 == 0) {
                        tree[node] |= nextNode << 16;
                        node = nextNode++;
                    } else
                        node = tree[node] >> 16;
                    bit--;
                }
                // The sign bit marks a leaf for decodeSymbol, and the symbol sits in the low bits.
                tree[node] = 0x80000000 | symbol;
            }
        }
        return tree;
    }
}
