package unnamed;

/**
 * The buffer state of a buffered block cipher: the engine, the block being filled and how far it
 * is filled, and the direction.
 */
public abstract class CipherBase {
    protected BlockCipher cipher;
    protected byte[] buffer;
    protected int bufferOffset;
    protected boolean encrypting;

    public final int getBlockSize() {
        return cipher.getBlockSize();
    }

    /**
     * Empties the buffer and resets the engine.
     */
    public final void reset() {
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = 0;
        }
        bufferOffset = 0;
        cipher.reset();
    }
}
