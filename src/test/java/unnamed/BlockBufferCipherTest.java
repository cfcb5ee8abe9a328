/*
 * Runs BlockBufferCipher around a toy 8-byte XOR engine and checks that sealed data is padded to
 * whole blocks and opens again, that chained parameters pass both the IV and the key to the
 * engine, and that a corrupt pad or a cut final block is refused. The run helper sets up the
 * cipher, feeds all input through processBytes and then doFinal into a buffer with spare room, and
 * trims the result to the byte count the two calls return.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class BlockBufferCipherTest {
    /**
     * An 8-byte XOR engine: the same key, and IV when one is chained in front of it, both ways, so
     * a round trip gives back the input.
     */
    static final class XorCipher implements BlockCipher {
        byte[] key, iv;

        public int getBlockSize() { return 8; }

        public void init(boolean encrypting, ByteSource params) {
            iv = new byte[8];
            // The link's data becomes the IV and its next element holds the key; plain key
            // parameters keep the zero IV.
            if (params instanceof ChainedBuffer) {
                iv = ((ChainedBuffer) params).data;
                params = ((ChainedBuffer) params).next;
            }
            key = ((ByteData) params).bytes;
        }

        public int processBlock(byte[] in, int inOff, byte[] out, int outOff) {
            // The key repeats across the block: with the 3-byte KEY, byte 4 uses key[1]. XOR
            // undoes itself, so the same call both seals and opens.
            for (int i = 0; i < 8; i++) out[outOff + i] = (byte) (in[inOff + i] ^ key[i % key.length] ^ iv[i]);
            return 8;
        }

        public void reset() { }
    }

    private static final ByteData KEY = new ByteData(new byte[] {5, 17, 99});

    private static byte[] run(BlockBufferCipher c, boolean encrypt, ByteSource params, byte[] in) throws Exception {
        c.init(encrypt, params);
        // 16 spare bytes cover the padding, which adds at most one 8-byte block.
        byte[] out = new byte[in.length + 16];
        int n = c.processBytes(in, 0, in.length, out, 0);
        n += c.doFinal(out, n);
        return Arrays.copyOf(out, n);
    }

    @Test
    public void roundTripOnAndOffTheBlockBoundary() throws Exception {
        for (int len : new int[] {0, 5, 8, 16, 21}) {
            byte[] plain = new byte[len];
            for (int i = 0; i < len; i++) plain[i] = (byte) (i * 7 + 1);
            BlockBufferCipher c = new BlockBufferCipher(new XorCipher());
            byte[] sealed = run(c, true, KEY, plain);
            // A pad of at least one byte always follows the data: 0 bytes give 8, 8 give 16 and 21
            // give 24.
            assertEquals("padded to the next whole block", (len / 8 + 1) * 8, sealed.length);
            assertArrayEquals(plain, run(c, false, KEY, sealed));
        }
    }

    @Test
    public void chainedParametersHandTheIvAndKeyToTheEngine() throws Exception {
        BlockBufferCipher c = new BlockBufferCipher(new XorCipher());
        ChainedBuffer chain = new ChainedBuffer();
        chain.data = new byte[] {1, 2, 3, 4, 5, 6, 7, 8};
        chain.next = KEY;
        byte[] plain = "chained!".getBytes();
        byte[] sealed = run(c, true, chain, plain);
        // The same plaintext under the zero IV gives different bytes, so the chained IV was
        // applied.
        assertFalse("the IV takes part", Arrays.equals(run(c, true, KEY, plain), sealed));
        assertArrayEquals(plain, run(c, false, chain, sealed));

        chain.next = null;
        try {
            c.init(true, chain);
            fail("a link without inner parameters is refused");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test(expected = InvalidCipherTextException.class)
    public void corruptPadIsRefused() throws Exception {
        BlockBufferCipher c = new BlockBufferCipher(new XorCipher());
        byte[] sealed = run(c, true, KEY, "abc".getBytes());
        // "abc" seals to one block ending in five pad bytes of 5; flipping bit 0x40 there opens it
        // as 69, which is more than a block holds.
        sealed[sealed.length - 1] ^= 0x40;
        run(c, false, KEY, sealed);
    }

    @Test(expected = OutputBufferException.class)
    public void shortFinalBlockIsRefused() throws Exception {
        BlockBufferCipher c = new BlockBufferCipher(new XorCipher());
        byte[] sealed = run(c, true, KEY, "abcdefghij".getBytes());
        // 10 bytes seal to 16; cut to 13, the input no longer fills whole blocks.
        run(c, false, KEY, Arrays.copyOf(sealed, sealed.length - 3));
    }
}
