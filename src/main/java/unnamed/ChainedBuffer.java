package unnamed;

/**
 * Chain link: a data block plus the next source, or null at the end.
 */
public final class ChainedBuffer implements ByteSource {
   public byte[] data;
   public ByteSource next;
}
