/*
 * Holds its own copy of a byte range, so later writes to the source array do not reach it.
 */
package unnamed;

public final class ByteData implements ByteSource {
	public byte[] bytes;

	public ByteData(byte[] bytes) {
		this(bytes, 0, bytes.length);
	}

	public ByteData(byte[] bytes, int from, int count) {
		this.bytes = new byte[count];
		System.arraycopy(bytes, from, this.bytes, 0, count);
	}
}
