package unnamed;

/**
 * Marker for the parameters handed to a cipher's init: key bytes (ByteData) or a chain of them
 * (ChainedBuffer, an IV in front of the inner parameters).
 */
public interface ByteSource {
}
