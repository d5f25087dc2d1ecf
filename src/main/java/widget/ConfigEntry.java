package widget;

/**
 * One saved configuration or history record, as the XML stores of every family write and read it.
 * The fields hold the XML attributes of the same names; date is "dd/MM/yyyy HH:mm:ss".
 */
public class ConfigEntry {
	public String name;
	public String ref;
	public String zone;
	public String date;
	public String description;
	public String version;

	public ConfigEntry() {
	}
}
