/*
 * Decompresses a gzip stream one byte per read() call. The first call parses and skips the gzip
 * header, and a state machine in read() then walks the DEFLATE blocks. startBlock reads each block
 * header and builds the literal/length and distance tables that decodeSymbol walks. readBits feeds
 * both from a bit buffer over the source, and every produced byte passes through output into a
 * circular window so that later back references can copy from it. The bulk read just loops over
 * read().
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a gzip stream (RFC 1952) with its own DEFLATE inflater (RFC 1951), since the platform
 * has no zip package. The trailer's checksum is not verified.
 */
public final class GzipDecodeStream extends InputStream {

    /**
     * Length symbols 257..285 index these tables as symbol-257: the length is LENGTH_BASE plus
     * LENGTH_EXTRA extra bits, so symbol 265 is index 8, base 11 with one extra bit, giving 11 or
     * 12.
     */
    private static final int[] LENGTH_BASE = { 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35, 43,
            51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258 };
    private static final int[] LENGTH_EXTRA = { 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4,
            4, 4, 5, 5, 5, 5, 0 };
    /**
     * Distance symbols index these two tables the same way: symbol 4 is base 5 with one extra bit,
     * giving 5 or 6.
     */
    private static final int[] DIST_BASE = { 1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385,
            513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577 };
    private static final int[] DIST_EXTRA = { 0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10,
            10, 11, 11, 12, 12, 13, 13 };
    /**
     * Order, fixed by DEFLATE, in which a dynamic block header sends its code-length code lengths.
     */
    private static final int[] CODE_LENGTH_ORDER = { 16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1,
            15 };

    private final InputStream source;
    /**
     * The last 32 KiB of output, for back references.
     */
    private final byte[] window = new byte[32768];
    private int windowPos;
    /**
     * Bits read from the source but not yet consumed, lowest first; bitCount says how many are
     * valid.
     */
    private int bitBuffer;
    private int bitCount;
    private boolean headerRead;
    private boolean lastBlock;
    private boolean finished;
    /**
     * 0 between blocks, 1 in a stored block, 2 in a compressed block.
     */
    private int blockType;
    private int storedRemaining;
    /**
     * Bytes still to copy for the current back reference; read() emits one of them per pass before
     * it decodes more symbols.
     */
    private int copyLength;
    private int copyDistance;
    /**
     * Canonical Huffman tables from buildTable, with counts per code length and symbols in code
     * order, rebuilt for each block.
     */
    private int[] litCounts;
    private int[] litSymbols;
    private int[] distCounts;
    private int[] distSymbols;

    public GzipDecodeStream(InputStream source) {
        this.source = source;
    }

    private int readSourceByte() throws IOException {
        int b = source.read();
        if (b < 0) {
            throw new IOException("Unexpected end of gzip stream");
        }
        return b;
    }

    private void readHeader() throws IOException {
        if (readSourceByte() != 0x1f || readSourceByte() != 0x8b) {
            throw new IOException("Not in gzip format");
        }
        if (readSourceByte() != 8) {
            throw new IOException("Unsupported compression method");
        }
        // Flag bits follow RFC 1952: 4 is an extra field, 8 a file name, 16 a comment and 2 a
        // header CRC. The six bytes skipped next are the modification time, extra flags and OS
        // byte.
        int flags = readSourceByte();
        for (int i = 0; i < 6; i++) {
            readSourceByte();
        }
        if ((flags & 4) != 0) {
            // The extra field length is little-endian, like the other multi-byte gzip fields.
            int extra = readSourceByte() | (readSourceByte() << 8);
            for (int i = 0; i < extra; i++) {
                readSourceByte();
            }
        }
        if ((flags & 8) != 0) {
            while (readSourceByte() != 0) {
            }
        }
        if ((flags & 16) != 0) {
            while (readSourceByte() != 0) {
            }
        }
        if ((flags & 2) != 0) {
            readSourceByte();
            readSourceByte();
        }
        headerRead = true;
    }

    private int readBits(int count) throws IOException {
        while (bitCount < count) {
            // Whole bytes are added above the bits already held, so bits come out least
            // significant first, as DEFLATE packs them. A count of 0 reads nothing and returns 0,
            // which the zero entries in the extra-bit tables rely on.
            bitBuffer |= readSourceByte() << bitCount;
            bitCount += 8;
        }
        int value = bitBuffer & ((1 << count) - 1);
        bitBuffer >>>= count;
        bitCount -= count;
        return value;
    }

    /**
     * Builds a canonical Huffman table: counts[len] codes of each length, symbols in code order.
     */
    private static void buildTable(int[] lengths, int offset, int n, int[] counts, int[] symbols) {
        for (int i = 0; i < 16; i++) {
            counts[i] = 0;
        }
        for (int i = 0; i < n; i++) {
            counts[lengths[offset + i]]++;
        }
        // Length 0 marks an unused symbol, so its count is dropped before the start offsets are
        // summed.
        counts[0] = 0;
        int[] starts = new int[16];
        // starts[len] is where codes of that length begin in symbols: lengths {2,1,3,3} give
        // counts 1,1,2, starts 0,1,2 and symbols [1,0,2,3].
        for (int i = 1; i < 16; i++) {
            starts[i] = starts[i - 1] + counts[i - 1];
        }
        for (int i = 0; i < n; i++) {
            if (lengths[offset + i] != 0) {
                symbols[starts[lengths[offset + i]]++] = i;
            }
        }
    }

    private int decodeSymbol(int[] counts, int[] symbols) throws IOException {
        // Huffman codes arrive most significant bit first, so bits are shifted in one at a time.
        // first is the smallest code of the current length, and index counts the symbols with
        // shorter codes. In the fixed table the 24 seven-bit codes start at 0, so seven zero bits
        // give symbol 256; eight-bit codes then start at (0+24)<<1 = 48, so code 48 is literal 0.
        int code = 0;
        int first = 0;
        int index = 0;
        for (int len = 1; len < 16; len++) {
            code |= readBits(1);
            int count = counts[len];
            if (code - first < count) {
                return symbols[index + code - first];
            }
            index += count;
            first = (first + count) << 1;
            code <<= 1;
        }
        throw new IOException("Invalid Huffman code");
    }

    private void startBlock() throws IOException {
        lastBlock = readBits(1) == 1;
        int type = readBits(2);
        litCounts = new int[16];
        litSymbols = new int[288];
        distCounts = new int[16];
        distSymbols = new int[30];
        if (type == 0) {
            // A stored block starts on a byte boundary, so the leftover bits of the current byte
            // are dropped. LEN is read next and the two bytes after it are skipped.
            bitBuffer = 0;
            bitCount = 0;
            int length = readSourceByte() | (readSourceByte() << 8);
            readSourceByte();
            readSourceByte();
            storedRemaining = length;
            blockType = 1;
        } else if (type == 1) {
            // DEFLATE's fixed code lengths: literals and lengths go in slots 0..287, and the 30
            // distance codes take 5 bits each in slots 288..317.
            int[] lengths = new int[320];
            for (int i = 0; i < 288; i++) {
                lengths[i] = i < 144 ? 8 : i < 256 ? 9 : i < 280 ? 7 : 8;
            }
            for (int i = 0; i < 30; i++) {
                lengths[288 + i] = 5;
            }
            buildTable(lengths, 0, 288, litCounts, litSymbols);
            buildTable(lengths, 288, 30, distCounts, distSymbols);
            blockType = 2;
        } else if (type == 2) {
            int litCount = readBits(5) + 257;
            int distCount = readBits(5) + 1;
            int codeCount = readBits(4) + 4;
            int[] lengths = new int[320];
            for (int i = 0; i < codeCount; i++) {
                lengths[CODE_LENGTH_ORDER[i]] = readBits(3);
            }
            int[] codeCounts = new int[16];
            int[] codeSymbols = new int[19];
            buildTable(lengths, 0, 19, codeCounts, codeSymbols);
            int[] all = new int[320];
            // Literal/length and distance lengths form one sequence, so a repeat may run across
            // the boundary between them. Symbol 16 repeats the previous length 3 to 6 times, 17
            // writes 3 to 10 zeros and 18 writes 11 to 138 zeros.
            for (int i = 0; i < litCount + distCount;) {
                int symbol = decodeSymbol(codeCounts, codeSymbols);
                if (symbol < 16) {
                    all[i++] = symbol;
                } else {
                    int repeat;
                    int value = 0;
                    if (symbol == 16) {
                        if (i == 0) {
                            throw new IOException("Invalid code lengths");
                        }
                        value = all[i - 1];
                        repeat = 3 + readBits(2);
                    } else if (symbol == 17) {
                        repeat = 3 + readBits(3);
                    } else {
                        repeat = 11 + readBits(7);
                    }
                    if (i + repeat > litCount + distCount) {
                        throw new IOException("Invalid code lengths");
                    }
                    while (repeat-- > 0) {
                        all[i++] = value;
                    }
                }
            }
            // The first litCount lengths make the literal/length table, and the rest make the
            // distance table.
            buildTable(all, 0, litCount, litCounts, litSymbols);
            buildTable(all, litCount, distCount, distCounts, distSymbols);
            blockType = 2;
        } else {
            throw new IOException("Invalid block type");
        }
    }

    private int output(int b) {
        window[windowPos] = (byte) b;
        // Masking with 32767 wraps the position, so the window holds the latest 32768 bytes
        // written.
        windowPos = (windowPos + 1) & 32767;
        return b;
    }

    public int read() throws IOException {
        if (!headerRead) {
            readHeader();
        }
        // A pending copy comes first; otherwise blockType chooses between starting a block, stored
        // bytes and Huffman symbols. Each produced byte is returned at once.
        while (!finished) {
            if (copyLength > 0) {
                copyLength--;
                // The source index trails windowPos by copyDistance and moves with it, so an
                // overlapping copy repeats fresh output: distance 1 with length 5 writes the last
                // byte five more times.
                return output(window[(windowPos - copyDistance) & 32767] & 0xff);
            }
            if (blockType == 0) {
                // lastBlock starts false, so the first pass starts the first block. Once the last
                // block ends, every later call returns -1.
                if (lastBlock) {
                    finished = true;
                    break;
                }
                startBlock();
            } else if (blockType == 1) {
                if (storedRemaining > 0) {
                    storedRemaining--;
                    return output(readSourceByte());
                }
                blockType = 0;
            } else {
                int symbol = decodeSymbol(litCounts, litSymbols);
                if (symbol < 256) {
                    return output(symbol);
                }
                if (symbol == 256) {
                    blockType = 0;
                    continue;
                }
                symbol -= 257;
                if (symbol >= 29) {
                    throw new IOException("Invalid length code");
                }
                // Only the length and distance are read here; the copy branch produces the bytes
                // on later passes and later calls.
                copyLength = LENGTH_BASE[symbol] + readBits(LENGTH_EXTRA[symbol]);
                int distSymbol = decodeSymbol(distCounts, distSymbols);
                if (distSymbol >= 30) {
                    throw new IOException("Invalid distance code");
                }
                copyDistance = DIST_BASE[distSymbol] + readBits(DIST_EXTRA[distSymbol]);
            }
        }
        return -1;
    }

    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) {
            return 0;
        }
        int count = 0;
        while (count < length) {
            int b = read();
            if (b < 0) {
                break;
            }
            buffer[offset + count++] = (byte) b;
        }
        // Returns -1 only when no byte could be read at all; a short count means the data ended
        // partway through.
        return count == 0 ? -1 : count;
    }

    public void close() throws IOException {
        source.close();
    }
}
