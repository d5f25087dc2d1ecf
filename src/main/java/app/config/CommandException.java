package app.config;

/**
 * Checked exception with only a message, thrown when a device command fails.
 */
public class CommandException extends Exception {
	public CommandException(String message) {
		super(message);
	}
}
