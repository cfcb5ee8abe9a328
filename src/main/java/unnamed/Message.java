package unnamed;

/**
 * A message between screens and the canvas. The body holds packed fields: the fields' bytes
 * joined by SEPARATOR, so a body of one field is that field itself ("mm" for
 * create("cup", {"mm"})). A message with targets goes to the current screen's onMessage; one
 * without goes to AppContext.handleMessage.
 */
public final class Message {
	private static final byte SEPARATOR = ',';
	public int kind;
	public String type;
	public String[] targets;
	private byte[] body;
	private int readPos = 0;

	public Message(int kind, String type, byte[] body, String[] targets) {
		this.kind = kind;
		this.type = type;
		this.body = body == null ? new byte[0] : body;
		this.targets = targets;
	}

	/**
	 * A message of the given type with the fields packed as its body and no targets.
	 */
	public static Message create(String type, byte[][] fields) {
		return new Message(2, type, fields == null ? null : pack(fields), null);
	}

	public static byte[] pack(byte[][] fields) {
		int length = fields.length == 0 ? 0 : fields.length - 1;
		for (int i = 0; i < fields.length; ++i) {
			length += fields[i].length;
		}
		byte[] packed = new byte[length];
		int pos = 0;
		for (int i = 0; i < fields.length; ++i) {
			if (i > 0) {
				packed[pos++] = SEPARATOR;
			}
			System.arraycopy(fields[i], 0, packed, pos, fields[i].length);
			pos += fields[i].length;
		}
		return packed;
	}

	public String getBody() {
		return new String(body);
	}

	/**
	 * Moves the reader to the first field; no field is consumed.
	 */
	public void skip() {
		readPos = 0;
	}

	/**
	 * Reads the next field as a decimal number.
	 */
	public int readInt() {
		int end = readPos;
		while (end < body.length && body[end] != SEPARATOR) {
			++end;
		}
		int value = Integer.parseInt(new String(body, readPos, end - readPos));
		readPos = end + 1;
		return value;
	}
}
