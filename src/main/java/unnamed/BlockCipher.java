package unnamed;

/**
 * A block cipher engine, handed in by the caller of BlockBufferCipher.
 */
public interface BlockCipher {
    int getBlockSize();

    void init(boolean encrypting, ByteSource params) throws IllegalArgumentException;

    /**
     * Transforms one block from in at inOff into out at outOff and returns the bytes written.
     */
    int processBlock(byte[] in, int inOff, byte[] out, int outOff);

    void reset();
}
