package unnamed;

/**
 * Decrypted data that is not well formed, such as a corrupt pad.
 */
public class InvalidCipherTextException extends Exception {
    public InvalidCipherTextException(String message) {
        super(message);
    }
}
