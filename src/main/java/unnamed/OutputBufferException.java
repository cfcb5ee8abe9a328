package unnamed;

/**
 * The output buffer is too short, or the data does not fill the blocks it must.
 */
public class OutputBufferException extends RuntimeException {
    public OutputBufferException(String message) {
        super(message);
    }
}
