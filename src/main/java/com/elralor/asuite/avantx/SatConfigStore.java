/*
 * Keeps configuration records in memory and converts them between ConfigData objects and an XML
 * file. The file has a Configurations root with one Avantx element per record. listRecords empties
 * the list and refills it through parseEntry, which uses readText and skipElement to consume each
 * child element. writeFile serialises the list back in the same layout with the sat_* tag names.
 * save adds and update replaces a record from a ConfigData, loadConfig turns a record back into
 * one, and getRecordState counts its non-zero ch_out slots. Changes stay in memory until writeFile
 * is called.
 */
package com.elralor.asuite.avantx;

import android.app.Activity;
import android.util.Xml;

import com.elralor.asuite.R;

import widget.ConfigEntry;
import app.config.ProductCatalog;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SatConfigStore extends RecordStore {

    /**
     * Used as the namespace for every require, startTag, endTag and attribute call; namespace
     * processing is disabled in listRecords, so null matches the bare tag names.
     */
    private static final String noNamespace = null;

    /**
     * One of a record's 32 filter slots: the ch_in and ch_out values of a filter element, each "0"
     * until set.
     */
    public class FilterSlot {
        String inChannel  = String.valueOf(0);
        String outChannel = String.valueOf(0);
    }

    /**
     * A record as carried by one Avantx element. Its defaults stay in place for any child the file
     * lacks; for example dcValue keeps "170", the decimal form of 0xAA.
     */
    public class SatEntry extends ConfigEntry {
        String dcValue = String.valueOf(0xAA);
        /**
         * Slot i corresponds to the filter element whose id attribute is i; only ids 0 to 31 are
         * stored.
         */
        FilterSlot[] filters = new FilterSlot[32];
        String fmOn;
        String outLevel;
        String outEq;
        String attenuation;
        String equalization;
        String lnbType;

        /**
         * Creates every slot up front, so filters[i] is never null. It gives outLevel "115" and
         * attenuation "31"; the remaining settings start at "0".
         */
        public SatEntry() {
            for (byte i = 0; i < 32; i++) {
                filters[i] = new FilterSlot();
            }
            this.fmOn        = String.valueOf(0);
            this.outLevel    = String.valueOf(115);
            this.outEq       = String.valueOf(0);
            this.attenuation = String.valueOf(31);
            this.equalization = String.valueOf(0);
            this.lnbType     = String.valueOf(0);
        }
    }

    /**
     * Begins empty; position-based calls find nothing until listRecords or save has added records.
     */
    public SatConfigStore() {
        this.records = new ArrayList<>();
    }

    /**
     * Requires the parser on an Avantx START_TAG and leaves it on the matching END_TAG, which is
     * what listRecords' loop needs. Header attributes match case-insensitively and in any order.
     * Tags such as catv_at are not recognised here and go to skipElement, so those values keep
     * their defaults. Any exception discards the record and returns null.
     */
    private SatEntry parseEntry(XmlPullParser parser) {
        // The Avantx element's depth, which its END_TAG shares; the recovery loop in the catch
        // block stops there.
        int depth = parser.getDepth();
        try {
            SatEntry entry = new SatEntry();

            if (!parser.getName().equalsIgnoreCase("Avantx")
                    || parser.getEventType() != XmlPullParser.START_TAG) {
                return null;
            }

            for (int i = 0; i < parser.getAttributeCount(); i++) {
                String attrName  = parser.getAttributeName(i);
                String attrValue = parser.getAttributeValue(i);
                if (attrName.equalsIgnoreCase("name")) {
                    entry.name = attrValue;
                } else if (attrName.equalsIgnoreCase("ref")) {
                    entry.ref = attrValue;
                } else if (attrName.equalsIgnoreCase("zone")) {
                    entry.zone = attrValue;
                } else if (attrName.equalsIgnoreCase("date")) {
                    entry.date = attrValue;
                } else if (attrName.equalsIgnoreCase("description")) {
                    entry.description = attrValue;
                }
            }

            // Ends on the Avantx END_TAG, because every branch leaves the parser on its own
            // child's END_TAG. Whitespace text between children is ignored.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String tagName = parser.getName();

                if (tagName.equalsIgnoreCase("dc")) {
                    entry.dcValue = readText(parser, tagName);
                } else if (tagName.equalsIgnoreCase("filter")) {
                    String chIn  = "0";
                    String chOut = "0";
                    int    slotId = -1;
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        if (parser.getAttributeName(i).equalsIgnoreCase("id")) {
                            // A value that is not an integer throws NumberFormatException, and the
                            // catch block then drops the whole record.
                            slotId = Integer.parseInt(parser.getAttributeValue(i));
                        }
                        if (parser.getAttributeName(i).equalsIgnoreCase("ch_in")) {
                            chIn = parser.getAttributeValue(i);
                        }
                        if (parser.getAttributeName(i).equalsIgnoreCase("ch_out")) {
                            chOut = parser.getAttributeValue(i);
                        }
                    }
                    // Ids below 0 or above 31, or a missing id, change no slot; for example
                    // id="40" is read and ignored. A filter carrying only an id and ch_out sets
                    // inChannel to "0".
                    if (slotId >= 0 && slotId < 32) {
                        entry.filters[slotId].inChannel  = chIn;
                        entry.filters[slotId].outChannel = chOut;
                    }
                    // Consumes the filter's content and end tag so the loop continues after it;
                    // this runs even when the id was out of range.
                    readText(parser, tagName);
                } else if (tagName.equalsIgnoreCase("fm_on")) {
                    entry.fmOn = readText(parser, tagName);
                } else if (tagName.equalsIgnoreCase("out_level")) {
                    entry.outLevel = readText(parser, tagName);
                } else if (tagName.equalsIgnoreCase("out_eq")) {
                    entry.outEq = readText(parser, tagName);
                } else if (tagName.equalsIgnoreCase("sat_at")) {
                    entry.attenuation = readText(parser, tagName);
                } else if (tagName.equalsIgnoreCase("sat_eq")) {
                    entry.equalization = readText(parser, tagName);
                } else if (tagName.equalsIgnoreCase("sat_lnb")) {
                    entry.lnbType = readText(parser, tagName);
                } else {
                    // Skips any unrecognised element and all its descendants, keeping the loop at
                    // the Avantx level.
                    skipElement(parser);
                }
            }
            return entry;
        }
        catch (Exception exception)
        {
            // Moves on to the Avantx END_TAG so the caller resumes at the next record.
            try {
                while (parser.getEventType() != XmlPullParser.END_DOCUMENT
                        && !(parser.getEventType() == XmlPullParser.END_TAG
                        && parser.getDepth() == depth)) {
                    parser.next();
                }
            } catch (Exception ignored) {
            }
            return null;
        }
    }

    /**
     * Must be called on the START_TAG named tagName; it returns the text content and leaves the
     * parser on the matching END_TAG. An element with no content yields "". Text followed by a
     * nested element, or a different end tag, throws.
     */
    private String readText(XmlPullParser parser, String tagName) throws IOException, XmlPullParserException {
        String text = "";
        parser.require(XmlPullParser.START_TAG, noNamespace, tagName);
        if (parser.next() == XmlPullParser.TEXT) {
            text = parser.getText();
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, noNamespace, tagName);
        return text;
    }

    /**
     * Tracks nesting depth from the current start tag and returns on its matching end tag; for
     * <x><y></y></x> the depth runs 1, 2, 1, 0. Throws IllegalStateException if the parser is not
     * on a START_TAG.
     */
    private void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:   depth--; break;
                case XmlPullParser.START_TAG: depth++; break;
                default: break;
            }
        }
    }

    // RecordStore contract ---------------------------------------------------

    @Override
    public void save(String fileName, String ref, String zone, String date, String description,
                     com.elralor.asuite.avantx.ConfigData cfg) {
        // Adds a new record from cfg to the end of the list without touching the file. Copying 32
        // slots requires cfg.slots to have at least 32 elements; otherwise the exception
        // propagates.
        SatEntry entry = new SatEntry();
        entry.name = fileName;
        entry.ref = ref;
        entry.zone = zone;
        entry.date = date;
        entry.description = description;
        entry.dcValue = String.valueOf(cfg.header);
        for (byte i = 0; i < 32; i++) {
            entry.filters[i].inChannel  = String.valueOf(cfg.slots[i].code);
            entry.filters[i].outChannel = String.valueOf(cfg.slots[i].arg);
        }
        entry.fmOn        = String.valueOf(cfg.flag);
        entry.outLevel    = String.valueOf(cfg.version);
        entry.outEq       = String.valueOf(cfg.offset);
        entry.attenuation = String.valueOf(cfg.limit);
        entry.equalization = String.valueOf(cfg.step);
        entry.lnbType     = String.valueOf(cfg.variant);
        records.add(entry);
    }

    @Override
    public void update(int position, String fileName, String ref, String zone, String date,
                       String description, com.elralor.asuite.avantx.ConfigData cfg) {
        // Rewrites the record at position in place with the same mapping as save. A position
        // outside the list throws IndexOutOfBoundsException to the caller.
        SatEntry entry = (SatEntry) records.get(position);
        entry.name = fileName;
        entry.ref = ref;
        entry.zone = zone;
        entry.date = date;
        entry.description = description;
        entry.dcValue = String.valueOf(cfg.header);
        for (byte i = 0; i < 32; i++) {
            entry.filters[i].inChannel  = String.valueOf(cfg.slots[i].code);
            entry.filters[i].outChannel = String.valueOf(cfg.slots[i].arg);
        }
        entry.fmOn        = String.valueOf(cfg.flag);
        entry.outLevel    = String.valueOf(cfg.version);
        entry.outEq       = String.valueOf(cfg.offset);
        entry.attenuation = String.valueOf(cfg.limit);
        entry.equalization = String.valueOf(cfg.step);
        entry.lnbType     = String.valueOf(cfg.variant);
    }

    @Override
    public int getRecordState(int position) {
        // Returns how many slots have a non-zero ch_out; for example "0", "7" and "-1" give 2.
        // Byte.valueOf rejects anything outside -128 to 127, so one value like "300", or a bad
        // position, turns the whole answer into 0.
        try {
            SatEntry entry = (SatEntry) records.get(position);
            int populated = 0;
            for (int i = 0; i < 32; i++) {
                if (Byte.valueOf(entry.filters[i].outChannel) != 0) {
                    populated++;
                }
            }
            return populated;
        }
        catch (Exception e) {
            return 0;
        }
    }

    @Override
    public com.elralor.asuite.avantx.ConfigData loadConfig(int position, int type) {
        // Each string goes through Integer.valueOf and is then narrowed to a byte, so "200"
        // becomes -56. The slot loop runs ProductCatalog.getKeyLength(type) times, and a length
        // above 32 throws. Any failure returns null instead of a partial config.
        try {
            com.elralor.asuite.avantx.ConfigData cfg = new com.elralor.asuite.avantx.ConfigData(type);
            SatEntry entry = (SatEntry) records.get(position);
            cfg.header = (byte) Integer.valueOf(entry.dcValue).intValue();
            for (byte i = 0; i < ProductCatalog.getKeyLength(type); i++) {
                cfg.slots[i].code = (byte) Integer.valueOf(entry.filters[i].inChannel).intValue();
                cfg.slots[i].arg = (byte) Integer.valueOf(entry.filters[i].outChannel).intValue();
            }
            cfg.flag    = (byte) Integer.valueOf(entry.fmOn).intValue();
            cfg.version = (byte) Integer.valueOf(entry.outLevel).intValue();
            cfg.offset  = (byte) Integer.valueOf(entry.outEq).intValue();
            // Both branches copy the same three fields, so they are filled when either predicate
            // holds; for any other type they keep the ConfigData constructor's values.
            if (ProductCatalog.isBasicSat(type)) {
                cfg.limit     = (byte) Integer.valueOf(entry.attenuation).intValue();
                cfg.step      = (byte) Integer.valueOf(entry.equalization).intValue();
                cfg.variant   = (byte) Integer.valueOf(entry.lnbType).intValue();
            } else if (ProductCatalog.isAmericasEdition(type)) {
                cfg.limit     = (byte) Integer.valueOf(entry.attenuation).intValue();
                cfg.step      = (byte) Integer.valueOf(entry.equalization).intValue();
                cfg.variant   = (byte) Integer.valueOf(entry.lnbType).intValue();
            }
            cfg.rebuildLists();
            return cfg;
        }
        catch (Exception e) {
            return null;
        }
    }

    @Override
    public ArrayList listRecords(Activity context, String filePath) {
        InputStream fileStream = null;
        try {
            // Cleared first, so if the file cannot be opened an empty list is returned.
            records.clear();
            fileStream = new FileInputStream(filePath);
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(fileStream, null);
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "Configurations");

            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String tagName = parser.getName();
                if (tagName.equalsIgnoreCase("Avantx")) {
                    ConfigEntry entry = this.parseEntry(parser);
                    if (entry != null) {
                        if (!entry.name.equalsIgnoreCase(
                                context.getResources().getString(R.string.config_default_name))) {
                            records.add(entry);
                        }
                    }
                } else {
                    skipElement(parser);
                }
            }
            // The finally block closes the stream again on every path; a second close of a
            // FileInputStream does nothing.
            fileStream.close();
        } catch (IOException | XmlPullParserException e) {
            e.printStackTrace();
        } finally {
            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return records;
    }

    @Override
    public boolean writeFile(Activity ctx, String filePath) {
        FileOutputStream fileStream = null;
        try {
            XmlSerializer serializer = Xml.newSerializer();
            // The indentation whitespace becomes text events on reading, which parseEntry and
            // listRecords pass over.
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);

            serializer.startTag(noNamespace, "Configurations");

            for (Iterator it = records.iterator(); it.hasNext(); ) {
                SatEntry entry = (SatEntry) it.next();
                serializer.startTag(noNamespace, "Avantx");

                serializer.attribute(noNamespace, "ref", entry.ref);
                serializer.attribute(noNamespace, "zone", entry.zone);
                serializer.attribute(noNamespace, "name", entry.name);
                serializer.attribute(noNamespace, "date", entry.date);
                serializer.attribute(noNamespace, "description", entry.description);

                serializer.startTag(noNamespace, "dc");
                serializer.text(entry.dcValue);
                serializer.endTag(noNamespace, "dc");

                for (byte i = 0; i < 32; i++) {
                    serializer.startTag(noNamespace, "filter");
                    serializer.attribute(noNamespace, "id", String.valueOf(i));
                    serializer.attribute(noNamespace, "ch_in", entry.filters[i].inChannel);
                    serializer.attribute(noNamespace, "ch_out", entry.filters[i].outChannel);
                    // One space is written as each filter's content; readText reads it back and
                    // parseEntry discards it.
                    serializer.text(" ");
                    serializer.endTag(noNamespace, "filter");
                }

                serializer.startTag(noNamespace, "fm_on");
                serializer.text(entry.fmOn);
                serializer.endTag(noNamespace, "fm_on");

                serializer.startTag(noNamespace, "out_level");
                serializer.text(entry.outLevel);
                serializer.endTag(noNamespace, "out_level");

                serializer.startTag(noNamespace, "out_eq");
                serializer.text(entry.outEq);
                serializer.endTag(noNamespace, "out_eq");

                serializer.startTag(noNamespace, "sat_at");
                serializer.text(entry.attenuation);
                serializer.endTag(noNamespace, "sat_at");

                serializer.startTag(noNamespace, "sat_eq");
                serializer.text(entry.equalization);
                serializer.endTag(noNamespace, "sat_eq");

                serializer.startTag(noNamespace, "sat_lnb");
                serializer.text(entry.lnbType);
                serializer.endTag(noNamespace, "sat_lnb");

                serializer.endTag(noNamespace, "Avantx");
            }

            serializer.endTag(noNamespace, "Configurations");
            serializer.endDocument();
            serializer.flush();
            // Creating the stream empties the file, so it is opened only after serialisation.
            fileStream = new FileOutputStream(filePath);
            // getBytes() encodes with the platform default charset, UTF-8 on Android, which
            // matches the declared document encoding.
            fileStream.write(writer.toString().getBytes());
            fileStream.flush();
            fileStream.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
