/*
 * Keeps a list of saved Smartkom settings in memory, fills it from an XML file, writes it back,
 * and converts each entry to and from a SmartkomConfig. listConfigs clears the list and reads each
 * Smartkom element under a Configurations root through parseSmartkom, which walks the pull parser
 * one element at a time with readText and skipElement. writeFile serializes the same list back to
 * the same layout. storeConfig appends an entry and storeConfigAt overwrites one in place, while
 * loadConfig and getSlotCount read an entry by its list index, so an index only has meaning
 * against the list as last loaded or stored. Values are held as decimal strings and parsed back to
 * numbers only in loadConfig and getSlotCount.
 */
package com.elralor.asuite.smartkom;

import android.app.Activity;
import android.util.Xml;

import com.elralor.asuite.R;

import widget.ConfigEntry;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SmartkomConfigList extends ConfigListStore {
	// We don't use namespaces
	private static final String NAMESPACE = null;
	/**
	 * Per-channel values for one of the 32 filter slots, kept as strings exactly as they appear in
	 * the XML attributes; a new instance holds 0 in every field except manual, which starts at 3.
	 */
	public class SmartkomFilter {
		String chIn;
		String chOut;
		String input;
		String bandwidth;
		String manual;

		SmartkomFilter() {
			chIn = String.valueOf(0);
			chOut = String.valueOf(0);
			input = String.valueOf(0);
			bandwidth = String.valueOf(0);
			manual = String.valueOf(3);
		}
	}
	
	/**
	 * One saved configuration: the inherited metadata plus DC values, 32 filters and three output
	 * values, all as strings. The constructor's defaults are what any element missing from the
	 * file leaves in place; for example, an out_level absent from the file stays 85.
	 */
	public class SmartkomSettings extends ConfigEntry {
		/**
		 * Four entries, indexed 0 to 3, one per port mode of SmartkomConfig.
		 */
		String dcValues[];
		/**
		 * Always 32 entries, indexed by filter id.
		 */
		SmartkomFilter filters[];
		String outLevel;
		String outEq;
		String chType;

		public SmartkomSettings() {
			dcValues = new String[] { String.valueOf(2), String.valueOf(2),
					String.valueOf(2), String.valueOf(2) };
			filters = new SmartkomFilter[32];
			for (byte i = 0; i < 32; i++) {
				filters[i] = new SmartkomFilter();
			}
			outLevel = String.valueOf(85);
			outEq = String.valueOf(0);
			chType = String.valueOf(0);
		}
	}

	/**
	 * The slot goes to the store and is later handed to each SmartkomConfig built by loadConfig.
	 */
	public SmartkomConfigList(int slot) {
		super(slot);
		items = new java.util.ArrayList();
	}

	/**
	 * Reads one Smartkom element, with the parser sitting on its START_TAG. It returns null when
	 * the current tag is not Smartkom, or when any exception occurs, for example a filter id that
	 * is not an integer.
	 */
	private SmartkomSettings parseSmartkom(XmlPullParser parser) {
		// Depth of the Smartkom start tag, used by the error path to find the end of this element.
		int depth = parser.getDepth();
		try {
			SmartkomSettings settings = new SmartkomSettings();
			if (parser.getName().equalsIgnoreCase("Smartkom")
					&& parser.getEventType() == XmlPullParser.START_TAG) {
				int numNames = parser.getAttributeCount();
				String xmlName;
				String xmlContent;
				for (int i = 0; i < numNames; i++) {
					xmlName = parser.getAttributeName(i);
					xmlContent = parser.getAttributeValue(i);
					if (xmlName.equalsIgnoreCase("version")) {
						settings.version = xmlContent;
					} else if (xmlName.equalsIgnoreCase("name")) {
						settings.name = xmlContent;
					} else if (xmlName.equalsIgnoreCase("ref")) {
						settings.ref = xmlContent;
					} else if (xmlName.equalsIgnoreCase("zone")) {
						settings.zone = xmlContent;
					} else if (xmlName.equalsIgnoreCase("date")) {
						settings.date = xmlContent;
					} else if (xmlName.equalsIgnoreCase("description")) {
						settings.description = xmlContent;
					}
				}
				// Loops over direct children until the Smartkom end tag; each branch must leave
				// the parser on the child's END_TAG so the next call moves on to a sibling.
				while (parser.next() != XmlPullParser.END_TAG) {
					if (parser.getEventType() != XmlPullParser.START_TAG) {
						continue;
					}
					String name = parser.getName();
					if (name.equalsIgnoreCase("dc")) {
						for (int i = 0; i < parser.getAttributeCount(); i++) {
							if (parser.getAttributeName(i).equalsIgnoreCase(
									"dc0"))
								settings.dcValues[0] = parser
										.getAttributeValue(i);
							if (parser.getAttributeName(i).equalsIgnoreCase(
									"dc1"))
								settings.dcValues[1] = parser
										.getAttributeValue(i);
							if (parser.getAttributeName(i).equalsIgnoreCase(
									"dc2"))
								settings.dcValues[2] = parser
										.getAttributeValue(i);
						}
						// Only the attributes matter here; readText moves the parser on to the
						// element's end tag.
						readText(parser, name);
					} else if (name.equalsIgnoreCase("filter")) {
						// Attributes absent from the element keep these defaults, so a file
						// written without manual gives "3".
						String chIn = "0", chOut = "0", input = "0", bandwidth = "0", manual = String.valueOf(3);
						// -1 marks a filter with no id, which is then read past without storing
						// anything.
						int id = -1;
						for (int i = 0; i < parser.getAttributeCount(); i++) {
							if (parser.getAttributeName(i).equalsIgnoreCase(
									"id"))
								id = Integer.parseInt(parser.getAttributeValue(i));
							if (parser.getAttributeName(i).equalsIgnoreCase(
									"ch_in"))
								chIn = parser.getAttributeValue(i);
							if (parser.getAttributeName(i).equalsIgnoreCase(
									"ch_out"))
								chOut = parser.getAttributeValue(i);
							if (parser.getAttributeName(i).equalsIgnoreCase(
									"input"))
								input = parser.getAttributeValue(i);
							if (parser.getAttributeName(i).equalsIgnoreCase(
									"bw"))
								bandwidth = parser.getAttributeValue(i);
							if (parser.getAttributeName(i).equalsIgnoreCase(
									"manual"))
								manual = parser.getAttributeValue(i);
						}
						// Ids outside 0..31 are dropped rather than indexing past the array; a
						// filter with id 5 overwrites all of filters[5], so a later filter with
						// the same id wins.
						if(id >=0 && id<32) {
							settings.filters[id].chIn = chIn;
							settings.filters[id].chOut = chOut;
							settings.filters[id].input = input;
							settings.filters[id].bandwidth = bandwidth;
							settings.filters[id].manual = manual;
						}
						readText(parser, name);
					} else if (name.equalsIgnoreCase("out_level")) {
						settings.outLevel = readText(parser, name);
					} else if (name.equalsIgnoreCase("out_eq")) {
						settings.outEq = readText(parser, name);
					} else if (name.equalsIgnoreCase("ch_type")) {
						settings.chType = readText(parser, name);
					}

					else {
						// Unknown children are skipped together with their whole subtree.
						skipElement(parser);
					}
				}
				return settings;
			}
		} catch (Exception e) {
			// Advances to the END_TAG at the starting depth, or to the document end, so
			// listConfigs resumes at the next sibling; any error during this recovery is
			// swallowed.
			try {
				while (parser.getEventType() != XmlPullParser.END_DOCUMENT
						&& (parser.getEventType() != XmlPullParser.END_TAG
						|| parser.getDepth() > depth)) {
					parser.next();
				}
			} catch (Exception ignored) {
			}
			return null;
		}
		return null;
	}

	/**
	 * Returns the text of a simple element and leaves the parser on its END_TAG. An element with
	 * no text gives an empty string, and require throws if the parser is not on a start tag named
	 * tagName or if the element holds child tags.
	 */
	private String readText(XmlPullParser parser, String tagName)
			throws IOException, XmlPullParserException {
		String result = "";
		parser.require(XmlPullParser.START_TAG, NAMESPACE, tagName);
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		parser.require(XmlPullParser.END_TAG, NAMESPACE, tagName);
		return result;
	}

	/**
	 * Skips the current element and anything nested in it by counting depth: each START_TAG adds
	 * one and each END_TAG removes one, so for <a><b/></a> the loop stops on </a>.
	 */
	private void skipElement(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}

	/**
	 * Builds a new entry from the given config and appends it to the list; nothing reaches the
	 * disk until writeFile is called.
	 */
	@Override
	public void storeConfig(String name, String ref, String zone,
			String date, String description, SmartkomConfig config) {
		SmartkomSettings settings = new SmartkomSettings();
		settings.version = "1";
		settings.name = name;
		settings.ref = ref;
		settings.zone = zone;
		settings.date = date;
		settings.description = description;
		settings.dcValues[0] = String.valueOf(config.portModes[0]);
		settings.dcValues[1] = String.valueOf(config.portModes[1]);
		settings.dcValues[2] = String.valueOf(config.portModes[2]);
		settings.dcValues[3] = String.valueOf(config.portModes[3]);
		// Field mapping used throughout the class: channel to chIn, sortKey to chOut, mode to
		// input, group to bandwidth and level to manual. The config must hold at least 32
		// channels.
		for (byte j = 0; j < 32; j++) {
			settings.filters[j].chIn = String.valueOf(config.channels[j].channel);
			settings.filters[j].chOut = String
					.valueOf(config.channels[j].sortKey);
			settings.filters[j].input = String
					.valueOf(config.channels[j].mode);
			settings.filters[j].bandwidth = String
					.valueOf(config.channels[j].group);
			settings.filters[j].manual = String
					.valueOf(config.channels[j].level);
		}
		settings.outLevel = String.valueOf(config.level);
		settings.outEq = String.valueOf(config.offset);
		settings.chType = String.valueOf(config.flag);
		items.add(settings);
	}


	/**
	 * Same as storeConfig, but it rewrites the entry at index in place, so its position in the
	 * list and in the written file stays the same. An index out of range throws from items.get.
	 */
	@Override
	public void storeConfigAt(int index, String name, String ref,
			String zone, String date, String description,
			SmartkomConfig config) {
		SmartkomSettings settings = (SmartkomSettings) items.get(index);
		settings.version = "1";
		settings.name = name;
		settings.ref = ref;
		settings.zone = zone;
		settings.date = date;
		settings.description = description;
		settings.dcValues[0] = String.valueOf(config.portModes[0]);
		settings.dcValues[1] = String.valueOf(config.portModes[1]);
		settings.dcValues[2] = String.valueOf(config.portModes[2]);
		settings.dcValues[3] = String.valueOf(config.portModes[3]);
		for (byte j = 0; j < 32; j++) {
			settings.filters[j].chIn = String.valueOf(config.channels[j].channel);
			settings.filters[j].chOut = String
					.valueOf(config.channels[j].sortKey);
			settings.filters[j].input = String
					.valueOf(config.channels[j].mode);
			settings.filters[j].bandwidth = String
					.valueOf(config.channels[j].group);
			settings.filters[j].manual = String
					.valueOf(config.channels[j].level);
		}
		settings.outLevel = String.valueOf(config.level);
		settings.outEq = String.valueOf(config.offset);
		settings.chType = String.valueOf(config.flag);
	}


	/**
	 * Counts the filters whose chOut parses to a nonzero value; two filters with ch_out 4 and 7
	 * and the rest 0 give 2. Any failure, such as a bad index or a value that does not fit in a
	 * byte, gives 0.
	 */
	@Override
	public int getSlotCount(int index) {
		try {
			SmartkomSettings settings = (SmartkomSettings) items
					.get(index);
			int result = 0;
			for (int i = 0; i < 32; i++) {
				if (java.lang.Byte.valueOf(settings.filters[i].chOut) != 0)
					result++;
			}
			return result;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Converts the entry at index back to a SmartkomConfig. It returns null if the index is out of
	 * range or if any stored string is not an integer. Each value is narrowed to a byte, so 300
	 * becomes 44.
	 */
	@Override
	public SmartkomConfig loadConfig(int index) {
		try {
			SmartkomConfig config = new SmartkomConfig(slot);
			SmartkomSettings settings = (SmartkomSettings) items
					.get(index);
			config.portModes[0] = (byte) Integer.parseInt(settings.dcValues[0]);
			config.portModes[1] = (byte) Integer.parseInt(settings.dcValues[1]);
			config.portModes[2] = (byte) Integer.parseInt(settings.dcValues[2]);
			config.portModes[3] = (byte) Integer.parseInt(settings.dcValues[3]);
			for (byte j = 0; j < 32; j++) {
				config.channels[j].channel = (byte) Integer
						.parseInt(settings.filters[j].chIn);
				config.channels[j].sortKey = (byte) java.lang.Integer
						.valueOf(settings.filters[j].chOut).intValue();
				config.channels[j].mode = (byte) java.lang.Integer
						.valueOf(settings.filters[j].input).intValue();
				config.channels[j].group = (byte) java.lang.Integer
						.valueOf(settings.filters[j].bandwidth).intValue();
				config.channels[j].level = (byte) java.lang.Integer
						.valueOf(settings.filters[j].manual).intValue();
			}
			config.level = (byte) java.lang.Integer
					.valueOf(settings.outLevel).intValue();
			config.offset = (byte) java.lang.Integer
					.valueOf(settings.outEq).intValue();
			config.flag = (byte) java.lang.Integer
					.valueOf(settings.chType).intValue();
			config.groupChannels();
			return config;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Replaces the list with the entries read from configFileName and returns that same list
	 * object. The root must be Configurations, and entries whose name matches the
	 * default-configuration string resource are left out. On a read or parse error, the entries
	 * read so far are kept and returned.
	 */
	@Override
	public java.util.ArrayList listConfigs(Activity parentActivity,
			String configFileName) {
		InputStream fileObject = null;
		try {
			items.clear();
			fileObject = new java.io.FileInputStream(
					configFileName);
			XmlPullParser parser = Xml.newPullParser();
			// Disable namespaces usage
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			// A null encoding lets the parser detect the encoding from the XML declaration or the
			// content.
			parser.setInput(fileObject, null);
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, NAMESPACE,
					"Configurations");
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG)
					continue;
				String name = parser.getName();
				// Starts by looking for the entry tag
				if (name.equalsIgnoreCase("Smartkom")) {
					ConfigEntry cfg = parseSmartkom(parser);
					if (cfg != null) {
						if (!cfg.name
								.equalsIgnoreCase(parentActivity
										.getResources().getString(
												R.string.config_default_name)))
							items.add(cfg);
					}
				} else {
					skipElement(parser);
				}
			}
			fileObject.close();
		} catch (java.io.IOException | XmlPullParserException e) {
			e.printStackTrace();
		} finally {
			if (fileObject != null) {
				try {
					fileObject.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return items;
	}

	/**
	 * Builds the whole document in a string first, so the file is opened, and so truncated, only
	 * after serialization has finished. Returns true once the bytes are written and false on an
	 * IOException.
	 */
	@Override
	public boolean writeFile(Activity parentActivity, String configFileName) {
		FileOutputStream file = null;
		try {
			XmlSerializer xmlSerializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output",
					true);
			xmlSerializer.setOutput(writer);
			xmlSerializer.startDocument("UTF-8", true);
			xmlSerializer.startTag(NAMESPACE, "Configurations");
			for (int i = 0; i < items.size(); i++) {
				SmartkomSettings settings = (SmartkomSettings) items.get(i);

				xmlSerializer.startTag(NAMESPACE, "Smartkom");
				xmlSerializer.attribute(NAMESPACE, "version", settings.version);
				xmlSerializer.attribute(NAMESPACE, "ref", settings.ref);
				xmlSerializer.attribute(NAMESPACE, "zone", settings.zone);
				xmlSerializer.attribute(NAMESPACE, "name", settings.name);
				xmlSerializer.attribute(NAMESPACE, "date", settings.date);
				xmlSerializer.attribute(NAMESPACE, "description", settings.description);
				xmlSerializer.startTag(NAMESPACE, "dc");
				xmlSerializer
						.attribute(NAMESPACE, "dc0", settings.dcValues[0]);
				xmlSerializer
						.attribute(NAMESPACE, "dc1", settings.dcValues[1]);
				xmlSerializer
						.attribute(NAMESPACE, "dc2", settings.dcValues[2]);
				xmlSerializer.endTag(NAMESPACE, "dc");
				// Each filter is written with its id 0..31 so parseSmartkom can place it.
				for (int j = 0; j < 32; j++) {
					xmlSerializer.startTag(NAMESPACE, "filter");
					xmlSerializer.attribute(NAMESPACE, "id", String.valueOf(j));
					xmlSerializer.attribute(NAMESPACE, "input",
							settings.filters[j].input);
					xmlSerializer.attribute(NAMESPACE, "ch_in",
							settings.filters[j].chIn);
					xmlSerializer.attribute(NAMESPACE, "ch_out",
							settings.filters[j].chOut);
					xmlSerializer.attribute(NAMESPACE, "bw",
							settings.filters[j].bandwidth);
					xmlSerializer.attribute(NAMESPACE, "manual",
							settings.filters[j].manual);
                                        // Writes a single space as the element's text; on reading,
                                        // readText takes it as the element's text before reaching
                                        // the end tag.
                                        xmlSerializer.text(" ");
					xmlSerializer.endTag(NAMESPACE, "filter");
				}
				xmlSerializer.startTag(NAMESPACE, "out_level");
				xmlSerializer.text(settings.outLevel);
				xmlSerializer.endTag(NAMESPACE, "out_level");
				xmlSerializer.startTag(NAMESPACE, "out_eq");
				xmlSerializer.text(settings.outEq);
				xmlSerializer.endTag(NAMESPACE, "out_eq");
				xmlSerializer.startTag(NAMESPACE, "ch_type");
				xmlSerializer.text(settings.chType);
				xmlSerializer.endTag(NAMESPACE, "ch_type");
				xmlSerializer.endTag(NAMESPACE, "Smartkom");
			}
			xmlSerializer.endTag(NAMESPACE, "Configurations");
			xmlSerializer.endDocument();
			xmlSerializer.flush();
			file = new FileOutputStream(configFileName);
			// getBytes uses the platform default charset, which on Android is UTF-8, matching the
			// encoding declared in startDocument.
			file.write(writer.toString().getBytes());
			file.flush();
			file.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (file != null) {
				try {
					file.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
