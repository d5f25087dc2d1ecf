package widget;

/**
 * Checked exception with only a message, thrown when the connected device reports an unknown reference.
 */
public class InvalidReferenceException extends Exception {
	public InvalidReferenceException(String message) {
		super(message);
	}
}
