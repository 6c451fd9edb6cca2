public abstract class BlockDigest {

    /**
     * The buffer length is the block size, 4 bytes, and it is used for every block boundary.
     */
    private byte[] buffer = new byte[4];
    private int bufferOffset = 0;
    private long byteCount;

    // to be used by extending classes, and to be overridden
    public abstract void processBlock(byte[] buffer, int bufferOffset);

    // to be used by extending classes, and to be overridden
    public abstract void processLength(long bitCount);

    // to be used by extending classes, and to be overridden
    public abstract void complete();

    // update message digest with next byte
    public final void updateByte(byte b) {
        buffer[bufferOffset++] = b;
        if (bufferOffset == buffer.length) {
            processBlock(buffer, 0);
            bufferOffset = 0;
        }
        byteCount++;
    }

    // update message digest with array of bytes
    public final void updateBytes(byte[] bytes, int sOffset, int len) {

        // fill the partially used buffer first
        while (bufferOffset != 0 && len > 0) {
            updateByte(bytes[sOffset]);
            sOffset++;
            len--;
        }

        // process complete blocks
        while (len > buffer.length) {
            processBlock(bytes, sOffset);
            sOffset += buffer.length;
            len -= buffer.length;
            byteCount += buffer.length;
        }

        // save last block
        while (len > 0) {
            updateByte(bytes[sOffset]);
            sOffset++;
            len--;
        }
    }

    // finish digest
    public final void finish() {

        // Taken before padding, so padding bytes are not counted. Example: 6 bytes gives 48.
        long bitCount = (byteCount << 3);

        // pad with 0x80 followed by zeros until the buffer has been flushed
        byte b = (byte) 128;
        BlockDigest bd = this;

        // Writes 0x80, then zeros, until a block completes. With 6 bytes written, offset 2
        // receives 0x80 and offset 3 a zero. With an empty buffer, 0x80 and three zeros form a
        // whole block.
        while (true) {
            bd.updateByte(b);
            if (bufferOffset == 0) {
                break;
            }
            bd = this;
            b = 0;
        }

        // append length in bits
        processLength(bitCount);
        complete();
    }

    // resets md instance
    public void reset() {
        byteCount = 0;
        bufferOffset = 0;
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = 0;
        }
    }
}// end class
