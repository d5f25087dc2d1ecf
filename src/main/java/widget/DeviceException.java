package widget;

/**
 * Checked exception with only a message, thrown when a device command fails.
 */
public class DeviceException extends Exception {
	public DeviceException(String message) {
		super(message);
	}
}
