/*
 * Random subclass whose bytes come from a hash engine. Seeds are absorbed into the engine.
 * fillBytes finishes the digest into buffer and hands its bytes out in order. When the bytes run
 * out, it hashes the counter plus the old buffer to refill. After every fill the counter and last
 * buffer are fed back in, so the next call starts from new state.
 */
package unnamed;

import java.util.Random;

/**
 * 基于摘要引擎的伪随机数生成器。
 */
public final class PrngRandom extends Random {
   private long counter = 1L;
   private HashEngine engine = new HashEngine();
   private byte[] buffer;
   private byte[] intBytes;
   private byte[] longBytes;

   public PrngRandom() {
      // Random's constructor may call the overridden setSeed with 0 before the fields below are
      // initialized; the zero check in setSeed makes that call do nothing.
      super(0L);
      this.buffer = new byte[this.engine.getDigestSize()];
      this.intBytes = new byte[4];
      this.longBytes = new byte[8];
      this.setSeed(System.currentTimeMillis());
   }

   public final void absorb(byte[] seed) {
      this.engine.update(seed, 0, seed.length);
   }

   public final void fillBytes(byte[] out) {
      int pos = 0;
      this.engine.finish(this.buffer, 0);

      // For an empty array nothing is copied, yet the counter still advances below.
      for(int i = 0; i != out.length; ++i) {
         if(pos == this.buffer.length) {
            byte[] counterBytes = this.longToBytes(this.counter++);
            this.engine.update(counterBytes, 0, counterBytes.length);
            this.engine.update(this.buffer, 0, this.buffer.length);
            this.engine.finish(this.buffer, 0);
            pos = 0;
         }

         out[i] = this.buffer[pos++];
      }

      byte[] counterBytes = this.longToBytes(this.counter++);
      this.engine.update(counterBytes, 0, counterBytes.length);
      this.engine.update(this.buffer, 0, this.buffer.length);
   }

   public final void setSeed(long seed) {
      if(seed != 0L) {
         this.absorb(this.longToBytes(seed));
      }

   }

   public final int nextInt() {
      this.fillBytes(this.intBytes);
      int result = 0;

      for(int i = 0; i < 4; ++i) {
         // Bytes are combined big-endian: first byte becomes the highest.
         result = (result << 8) + (this.intBytes[i] & 255);
      }

      return result;
   }

   public final int next(int bits) {
      int byteCount = (bits + 7) / 8;
      byte[] bytes = new byte[byteCount];
      this.fillBytes(bytes);
      int result = 0;

      for(int i = 0; i < byteCount; ++i) {
         result = (result << 8) + (bytes[i] & 255);
      }

      // Keeps the low bits only: bits 12 reads 2 bytes and masks with 0xFFF; bits 32 gives a mask
      // of all ones.
      result &= (int)((1L << bits) - 1);
      return result;
   }

   private byte[] longToBytes(long value) {
      for(int i = 0; i != this.longBytes.length; ++i) {
         // Lowest byte first; the same array is reused and overwritten on each call.
         this.longBytes[i] = (byte)((int)value);
         value >>>= 8;
      }

      return this.longBytes;
   }

   static {
      new PrngRandom();
   }
}
