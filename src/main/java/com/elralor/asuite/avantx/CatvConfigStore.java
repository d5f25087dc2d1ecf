/*
 * Keeps configuration records in a list in memory and moves them between that list, ConfigData
 * objects and an XML file. The file has a Configurations root with one Avantx element per record.
 * listRecords clears the list and refills it from that file: parseEntry turns each Avantx element
 * into a CatvEntry, using readText and skipElement to consume each child element. writeFile
 * serialises the whole list back in the same shape with the catv_* tag names. save appends and
 * update overwrites a record from a ConfigData, loadConfig builds a ConfigData from a record, and
 * getRecordState counts its non-zero ch_out slots. Settings are held as decimal strings, and edits
 * reach the disk only when writeFile runs after them.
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

public class CatvConfigStore extends RecordStore {

    /**
     * Passed as the namespace to every require, startTag, endTag and attribute call; because
     * listRecords turns namespace processing off, null matches the plain tag names.
     */
    private static final String noNamespace = null;

    /**
     * One of a record's 32 filter slots, holding the ch_in and ch_out attribute values of a filter
     * element; both start as "0".
     */
    public class FilterSlot {
        String inChannel  = String.valueOf(0);
        String outChannel = String.valueOf(0);
    }

    /**
     * A record as read from or written to one Avantx element. Its fields start at defaults, so a
     * child missing from the file keeps the default value; for example dcValue stays "170", the
     * decimal form of 0xAA.
     */
    public class CatvEntry extends ConfigEntry {
        String dcValue = String.valueOf(0xAA);
        /**
         * Indexed by the filter id attribute. writeFile emits ids 0 to 31 in order, and parseEntry
         * ignores ids outside that range.
         */
        FilterSlot[] filters = new FilterSlot[32];
        String fmOn;
        String outLevel;
        String outEq;
        String attenuation;
        String equalization;
        String channelType;

        /**
         * Fills every slot so filters[i] is never null. It sets outLevel to "115" (0x73) and
         * attenuation to "31" (0x1F); the other settings start at "0".
         */
        public CatvEntry() {
            for (byte i = 0; i < 32; i++) {
                filters[i] = new FilterSlot();
            }
            this.fmOn        = String.valueOf(0);
            this.outLevel    = String.valueOf(0x73);
            this.outEq       = String.valueOf(0);
            this.attenuation = String.valueOf(0x1F);
            this.equalization = String.valueOf(0);
            this.channelType  = String.valueOf(0);
        }
    }

    /**
     * The list starts empty; listRecords or save must run before any position-based call can find
     * a record.
     */
    public CatvConfigStore() {
        this.records = new ArrayList<>();
    }

    /**
     * Expects the parser on an Avantx START_TAG and returns with it on the matching END_TAG, so
     * listRecords can keep calling next(). Header attributes are matched case-insensitively and in
     * any order; other attributes are ignored. Any exception, such as a non-numeric filter id or a
     * malformed child, discards the whole record and yields null.
     */
    private CatvEntry parseEntry(XmlPullParser parser) {
        // Depth of the Avantx start tag; its END_TAG has the same depth, which is what the
        // recovery loop in the catch block looks for.
        int startDepth = parser.getDepth();
        try {
            CatvEntry entry = new CatvEntry();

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

            // Stops at the first END_TAG at this level, the Avantx close, because every branch
            // consumes its child through that child's own END_TAG. Whitespace text from indented
            // output is passed over.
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
                            // A non-numeric id throws NumberFormatException, which drops the whole
                            // record through the catch block.
                            slotId = Integer.parseInt(parser.getAttributeValue(i));
                        }
                        if (parser.getAttributeName(i).equalsIgnoreCase("ch_in")) {
                            chIn = parser.getAttributeValue(i);
                        }
                        if (parser.getAttributeName(i).equalsIgnoreCase("ch_out")) {
                            chOut = parser.getAttributeValue(i);
                        }
                    }
                    // An id outside 0 to 31, or no id at all, leaves every slot unchanged. For
                    // example, id="32" is ignored, although its ch_in and ch_out are still read. A
                    // filter with an id but no ch_in sets that slot's inChannel to "0".
                    if (slotId >= 0 && slotId < 32) {
                        entry.filters[slotId].inChannel  = chIn;
                        entry.filters[slotId].outChannel = chOut;
                    }
                    // Consumes the filter body, either the single space writeFile writes or
                    // nothing, so the loop resumes after the filter.
                    readText(parser, tagName);
                } else if (tagName.equalsIgnoreCase("fm_on")) {
                    entry.fmOn = readText(parser, tagName);
                } else if (tagName.equalsIgnoreCase("out_level")) {
                    entry.outLevel = readText(parser, tagName);
                } else if (tagName.equalsIgnoreCase("out_eq")) {
                    entry.outEq = readText(parser, tagName);
                } else if (tagName.equalsIgnoreCase("sat_at")) {
                    // The satellite tag names are also accepted and fill the same three fields as
                    // catv_at, catv_eq and ch_type. When both forms appear, whichever comes later
                    // in the element wins.
                    entry.attenuation = readText(parser, tagName);
                } else if (tagName.equalsIgnoreCase("sat_eq")) {
                    entry.equalization = readText(parser, tagName);
                } else if (tagName.equalsIgnoreCase("sat_lnb")) {
                    entry.channelType = readText(parser, tagName);
                } else if (tagName.equalsIgnoreCase("catv_at")) {
                    entry.attenuation = readText(parser, tagName);
                } else if (tagName.equalsIgnoreCase("catv_eq")) {
                    entry.equalization = readText(parser, tagName);
                } else if (tagName.equalsIgnoreCase("ch_type")) {
                    entry.channelType = readText(parser, tagName);
                } else {
                    // Consumes any other element together with its descendants, so the loop stays
                    // at the Avantx level.
                    skipElement(parser);
                }
            }
            return entry;
        }
        catch (Exception exception)
        {
            // Advances to the Avantx END_TAG, or to the end of the document, so listRecords
            // resumes at the next sibling. A second failure here is swallowed, and the parser
            // stays where it stopped.
            try {
                while (parser.getEventType() != XmlPullParser.END_DOCUMENT
                        && !(parser.getEventType() == XmlPullParser.END_TAG
                        && parser.getDepth() == startDepth)) {
                    parser.next();
                }
            } catch (Exception ignored) {
            }
            return null;
        }
    }

    /**
     * Precondition: the parser is on the START_TAG named tagName. Returns the element's text and
     * leaves the parser on its END_TAG. An empty element such as <dc/> goes straight to END_TAG
     * and yields "". A child element after the text, or a mismatched end tag, throws.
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
     * Counts nesting from the current START_TAG and stops on its matching END_TAG. For
     * <x><y/></x>, depth goes 1, 2, 1, 0. Throws IllegalStateException if called off a start tag.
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
        // Appends a new record built from cfg; the file changes only when writeFile runs. All 32
        // slots are copied, so cfg.slots must hold at least 32 elements, or the exception reaches
        // the caller.
        CatvEntry entry = new CatvEntry();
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
        entry.channelType  = String.valueOf(cfg.variant);
        records.add(entry);
    }

    @Override
    public void update(int position, String fileName, String ref, String zone, String date,
                       String description, com.elralor.asuite.avantx.ConfigData cfg) {
        // Overwrites the record at position in place, using the same field mapping as save. An
        // out-of-range position throws IndexOutOfBoundsException to the caller.
        CatvEntry entry = (CatvEntry) records.get(position);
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
        entry.channelType  = String.valueOf(cfg.variant);
    }

    @Override
    public int getRecordState(int position) {
        // Counts slots whose ch_out value is non-zero; for example "0", "5" and "-3" give 2.
        // Byte.valueOf accepts only -128 to 127, so a value such as "200", a bad position or any
        // other exception makes the whole result 0.
        try {
            CatvEntry entry = (CatvEntry) records.get(position);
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
        // Parses each string with Integer.valueOf and narrows it to a byte, so "200" becomes -56
        // and "-56" stays -56. Only the first ProductCatalog.getKeyLength(type) slots are copied;
        // a count above 32 throws inside the loop. Any parse, index or cast failure returns null
        // rather than a partly filled config.
        try {
            com.elralor.asuite.avantx.ConfigData cfg = new com.elralor.asuite.avantx.ConfigData(type);
            CatvEntry entry = (CatvEntry) records.get(position);
            cfg.header = (byte) Integer.valueOf(entry.dcValue).intValue();
            for (byte i = 0; i < ProductCatalog.getKeyLength(type); i++) {
                cfg.slots[i].code = (byte) Integer.valueOf(entry.filters[i].inChannel).intValue();
                cfg.slots[i].arg = (byte) Integer.valueOf(entry.filters[i].outChannel).intValue();
            }
            cfg.flag    = (byte) Integer.valueOf(entry.fmOn).intValue();
            cfg.version = (byte) Integer.valueOf(entry.outLevel).intValue();
            cfg.offset  = (byte) Integer.valueOf(entry.outEq).intValue();
            // The last three fields are copied only when this predicate holds; otherwise they keep
            // whatever the ConfigData constructor gave them.
            if (ProductCatalog.isAmericasEdition(type)) {
                cfg.limit     = (byte) Integer.valueOf(entry.attenuation).intValue();
                cfg.step      = (byte) Integer.valueOf(entry.equalization).intValue();
                cfg.variant   = (byte) Integer.valueOf(entry.channelType).intValue();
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
            // Cleared before the file is opened, so a missing file leaves an empty list.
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
            // The finally block closes the stream again on every path; closing an already closed
            // FileInputStream has no effect.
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
            // Indentation adds whitespace text between elements, which the parse loops skip
            // because they act only on START_TAG events.
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);

            serializer.startTag(noNamespace, "Configurations");

            for (Iterator it = records.iterator(); it.hasNext(); ) {
                CatvEntry entry = (CatvEntry) it.next();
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
                    // A single space is written as the filter's content; on reading, readText
                    // returns it and parseEntry discards it.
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

                serializer.startTag(noNamespace, "catv_at");
                serializer.text(entry.attenuation);
                serializer.endTag(noNamespace, "catv_at");

                serializer.startTag(noNamespace, "catv_eq");
                serializer.text(entry.equalization);
                serializer.endTag(noNamespace, "catv_eq");

                serializer.startTag(noNamespace, "ch_type");
                serializer.text(entry.channelType);
                serializer.endTag(noNamespace, "ch_type");

                serializer.endTag(noNamespace, "Avantx");
            }

            serializer.endTag(noNamespace, "Configurations");
            serializer.endDocument();
            serializer.flush();
            // Opening the stream truncates the file, so it is opened only once the XML is built.
            fileStream = new FileOutputStream(filePath);
            // getBytes() uses the platform default charset, which on Android is UTF-8, matching
            // the encoding declared in startDocument.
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
