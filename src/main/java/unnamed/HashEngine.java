package unnamed;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A SHA-1 digest, handed on to the platform's MessageDigest.
 */
public final class HashEngine {
    private final MessageDigest digest;

    public HashEngine() {
        try {
            digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    public int getDigestSize() {
        return digest.getDigestLength();
    }

    public void update(byte[] in, int inOff, int len) {
        digest.update(in, inOff, len);
    }

    /**
     * Writes the digest of everything fed so far into out at outOff, resets, and returns its size.
     */
    public int finish(byte[] out, int outOff) {
        byte[] result = digest.digest();
        System.arraycopy(result, 0, out, outOff, result.length);
        return result.length;
    }
}
