package unnamed;

/**
 * Padding of the final block: every pad byte holds the number of pad bytes, so a block always
 * ends in at least one of them.
 */
public class Pkcs7Padding {
    /**
     * Fills block from inOff to its end and returns the number of bytes added.
     */
    public int addPadding(byte[] block, int inOff) {
        byte code = (byte) (block.length - inOff);
        while (inOff < block.length) {
            block[inOff++] = code;
        }
        return code;
    }

    /**
     * Returns the number of pad bytes at the end of block.
     */
    public int removePadding(byte[] block) throws InvalidCipherTextException {
        int count = block[block.length - 1] & 0xFF;
        if (count < 1 || count > block.length) {
            throw new InvalidCipherTextException("pad block corrupted");
        }
        for (int i = block.length - count; i < block.length; i++) {
            if ((block[i] & 0xFF) != count) {
                throw new InvalidCipherTextException("pad block corrupted");
            }
        }
        return count;
    }
}
