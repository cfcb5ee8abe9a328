package unnamed;

/**
 * Chain link: a data block plus the next source, or null at the end.
 */
public final class ChainedBuffer implements ByteSource {
   public byte[] data;
   public ByteSource next;

   /**
    * A link handed to a cipher must lead on to the parameters the engine takes.
    */
   public final void validate() {
      if(this.next == null) {
         throw new IllegalArgumentException("no parameters after the data block");
      }
   }
}
