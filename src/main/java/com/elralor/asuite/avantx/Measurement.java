package com.elralor.asuite.avantx;

import android.app.Activity;
import android.util.Xml;

import widget.ConfigEntry;
import app.config.ProductCatalog;

import com.elralor.asuite.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * AVANTX-specific measurement storage implementation.
 * <p>
 * This class provides the persistence layer for AVANTX measurement records using
 * XML files. Each measurement captures the state of all 32 filters,
 * plus satellite (or CATV) and output configuration.
 * <p>
 * The measurement model includes:
 * <ul>
 *   <li>Metadata: name, reference, zone, date, description</li>
 *   <li>32 filter entries with input/output channels</li>
 *   <li>FM enable, output level, output equalization</li>
 *   <li>Either Sat (AT/EQ/LNB) or CATV (AT/EQ/Type) settings based on model</li>
 * </ul>
 *
 * @see RecordStore
 */
public class Measurement extends RecordStore {

    /** XML namespace constant (null for this format). */
    private static final String noNamespace = null;

    /**
     * Creates a new Measurement instance and initializes the record list.
     */
    public Measurement() {
        // listRecords clears and refills this same list and returns it.
        records = new ArrayList<>();
    }

    /**
     * Parses a single measurement entry from the XML parser.
     * <p>
     * Reads all attributes and child elements of a measurement record
     * including metadata, all 32 filter configurations, and power settings.
     *
     * @param parser The XmlPullParser positioned at the measurement entry
     * @return A populated AvantxEntry, or null if parsing fails
     */
    private AvantxEntry parseEntry(XmlPullParser parser) {
        int entryDepth = parser.getDepth();
        try {
            AvantxEntry entry = new AvantxEntry();
            // When the parser is not at an <Avantx> start tag, this returns null without consuming
            // any events.
            if (!parser.getName().equalsIgnoreCase("Avantx") || parser.getEventType() != XmlPullParser.START_TAG)
                return null;

            // Parse measurement attributes
            for (int i = 0, max = parser.getAttributeCount(); i < max; i++) {
                String attributeName = parser.getAttributeName(i);
                String attributeValue = parser.getAttributeValue(i);
                if (attributeName.equalsIgnoreCase("name")) {
                    entry.name = attributeValue;
                } else if (attributeName.equalsIgnoreCase("ref")) {
                    entry.ref = attributeValue;
                } else if (attributeName.equalsIgnoreCase("zone")) {
                    entry.zone = attributeValue;
                } else if (attributeName.equalsIgnoreCase("date")) {
                    entry.date = attributeValue;
                } else if (attributeName.equalsIgnoreCase("description")) {
                    entry.description = attributeValue;
                }
            }

            // Parse measurement elements (filters, power settings)
            while (parser.next() != XmlPullParser.END_TAG) {
                // Each branch must leave the parser on its child's END_TAG. The loop then stops at
                // the Avantx END_TAG, which ends this entry and returns control to listRecords.
                if (parser.getEventType() != XmlPullParser.START_TAG) continue;
                String entryName = parser.getName();

                if (entryName.equalsIgnoreCase("dc")) {
                    // DC value
                    entry.dcValue = readText(parser, entryName);
                } else if (entryName.equalsIgnoreCase("filter")) {
                    // Filter entry with input and output channels
                    String chIn = "0", chOut = "0";
                    // An idx of -1 marks a missing id. A filter with no id, or with an id outside
                    // 0..31, is consumed but ignored. A non-numeric id throws, and the whole entry
                    // becomes null. Missing ch_in or ch_out default to "0".
                    int idx = -1;
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        if (parser.getAttributeName(i).equalsIgnoreCase("id")) {
                            idx = Integer.parseInt(parser.getAttributeValue(i));
                        }
                        if (parser.getAttributeName(i).equalsIgnoreCase("ch_in")) {
                            chIn = parser.getAttributeValue(i);
                        }
                        if (parser.getAttributeName(i).equalsIgnoreCase("ch_out")) {
                            chOut = parser.getAttributeValue(i);
                        }
                    }
                    if(idx >= 0 && idx < 32) {
                        entry.filters[idx].chIn = chIn;
                        entry.filters[idx].chOut = chOut;
                    }
                    readText(parser, entryName);
                } else if (entryName.equalsIgnoreCase("fm_on")) {
                    // FM enable flag
                    entry.fmOn = readText(parser, entryName);
                } else if (entryName.equalsIgnoreCase("out_level")) {
                    // Output level
                    entry.outLevel = readText(parser, entryName);
                } else if (entryName.equalsIgnoreCase("out_eq")) {
                    // Output equalization
                    entry.outEq = readText(parser, entryName);
                } else if (entryName.equalsIgnoreCase("sat_at")) {
                    // Satellite attenuation
                    entry.satAt = readText(parser, entryName);
                } else if (entryName.equalsIgnoreCase("sat_eq")) {
                    // Satellite equalization
                    entry.satEq = readText(parser, entryName);
                } else if (entryName.equalsIgnoreCase("sat_lnb")) {
                    // LNB setting
                    entry.satLnb = readText(parser, entryName);
                } else if (entryName.equalsIgnoreCase("catv_at")) {
                    // CATV attenuation
                    entry.catvAt = readText(parser, entryName);
                } else if (entryName.equalsIgnoreCase("catv_eq")) {
                    // CATV equalization
                    entry.catvEq = readText(parser, entryName);
                } else if (entryName.equalsIgnoreCase("ch_type")) {
                    // CATV channel plan type
                    entry.chType = readText(parser, entryName);
                } else {
                    skipElement(parser);
                }
            }
            // Elements absent from the file keep the defaults set by the AvantxEntry constructor.
            return entry;
        } catch (Exception e) {
            try {
                // Move to the entry's END_TAG so that listRecords resumes after this entry.
                int type = parser.getEventType();
                while (type != XmlPullParser.END_DOCUMENT
                        && (type != XmlPullParser.END_TAG || parser.getDepth() > entryDepth)) {
                    type = parser.next();
                }
            } catch (Exception ignored) {
            }
        }
        // Any exception during parsing yields null, and listRecords then drops the entry.
        return null;
    }

    /**
     * Reads the text content of an XML element.
     *
     * @param parser  The XmlPullParser positioned at the element
     * @param tagName The expected tag name for verification
     * @return The text content of the element, or empty string if no content
     * @throws IOException            If an I/O error occurs
     * @throws XmlPullParserException If parsing fails
     */
    private String readText(XmlPullParser parser, String tagName) throws IOException, XmlPullParserException {
        String value = "";
        parser.require(XmlPullParser.START_TAG, noNamespace, tagName);
        // An empty element such as <fm_on/> yields END_TAG at once, so the result is "".
        if (parser.next() == XmlPullParser.TEXT) {
            value = parser.getText();
            // nextTag skips whitespace and must land on the closing tag; a child element or mixed
            // content throws.
            parser.nextTag();
        }
        // This leaves the parser on the element's END_TAG. The callers' loops rely on that
        // position so that their next() moves past the element.
        parser.require(XmlPullParser.END_TAG, noNamespace, tagName);
        return value;
    }

    /**
     * Skips an XML element and all its children.
     *
     * @param parser The XmlPullParser positioned at the element to skip
     * @throws IOException            If an I/O error occurs
     * @throws XmlPullParserException If parsing fails
     */
    private void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        // The parser must sit on the START_TAG of the element being skipped.
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // depth counts open tags, starting at 1 for the current one. The method returns positioned
        // on the matching END_TAG, and text events are ignored.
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
     * Saves the current device configuration as a new measurement record.
     * <p>
     * Converts all 32 filter configurations and power settings from the device
     * to the XML storage format. Sat-specific or CATV-specific fields are populated
     * based on the device model.
     *
     * @param name        The measurement display name
     * @param reference   Numeric reference that determines Sat/CATV mode
     * @param zone        Installation zone identifier
     * @param date        Date of the measurement
     * @param description Optional description text
     * @param config      The device configuration to save
     */
    @Override
    public void save(String name, String reference, String zone, String date, String description, com.elralor.asuite.avantx.ConfigData config) {
        // Build entry with all 32 filter channels and power settings
        AvantxEntry entry = new AvantxEntry();
        // The reference is parsed before anything else, so a non-numeric reference throws
        // NumberFormatException before an entry is built or added.
        int modelReference = Integer.parseInt(reference);
        // Metadata
        entry.name = name;
        entry.ref = reference;
        entry.zone = zone;
        entry.date = date;
        entry.description = description;
        // DC value
        entry.dcValue = String.valueOf(config.header);
        // All 32 filter slots
        for (byte index = 0; index < 32; index++) {
            entry.filters[index].chIn = String.valueOf(config.slots[index].code);
            entry.filters[index].chOut = String.valueOf(config.slots[index].arg);
        }
        // Power and output settings
        entry.fmOn = String.valueOf(config.flag);
        entry.outLevel = String.valueOf(config.version);
        entry.outEq = String.valueOf(config.offset);
        // Model-specific power fields
        if (ProductCatalog.isAmericasModel(modelReference)) {
            // CATV attenuation and equalization
            entry.catvAt = String.valueOf(config.limit);
            entry.catvEq = String.valueOf(config.step);
            // CATV channel plan type
            entry.chType = String.valueOf(config.variant);
        } else {
            // Satellite attenuation and equalization
            entry.satAt = String.valueOf(config.limit);
            entry.satEq = String.valueOf(config.step);
            // LNB setting
            entry.satLnb = String.valueOf(config.variant);
        }
        // The entry is appended only after every field is set. The unused Sat or CATV set keeps
        // the AvantxEntry defaults: 31 for attenuation, 0 otherwise. Nothing reaches disk until
        // writeFile() runs.
        records.add(entry);
    }

    /**
     * Updates an existing measurement record with current device configuration.
     * <p>
     * Overwrites the measurement at the specified index with new data.
     *
     * @param index       Position of the record in the list to update
     * @param name        The new measurement name
     * @param reference   The new reference (determines Sat/CATV mode)
     * @param zone        The new zone identifier
     * @param date        The new date
     * @param description The new description
     * @param config      The device configuration to save
     */
    @Override
    public void update(int index, String name, String reference, String zone, String date, String description, com.elralor.asuite.avantx.ConfigData config) {
        // Retrieve existing entry and overwrite with current device state
        AvantxEntry entry = (AvantxEntry) records.get(index);
        // Both the index lookup and the parse happen before any field changes. An invalid index or
        // a non-numeric reference therefore throws and leaves the record untouched.
        int modelReference = Integer.parseInt(reference);
        // Metadata
        entry.name = name;
        entry.ref = reference;
        entry.zone = zone;
        entry.date = date;
        entry.description = description;
        // DC value
        entry.dcValue = String.valueOf(config.header);
        // All 32 filter slots
        for (byte filterIndex = 0; filterIndex < 32; filterIndex++) {
            entry.filters[filterIndex].chIn = String.valueOf(config.slots[filterIndex].code);
            entry.filters[filterIndex].chOut = String.valueOf(config.slots[filterIndex].arg);
        }
        // Power and output settings
        entry.fmOn = String.valueOf(config.flag);
        entry.outLevel = String.valueOf(config.version);
        entry.outEq = String.valueOf(config.offset);
        // Model-specific power fields
        if (ProductCatalog.isAmericasModel(modelReference)) {
            entry.catvAt = String.valueOf(config.limit);
            entry.catvEq = String.valueOf(config.step);
            entry.chType = String.valueOf(config.variant);
        } else {
            // Unlike save, the fields of the unused Sat or CATV set keep their previous values
            // rather than the defaults.
            entry.satAt = String.valueOf(config.limit);
            entry.satEq = String.valueOf(config.step);
            entry.satLnb = String.valueOf(config.variant);
        }
    }


    /**
     * Returns the count of enabled filters in the given measurement record.
     * <p>
     * Counts the number of filter slots where chOut is non-zero,
     * indicating the active output channels.
     *
     * @param index Position of the record in the list
     * @return Number of active filter slots, or 0 if retrieval fails
     */
    @Override
    public int getRecordState(int index) {
        try {
            // Count filters with a non-zero output channel
            AvantxEntry entry = (AvantxEntry) records.get(index);
            int active = 0;
            for (int channels = 0; channels < 32; channels++) {
                // Byte.valueOf accepts only decimal values in -128..127. A value such as "200"
                // throws, and the method then returns 0 for the whole record rather than a partial
                // count. "0" counts as inactive and "5" as active.
                Byte x = Byte.valueOf(entry.filters[channels].chOut);
                if (x != 0) {
                    active++;
                }
            }
            return active;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Loads the configuration data from a measurement entry.
     * <p>
     * Converts the XML storage format back to a ConfigData structure
     * that can be transmitted to the AVANTX device.
     *
     * @param index   Position of the record to load
     * @param product Product identifier of the device model
     * @return A populated ConfigData, or null if loading fails
     */
    @Override
    public com.elralor.asuite.avantx.ConfigData loadConfig(int index, int product) {
        try {
            // Every stored value is parsed as a decimal int and narrowed to byte, which keeps the
            // low 8 bits. The default dc of 170 therefore arrives as -86. Any field that is not a
            // valid integer makes the whole load return null.
            com.elralor.asuite.avantx.ConfigData cfg = new com.elralor.asuite.avantx.ConfigData(product);
            // Load measurement entry and decode all settings
            AvantxEntry entry = (AvantxEntry) records.get(index);
            // DC value
            cfg.header = (byte) Integer.valueOf(entry.dcValue).intValue();
            // All filter channels
            for (byte i = 0; i < ProductCatalog.getKeyLength(product); i++) {
                // Input channel
                int chIn = Integer.valueOf(entry.filters[i].chIn);
                // The loop bound comes from ProductCatalog.getKeyLength(product), not 32, so only
                // that many slots are read. A length above 32 throws, and the method returns null.
                // A stored "200" becomes -56 here.
                cfg.slots[i].code = (byte) chIn;
                // Output channel
                int chOut = Integer.valueOf(entry.filters[i].chOut);
                cfg.slots[i].arg = (byte) chOut;
            }
            // Power and output settings
            cfg.flag = (byte) Integer.valueOf(entry.fmOn).intValue();
            cfg.version = (byte) Integer.valueOf(entry.outLevel).intValue();
            cfg.offset = (byte) Integer.valueOf(entry.outEq).intValue();
            // Model-specific power fields
            if (ProductCatalog.isBasicSat(product)) {
                // The branch depends on the product argument, not on entry.ref. When product
                // matches neither test, limit, step and variant keep what the ConfigData
                // constructor set.
                cfg.limit = (byte) Integer.valueOf(entry.satAt).intValue();
                cfg.step = (byte) Integer.valueOf(entry.satEq).intValue();
                cfg.variant = (byte) Integer.valueOf(entry.satLnb).intValue();
            } else if (ProductCatalog.isAmericasEdition(product)) {
                cfg.limit = (byte) Integer.valueOf(entry.catvAt).intValue();
                cfg.step = (byte) Integer.valueOf(entry.catvEq).intValue();
                cfg.variant = (byte) Integer.valueOf(entry.chType).intValue();
            }
            // This runs only after every field above is assigned, so it sees the loaded values.
            cfg.rebuildLists();
            return cfg;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Loads measurement records from an XML file.
     * <p>
     * Parses the Configurations XML format to read all valid measurement
     * records. Filters out default entries.
     *
     * @param activity The activity context for accessing resources
     * @param path     Absolute path to the XML file
     * @return ArrayList of loaded AvantxEntry objects
     */
    @Override
    public ArrayList listRecords(Activity activity, String path) {
        InputStream in = null;
        try {
            // The list is cleared before the file is opened, so a missing or unreadable file
            // yields an empty list.
            records.clear();
            in = new FileInputStream(path);
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces off, getName returns raw tag names, and require with a null
            // namespace matches them.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser take the encoding from the XML declaration.
            parser.setInput(in, null);
            parser.nextTag();
            // The root element must be Configurations; anything else throws and ends the load.
            parser.require(XmlPullParser.START_TAG, null, "Configurations");
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equalsIgnoreCase("Avantx")) {
                    ConfigEntry entry = parseEntry(parser);
                    // Entries whose name equals the default configuration name, ignoring case, are
                    // left out.
                    if (entry != null && !(entry.name.equalsIgnoreCase(activity.getResources().getString(R.string.config_default_name)))) {
                        records.add(entry);
                    }
                } else {
                    skipElement(parser);
                }
            }
            in.close();
        } catch (IOException | XmlPullParserException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
        // This returns the shared records list itself. After a parse error, it holds the entries
        // read before the failure.
        return records;
    }

    /**
     * Writes all measurement records to an XML file.
     * <p>
     * Serializes all measurements including metadata, all 32 filters,
     * and power settings.
     *
     * @param activity The activity context for accessing resources
     * @param path     Absolute path to the output XML file
     * @return true on success, false on IO error
     */
    @Override
    public boolean writeFile(Activity activity, String path) {
        try {
            XmlSerializer xmlSerializer = Xml.newSerializer();
            xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            // The document is built in memory and written to the file in one call once it is
            // complete.
            StringWriter writer = new StringWriter();
            xmlSerializer.setOutput(writer);
            xmlSerializer.startDocument("UTF-8", Boolean.valueOf(true));
            xmlSerializer.startTag(noNamespace, "Configurations");
            for (int i = 0; i < records.size(); i++) {
                AvantxEntry rec = (AvantxEntry) records.get(i);
                xmlSerializer.startTag(noNamespace, "Avantx");
                xmlSerializer.attribute(noNamespace, "ref", rec.ref);
                xmlSerializer.attribute(noNamespace, "zone", rec.zone);
                xmlSerializer.attribute(noNamespace, "name", rec.name);
                xmlSerializer.attribute(noNamespace, "date", rec.date);
                xmlSerializer.attribute(noNamespace, "description", rec.description);
                // This is parsed per record, so each entry writes the Sat or CATV tags that match
                // its own reference. The test is the same one save and update use to fill those
                // fields.
                int product_id = Integer.parseInt(rec.ref);
                xmlSerializer.startTag(noNamespace, "dc");
                xmlSerializer.text(rec.dcValue);
                xmlSerializer.endTag(noNamespace, "dc");
                for(byte j = 0; j < 32; j++) {
                    xmlSerializer.startTag(noNamespace, "filter");
                    // The ids 0..31 fall inside the range parseEntry accepts, so every slot is
                    // read back.
                    xmlSerializer.attribute(noNamespace, "id", String.valueOf(j));
                    xmlSerializer.attribute(noNamespace, "ch_in", rec.filters[j].chIn );
                    xmlSerializer.attribute(noNamespace, "ch_out", rec.filters[j].chOut );
                    // This gives each filter a text body, which the reader discards through
                    // readText.
                    xmlSerializer.text(" ");
                    xmlSerializer.endTag(noNamespace, "filter");
                }
                xmlSerializer.startTag(noNamespace, "fm_on");
                xmlSerializer.text(rec.fmOn);
                xmlSerializer.endTag(noNamespace, "fm_on");
                xmlSerializer.startTag(noNamespace, "out_level");
                xmlSerializer.text(rec.outLevel);
                xmlSerializer.endTag(noNamespace, "out_level");
                xmlSerializer.startTag(noNamespace, "out_eq");
                xmlSerializer.text(rec.outEq);
                xmlSerializer.endTag(noNamespace, "out_eq");
                if (ProductCatalog.isAmericasModel(product_id)) {
                    xmlSerializer.startTag(noNamespace, "catv_at");
                    xmlSerializer.text(rec.catvAt);
                    xmlSerializer.endTag(noNamespace, "catv_at");
                    xmlSerializer.startTag(noNamespace, "catv_eq");
                    xmlSerializer.text(rec.catvEq);
                    xmlSerializer.endTag(noNamespace, "catv_eq");
                    xmlSerializer.startTag(noNamespace, "ch_type");
                    xmlSerializer.text(rec.chType);
                    xmlSerializer.endTag(noNamespace, "ch_type");
                } else {
                    xmlSerializer.startTag(noNamespace, "sat_at");
                    xmlSerializer.text(rec.satAt);
                    xmlSerializer.endTag(noNamespace, "sat_at");
                    xmlSerializer.startTag(noNamespace, "sat_eq");
                    xmlSerializer.text(rec.satEq);
                    xmlSerializer.endTag(noNamespace, "sat_eq");
                    xmlSerializer.startTag(noNamespace, "sat_lnb");
                    xmlSerializer.text(rec.satLnb);
                    xmlSerializer.endTag(noNamespace, "sat_lnb");
                }
                xmlSerializer.endTag(noNamespace, "Avantx");
            }
            xmlSerializer.endTag(noNamespace, "Configurations");
            xmlSerializer.endDocument();
            // The flush pushes any buffered serializer output into the StringWriter before it is
            // read.
            xmlSerializer.flush();
            String dataWrite = writer.toString();
            // Opening the stream truncates any existing file at path, so it is opened only once
            // the new content is built.
            FileOutputStream out = new FileOutputStream(path);
            try {
                // getBytes() uses the platform charset, which on Android is UTF-8, matching the
                // declaration.
                out.write(dataWrite.getBytes());
                out.flush();
            } finally {
                out.close();
            }
        }catch (IOException e) {
            e.printStackTrace();
            // false is returned only for IOException.
            return false;
        }
        return true;
    }

    /**
     * Filter entry with input and output channel configuration.
     */
    public class FilterEntry {
        /** Input channel, stored as string */
        String chIn = String.valueOf(0);

        /** Output channel, stored as string */
        String chOut = String.valueOf(0);
    }

    /**
     * Complete measurement configuration entry for AVANTX.
     * <p>
     * Holds all data for a single saved measurement, including:
     * <ul>
     *   <li>Metadata from base class (name, ref, zone, date, description)</li>
     *   <li>32 filter entries with channel configuration</li>
     *   <li>Power and routing settings (FM, output, satellite, CATV)</li>
     * </ul>
     * All values are stored as strings for XML serialization.
     */
    public class AvantxEntry extends ConfigEntry {
        /** DC value */
        String dcValue = String.valueOf(170);

        /** Array of 32 filter configurations */
        FilterEntry[] filters = new FilterEntry[32];

        /** FM enable flag */
        String fmOn;

        /** Output level */
        String outLevel;

        /** Output equalization */
        String outEq;

        /** Satellite attenuation */
        String satAt;

        /** Satellite equalization */
        String satEq;

        /** Satellite LNB setting */
        String satLnb;

        /** CATV attenuation */
        String catvAt;

        /** CATV equalization */
        String catvEq;

        /** CATV channel plan type */
        String chType;

        /**
         * Creates a new AvantxEntry with default values.
         * <p>
         * Initializes all 32 filters and power fields to their default state.
         */
        public AvantxEntry() {
            // Initialize all 32 filter slots with default values
            for (byte index = 0; index < 32; index++) {
                // Every slot needs an object, because parseEntry, save and update write into
                // filters[i] directly.
                filters[index] = new FilterEntry();
            }
            // Initialize power and routing fields with defaults
            fmOn = String.valueOf(0);
            // These defaults stand for any element missing from a loaded file, and for the unused
            // Sat or CATV set after save.
            outLevel = String.valueOf(115);
            outEq = String.valueOf(0);
            satAt = String.valueOf(31);
            satEq = String.valueOf(0);
            satLnb = String.valueOf(0);
            catvAt = String.valueOf(31);
            catvEq = String.valueOf(0);
            chType = String.valueOf(0);
        }
    }
}
