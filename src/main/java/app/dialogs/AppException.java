/*
 * Checked exception that carries only a message string to Exception.
 */
package app.dialogs;

public class AppException extends Exception {
	public AppException(String message) {
		super(message);
	}
}
