/*
 * Keeps an in-memory list of presets for one device and moves it to and from an XML file with a
 * Configurations root holding one Avant element per preset. listFiles clears the list and refills
 * it by parsing the file. store and storeWithIndex turn a DeviceConfig into an entry through
 * copyFields, load turns an entry back into a DeviceConfig, and writeFile writes the whole list
 * out. Entry fields are held as strings, so text read from a file is kept unchecked until load
 * parses it; a bad number there makes load return null rather than failing the file read.
 */
package com.elralor.asuite.avant12;

import android.app.Activity;
import android.util.Xml;

import com.elralor.asuite.R;

import app.dialog.AdjustUtils;
import widget.ConfigEntry;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Objects;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Presets live in the inherited items list as AvantConfig objects; the casts in storeWithIndex,
 * sizeOf, load and writeFile rely on nothing else being added to it.
 */
public class AvantConfigList extends AbstractConfigStore {
    /**
     * A null namespace makes parser.require match a tag in any namespace and makes the serializer
     * write tags without a prefix, matching the parser setup in listFiles, which turns namespace
     * processing off.
     */
    private static final String namespace = null;

    /**
     * items is created here, so listFiles, store and writeFile can be called right after
     * construction; the device value only goes to the superclass.
     */
    public AvantConfigList(int device) {
        super(device);

        this.items = new ArrayList<ConfigEntry>();
    }

    /*
     * <?xml version="1.0" encoding="UTF-8" standalone="yes" ?>
     * <Configurations>
     * 	<Avant version="1" description="ioy">
     *      <dc dc0="0" dc1="0" dc2="0" dc3="0"></dc>
     *      <filter id="0" ch_in="34" ch_out="43" bw="0" input="0"></filter>
     *      <filter id="1" ch_in="34" ch_out="0" bw="0" input="0"></filter>
     *      <fm_config>0</fm_config>
     *      <sat_config>1</sat_config>
     *      <sat_at>31</sat_at>
     *      <sat_eq>0</sat_eq>
     *      <out_level>118</out_level>
     *      <out_eq>0</out_eq>
     *   </Avant>
     *   <Avant version="1" description="ioy">
     *       <dc dc0="1" dc1="0" dc2="0" dc3="0"></dc>
     *       <filter id="1" ch_in="34" ch_out="0" bw="0" input="0"></filter>
     *       <filter id="2" ch_in="22" ch_out="0" bw="0" input="0"></filter>
     *       <fm_config>2</fm_config>
     *       <sat_config>1</sat_config>
     *       <sat_at>31</sat_at>
     *       <sat_eq>2</sat_eq>
     *       <out_level>118</out_level>
     *       <out_eq>0</out_eq>
     *       <sat_dcss num_ub="0">
     *      		<ub id="0" enable="true" freq_in="974" pol_band="160" sat="1" protocol="1"/>
     *      		<ub id="1" enable="true" freq_in="1026" pol_band="160" sat="1" protocol="1"/>
     *      		<ub id="2" enable="true" freq_in="1078" pol_band="160" sat="1" protocol="1"/>
     *      		<ub id="3" enable="true" freq_in="1130" pol_band="160" sat="1" protocol="1"/>
     *  	</sat_dcss>
     *  </Avant>
     * </Configurations>
     */

    public class AvantConfig extends ConfigEntry {
        /**
         * Four input values, one for each of dc.inputModes[0..3], read from the dc0..dc3
         * attributes of the dc element.
         */
        String[] dcValues;
        FilterConfig[] filters;
        String fmConfig;
        String satConfig;
        String satAt;
        String satEq;
        String outLevel;
        String outEq;
        String chType;
        UbConfig[] ubs;
        String numUb;
        String satDcssType;
        String loFreq;
        String satMode;

        public AvantConfig() {
            super();

            // These defaults remain for any element or attribute the file leaves out; for example,
            // a preset with no out_level element keeps "118", and a preset with no dc element
            // loads every input mode as 2.
            dcValues = new String[4];
            dcValues[0] = String.valueOf(2);
            dcValues[1] = String.valueOf(2);
            dcValues[2] = String.valueOf(2);
            dcValues[3] = String.valueOf(2);

            // Slots are indexed by the filter id attribute, so only ids 0 to 31 can be stored;
            // writeFile always emits all 32, even for slots the file never filled.
            filters = new FilterConfig[32];
            for (byte i = 0; i < 32; i++) {
                filters[i] = new FilterConfig();
            }

            fmConfig = String.valueOf(0);

            satConfig = String.valueOf(0);
            satAt = String.valueOf(31);
            satEq = String.valueOf(0);

            outLevel = String.valueOf(118);
            outEq = String.valueOf(0);

            chType = String.valueOf(0);

            ubs = new UbConfig[32];
            for (byte i = 0; i < 32; i++) {
                ubs[i] = new UbConfig();
            }
            // The default is "32" rather than "0"; a file whose sat_dcss has no num_ub attribute
            // loads a table limit of 32.
            numUb = String.valueOf(32);
            satDcssType = String.valueOf(0);
            loFreq = String.valueOf(0);
            satMode = String.valueOf(0);
        }
    }

    /**
     * One channel of the device config; copyFields and load map chIn, chOut, input, bw and
     * filterType to lnbType, position, polarity, band and toneMode.
     */
    public class FilterConfig {
        String chIn;
        String chOut;
        String input;
        String bw;
        String filterType;

        public FilterConfig() {
            chIn = String.valueOf(0);
            chOut = String.valueOf(0);
            input = String.valueOf(0);
            bw = String.valueOf(0);

            // filterType is never written by writeFile, and parseConfig resets it to "3", so a
            // preset read back from a file always loads toneMode 3 whatever value copyFields
            // stored.
            filterType = String.valueOf(3);
        }
    }

    /**
     * One row of the satellite table, mapped by copyFields and load to the table entry fields
     * active, frequency, polarity, satellite and band.
     */
    public class UbConfig {
        String enable;
        String freqIn;
        String polBand;
        String sat;
        String protocol;

        public UbConfig() {
            // enable holds "true" or "false" text; load reads it with Boolean.parseBoolean, so any
            // other text, such as the "0" that parseConfig gives a ub with no enable attribute,
            // loads as false.
            enable = String.valueOf(false);
            freqIn = String.valueOf(0);
            polBand = String.valueOf(0);
            sat = String.valueOf(0);
            protocol = String.valueOf(0);
        }
    }

    /**
     * Must be called with the parser on an Avant start tag; it returns with the parser on the end
     * tag that stopped the child loop, and returns null if the tag is wrong or anything throws,
     * such as a non-numeric filter or ub id.
     */
    private AvantConfig parseConfig(XmlPullParser parser) {
        try {
            AvantConfig cfg = new AvantConfig();
            // Attribute names are compared ignoring case, and unknown attributes are ignored; one
            // that appears twice keeps the last value.
            if ((!parser.getName().equalsIgnoreCase("Avant")) || (parser.getEventType() != XmlPullParser.START_TAG)) {
                return null;
            }

            int attributeCount = parser.getAttributeCount();
            for (int i = 0; i < attributeCount; i++) {
                String attributeName = parser.getAttributeName(i);
                String attributeValue = parser.getAttributeValue(i);
                if (attributeName.equalsIgnoreCase("version")) {
                    cfg.version = attributeValue;
                } else if (attributeName.equalsIgnoreCase("name")) {
                    cfg.name = attributeValue;
                } else if (attributeName.equalsIgnoreCase("ref")) {
                    cfg.ref = attributeValue;
                } else if (attributeName.equalsIgnoreCase("zone")) {
                    cfg.zone = attributeValue;
                } else if (attributeName.equalsIgnoreCase("date")) {
                    cfg.date = attributeValue;
                } else if (attributeName.equalsIgnoreCase("description")) {
                    cfg.description = attributeValue;
                }
            }

            // sat_dcss is not skipped, so its end tag ends this loop
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if (name.equalsIgnoreCase("dc")) {
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            if (parser.getAttributeName(i).equalsIgnoreCase("dc0")) {
                                cfg.dcValues[0] = parser.getAttributeValue(i);
                            }
                            if (parser.getAttributeName(i).equalsIgnoreCase("dc1")) {
                                cfg.dcValues[1] = parser.getAttributeValue(i);
                            }
                            if (parser.getAttributeName(i).equalsIgnoreCase("dc2")) {
                                cfg.dcValues[2] = parser.getAttributeValue(i);
                            }
                            if (parser.getAttributeName(i).equalsIgnoreCase("dc3")) {
                                cfg.dcValues[3] = parser.getAttributeValue(i);
                            }
                        }
                        // readText is used only to move the parser to the dc end tag; any text
                        // inside dc is dropped, and a child element inside dc throws, discarding
                        // the whole preset.
                        readText(parser, name);
                    } else if (name.equalsIgnoreCase("filter")) {
                        // Attributes missing from a filter element get "0" here, not the
                        // FilterConfig default, and a filter with no id keeps -1 and is dropped by
                        // the range check below.
                        int filterId = -1;
                        String chIn = String.valueOf(0);
                        String chOut = String.valueOf(0);
                        String input = String.valueOf(0);
                        String bw = String.valueOf(0);

                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            if (parser.getAttributeName(i).equalsIgnoreCase("id")) {
                                filterId = Integer.parseInt(parser.getAttributeValue(i));
                            }
                            if (parser.getAttributeName(i).equalsIgnoreCase("ch_in")) {
                                chIn = parser.getAttributeValue(i);
                            }
                            if (parser.getAttributeName(i).equalsIgnoreCase("ch_out")) {
                                chOut = parser.getAttributeValue(i);
                            }
                            if (parser.getAttributeName(i).equalsIgnoreCase("input")) {
                                input = parser.getAttributeValue(i);
                            }
                            if (parser.getAttributeName(i).equalsIgnoreCase("bw")) {
                                bw = parser.getAttributeValue(i);
                            }
                        }

                        // Ids outside 0..31 are read but not stored; a repeated id overwrites the
                        // earlier element's values.
                        if ((filterId >= 0) && (filterId < 32)) {
                            cfg.filters[filterId].chIn = chIn;
                            cfg.filters[filterId].chOut = chOut;
                            cfg.filters[filterId].input = input;
                            cfg.filters[filterId].bw = bw;
                            cfg.filters[filterId].filterType = String.valueOf(3);
                        }

                        // Moves the parser to this filter's end tag, so the child loop's next()
                        // reads the following sibling.
                        skipElement(parser);
                    } else if (name.equalsIgnoreCase("fm_config")) {
                        cfg.fmConfig = readText(parser, name);
                    } else if (name.equalsIgnoreCase("sat_config")) {
                        cfg.satConfig = readText(parser, name);
                    } else if (name.equalsIgnoreCase("sat_at")) {
                        cfg.satAt = readText(parser, name);
                    } else if (name.equalsIgnoreCase("sat_eq")) {
                        cfg.satEq = readText(parser, name);
                    } else if (name.equalsIgnoreCase("out_level")) {
                        cfg.outLevel = readText(parser, name);
                    } else if (name.equalsIgnoreCase("out_eq")) {
                        cfg.outEq = readText(parser, name);
                    } else if (name.equalsIgnoreCase("ch_type")) {
                        cfg.chType = readText(parser, name);
                    } else if (name.equalsIgnoreCase("sat_dcss")) {
                        // The parser stays on the sat_dcss start tag, so its ub children come
                        // through this same loop as ordinary children; writeFile puts sat_dcss
                        // last in each Avant so no later child is left unread, and the Avant end
                        // tag that follows is ignored by the loop in listFiles.
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            if (parser.getAttributeName(i).equalsIgnoreCase("type")) {
                                cfg.satDcssType = parser.getAttributeValue(i);
                            }
                            if (parser.getAttributeName(i).equalsIgnoreCase("mode")) {
                                cfg.satMode = parser.getAttributeValue(i);
                            }
                            if (parser.getAttributeName(i).equalsIgnoreCase("num_ub")) {
                                cfg.numUb = parser.getAttributeValue(i);
                            }
                            if (parser.getAttributeName(i).equalsIgnoreCase("lo_freq")) {
                                cfg.loFreq = parser.getAttributeValue(i);
                            }
                        }
                    } else if (name.equalsIgnoreCase("ub")) {
                        int ubId = -1;
                        // This default is "0", not the "false" of UbConfig; both load as false.
                        String enable = String.valueOf(0);
                        String freqIn = String.valueOf(0);
                        String polBand = String.valueOf(0);
                        String sat = String.valueOf(0);
                        String protocol = String.valueOf(0);

                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            if (parser.getAttributeName(i).equalsIgnoreCase("id")) {
                                ubId = Integer.parseInt(parser.getAttributeValue(i));
                            }
                            if (parser.getAttributeName(i).equalsIgnoreCase("enable")) {
                                enable = parser.getAttributeValue(i);
                            }
                            if (parser.getAttributeName(i).equalsIgnoreCase("freq_in")) {
                                freqIn = parser.getAttributeValue(i);
                            }
                            if (parser.getAttributeName(i).equalsIgnoreCase("pol_band")) {
                                polBand = parser.getAttributeValue(i);
                            }
                            if (parser.getAttributeName(i).equalsIgnoreCase("sat")) {
                                sat = parser.getAttributeValue(i);
                            }
                            if (parser.getAttributeName(i).equalsIgnoreCase("protocol")) {
                                protocol = parser.getAttributeValue(i);
                            }
                        }

                        if ((ubId >= 0) && (ubId < 32)) {
                            cfg.ubs[ubId].enable = enable;
                            cfg.ubs[ubId].freqIn = freqIn;
                            cfg.ubs[ubId].polBand = polBand;
                            cfg.ubs[ubId].sat = sat;
                            cfg.ubs[ubId].protocol = protocol;
                        }

                        skipElement(parser);
                    } else {
                        // Unknown children, including any nested content, are skipped whole, so
                        // new element names in a file do not break older readers.
                        skipElement(parser);
                    }
                }
            }

            return cfg;
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Expects the parser on the start tag named name and leaves it on the matching end tag; an
     * empty element returns "", which load later fails to parse as a number.
     */
    private String readText(XmlPullParser parser, String name) throws IOException, XmlPullParserException {
        String result = "";

        parser.require(XmlPullParser.START_TAG, namespace, name);
        // Only one text event is read; if the text is followed by a child element instead of the
        // end tag, the require below throws.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, namespace, name);

        return result;
    }

    /**
     * Leaves the parser on the end tag that matches the current start tag by counting depth; for
     * example, <a><b/></a> goes 1, 2, 1, 0 and stops on </a>.
     */
    private void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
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
     * Appends a new entry; satellite fields that copyFields does not copy keep the AvantConfig
     * defaults.
     */
    @Override
    public void store(String name, String ref, String zone, String date, String description, DeviceConfig dc) {
        AvantConfig newConfig = new AvantConfig();

        copyFields(newConfig, name, ref, zone, date, description, dc);

        items.add(newConfig);
    }

    /**
     * Overwrites the entry at index in place, so satellite fields that copyFields skips keep that
     * entry's earlier values; an index outside the list throws IndexOutOfBoundsException.
     */
    @Override
    public void storeWithIndex(int index, String name, String ref, String zone, String date, String description, DeviceConfig dc) {
        copyFields((AvantConfig) items.get(index), name, ref, zone, date, description, dc);
    }

    /**
     * Counts filter slots whose chOut is not zero; for example, chOut values "43" and "0" with the
     * rest "0" give 1. Any failure, such as a bad index or a chOut outside the byte range like
     * "200", makes the whole result 0.
     */
    @Override
    public int sizeOf(int index) {
        try {
            int size = 0;
            AvantConfig cfg = (AvantConfig) items.get(index);

            for (int i = 0; i < 32; i++) {
                if (Byte.valueOf(cfg.filters[i].chOut).byteValue() != 0) {
                    size++;
                }
            }

            return size;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Builds a DeviceConfig from the entry at index, or returns null if the index is bad or any
     * stored text fails to parse.
     */
    @Override
    public DeviceConfig load(int index) {
        try {
            DeviceConfig dc = new DeviceConfig(type);
            AvantConfig cfg = (AvantConfig) items.get(index);

            // The (byte) casts keep only the low eight bits, so text such as "200" loads as -56
            // instead of failing.
            dc.inputModes[0] = (byte) Integer.parseInt(cfg.dcValues[0]);
            dc.inputModes[1] = (byte) Integer.parseInt(cfg.dcValues[1]);
            dc.inputModes[2] = (byte) Integer.parseInt(cfg.dcValues[2]);
            dc.inputModes[3] = (byte) Integer.parseInt(cfg.dcValues[3]);

            for (byte i = 0; i < 32; i++) {
                dc.channels[i].lnbType = (byte) Integer.parseInt(cfg.filters[i].chIn);
                dc.channels[i].position = (byte) Integer.valueOf(cfg.filters[i].chOut).intValue();
                dc.channels[i].polarity = (byte) Integer.valueOf(cfg.filters[i].input).intValue();
                dc.channels[i].band = (byte) Integer.valueOf(cfg.filters[i].bw).intValue();
                dc.channels[i].toneMode = (byte) Integer.valueOf(cfg.filters[i].filterType).intValue();
            }

            dc.enabled = (byte) Integer.valueOf(cfg.fmConfig).intValue();

            dc.limit = (byte) Integer.valueOf(cfg.outLevel).intValue();
            dc.minSlot = (byte) Integer.valueOf(cfg.outEq).intValue();
            dc.reserved = (byte) Integer.valueOf(cfg.chType).intValue();

            // On device types without satellite support, slot, maxIndex, offset and the table keep
            // whatever DeviceConfig sets for that type.
            if (AdjustUtils.supportsSatellite(type)) {
                dc.slot = (byte) Integer.valueOf(cfg.satConfig).intValue();
                dc.maxIndex = (byte) Integer.valueOf(cfg.satAt).intValue();
                dc.offset = (byte) Integer.valueOf(cfg.satEq).intValue();

                // The ub table is read only in mode 5, matching the condition under which writeFile()
                // writes sat_dcss. Any parse failure here turns the whole load into null.
                if (dc.slot == 5) {
                    dc.table.ctrlA = Integer.parseInt(cfg.satDcssType);

                    dc.table.limit = Integer.parseInt(cfg.numUb);
                    dc.table.ctrlB = Integer.parseInt(cfg.satMode);
                    dc.table.ctrlC = Integer.parseInt(cfg.loFreq);

                    for (byte i = 0; i < 32; i++) {
                        // All 32 rows are loaded, whatever numUb says; rows the file did not
                        // contain come from the UbConfig defaults.
                        dc.table.entries[i].active = Boolean.parseBoolean(cfg.ubs[i].enable);
                        dc.table.entries[i].frequency = Integer.parseInt(cfg.ubs[i].freqIn);
                        dc.table.entries[i].polarity = Integer.parseInt(cfg.ubs[i].polBand);
                        dc.table.entries[i].satellite = Integer.parseInt(cfg.ubs[i].sat);
                        dc.table.entries[i].band = Integer.parseInt(cfg.ubs[i].protocol);
                    }
                }
            }

            // sortGroups runs only after every field is filled, so it sees the complete loaded
            // configuration.
            dc.sortGroups();

            return dc;
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Replaces the list with the presets read from fileName and returns the same list object. On
     * an I/O or XML error, the presets parsed before the error stay in the list, and an unreadable
     * file gives an empty list.
     */
    @Override
    public ArrayList listFiles(Activity context, String fileName) {
        InputStream in = null;
        try {
            items.clear();

            in = new FileInputStream(fileName);
            XmlPullParser parser = Xml.newPullParser();

            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser take it from the XML declaration.
            parser.setInput(in, null);
            parser.nextTag();
            // A root element with another name throws here, and the catch below returns the list
            // still empty.
            parser.require(XmlPullParser.START_TAG, null, "Configurations");

            // Text and end tags between presets are passed over; only start tags at this level are
            // examined.
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String name = parser.getName();
                if (name.equalsIgnoreCase("Avant")) {
                    ConfigEntry entry = parseConfig(parser);
                    if (entry != null) {
                        // A preset whose name matches the default preset name from the app
                        // resources, ignoring case, is left out of the list.
                        if (!entry.name.equalsIgnoreCase(context.getResources().getString(R.string.config_default_name))) {
                            items.add(entry);
                        }
                    }
                } else {
                    // Any other element is skipped with its whole subtree, so an Avant nested
                    // inside it is not read.
                    skipElement(parser);
                }
            }

            in.close();
            return items;
        } catch (IOException | XmlPullParserException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return items;
    }

    /**
     * Writes every entry in the list, replacing the file's contents; returns false on an I/O
     * error, while other exceptions reach the caller.
     */
    @Override
    public boolean writeFile(Activity context, String fileName) {
        try {
            XmlSerializer serializer = Xml.newSerializer();

            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            // The whole document is built in memory first, so the file is opened and truncated
            // only after serializing has succeeded.
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);

            // List of presets
            serializer.startTag(namespace, "Configurations");

            // Each preset:
            for (Object mi : items) {
                AvantConfig avantConfig = (AvantConfig) mi;

                serializer.startTag(namespace, "Avant");
                serializer.attribute(namespace, "version", avantConfig.version);
                serializer.attribute(namespace, "ref", avantConfig.ref);
                serializer.attribute(namespace, "zone", avantConfig.zone);
                serializer.attribute(namespace, "name", avantConfig.name);
                serializer.attribute(namespace, "date", avantConfig.date);
                serializer.attribute(namespace, "description", avantConfig.description);
                serializer.startTag(namespace, "dc");
                serializer.attribute(namespace, "dc0", avantConfig.dcValues[0]);
                serializer.attribute(namespace, "dc1", avantConfig.dcValues[1]);
                serializer.attribute(namespace, "dc2", avantConfig.dcValues[2]);
                serializer.attribute(namespace, "dc3", avantConfig.dcValues[3]);
                serializer.endTag(namespace, "dc");
                // Filter elements omit filterType and are written for all 32 slots, so reading the
                // file back rebuilds every slot.
                for (int i = 0; i < 32; i++) {
                    serializer.startTag(namespace, "filter");
                    serializer.attribute(namespace, "id", String.valueOf(i));
                    serializer.attribute(namespace, "input", avantConfig.filters[i].input);
                    serializer.attribute(namespace, "ch_in", avantConfig.filters[i].chIn);
                    serializer.attribute(namespace, "ch_out", avantConfig.filters[i].chOut);
                    serializer.attribute(namespace, "bw", avantConfig.filters[i].bw);
                    serializer.endTag(namespace, "filter");
                }
                // parseConfig accepts these children in any order; only sat_dcss has to stay last.
                serializer.startTag(namespace, "fm_config");
                serializer.text(avantConfig.fmConfig);
                serializer.endTag(namespace, "fm_config");
                serializer.startTag(namespace, "out_level");
                serializer.text(avantConfig.outLevel);
                serializer.endTag(namespace, "out_level");
                serializer.startTag(namespace, "out_eq");
                serializer.text(avantConfig.outEq);
                serializer.endTag(namespace, "out_eq");
                serializer.startTag(namespace, "ch_type");
                serializer.text(avantConfig.chType);
                serializer.endTag(namespace, "ch_type");

                serializer.startTag(namespace, "sat_config");
                serializer.text(avantConfig.satConfig);
                serializer.endTag(namespace, "sat_config");
                serializer.startTag(namespace, "sat_at");
                serializer.text(avantConfig.satAt);
                serializer.endTag(namespace, "sat_at");
                serializer.startTag(namespace, "sat_eq");
                serializer.text(avantConfig.satEq);
                serializer.endTag(namespace, "sat_eq");

                // This is an exact text comparison; entries filled by copyFields always hold the
                // canonical "5" that String.valueOf gives for a byte of 5, and load reads the
                // table under the same condition.
                if (Objects.equals(avantConfig.satConfig, String.valueOf(5))) {
                    serializer.startTag(namespace, "sat_dcss");
                    serializer.attribute(namespace, "type", avantConfig.satDcssType);
                    serializer.attribute(namespace, "mode", avantConfig.satMode);
                    serializer.attribute(namespace, "num_ub", avantConfig.numUb);
                    serializer.attribute(namespace, "lo_freq", avantConfig.loFreq);

                    for (int i = 0; i < 32; i++) {
                        serializer.startTag(namespace, "ub");
                        serializer.attribute(namespace, "id", String.valueOf(i));
                        serializer.attribute(namespace, "enable", avantConfig.ubs[i].enable);
                        serializer.attribute(namespace, "freq_in", avantConfig.ubs[i].freqIn);
                        serializer.attribute(namespace, "pol_band", avantConfig.ubs[i].polBand);
                        serializer.attribute(namespace, "sat", avantConfig.ubs[i].sat);
                        serializer.attribute(namespace, "protocol", avantConfig.ubs[i].protocol);
                        serializer.endTag(namespace, "ub");
                    }
                    serializer.endTag(namespace, "sat_dcss");
                }

                serializer.endTag(namespace, "Avant");
            }

            serializer.endTag(namespace, "Configurations");
            serializer.endDocument();
            serializer.flush();

            // getBytes() uses the platform default charset, which on Android is UTF-8, matching
            // the encoding declared in the document.
            try (FileOutputStream out = new FileOutputStream(fileName)) {
                out.write(writer.toString().getBytes());
                out.flush();
                out.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Copies a DeviceConfig into an entry field by field as text, the reverse of load; version is
     * always set to "1".
     */
    public void copyFields(AvantConfig dst, String name, String ref, String zone, String date, String description, DeviceConfig dc) {
        dst.version = "1";
        dst.name = name;
        dst.ref = ref;
        dst.zone = zone;
        dst.date = date;
        dst.description = description;
        dst.dcValues[0] = String.valueOf(dc.inputModes[0]);
        dst.dcValues[1] = String.valueOf(dc.inputModes[1]);
        dst.dcValues[2] = String.valueOf(dc.inputModes[2]);
        dst.dcValues[3] = String.valueOf(dc.inputModes[3]);
        for (byte i = 0; i < 32; i++) {
            dst.filters[i].chIn = String.valueOf(dc.channels[i].lnbType);
            dst.filters[i].chOut = String.valueOf(dc.channels[i].position);
            dst.filters[i].input = String.valueOf(dc.channels[i].polarity);
            dst.filters[i].bw = String.valueOf(dc.channels[i].band);
            dst.filters[i].filterType = String.valueOf(dc.channels[i].toneMode);
        }

        dst.fmConfig = String.valueOf(dc.enabled);
        dst.satConfig = String.valueOf(dc.slot);
        dst.satAt = String.valueOf(dc.maxIndex);
        dst.satEq = String.valueOf(dc.offset);
        dst.outLevel = String.valueOf(dc.limit);
        dst.outEq = String.valueOf(dc.minSlot);
        dst.chType = String.valueOf(dc.reserved);

        // The table is copied only in mode 5 with a table present; otherwise ubs, numUb,
        // satDcssType, loFreq and satMode keep the entry's earlier values, though writeFile still
        // writes only when satConfig is "5".
        if ((dc.slot == 5) && (dc.table != null)) {
            for (byte i = 0; i < 32; i++) {
                dst.ubs[i].enable = String.valueOf(dc.table.entries[i].active);
                dst.ubs[i].freqIn = String.valueOf(dc.table.entries[i].frequency);
                dst.ubs[i].polBand = String.valueOf(dc.table.entries[i].polarity);
                dst.ubs[i].sat = String.valueOf(dc.table.entries[i].satellite);
                dst.ubs[i].protocol = String.valueOf(dc.table.entries[i].band);
            }
            dst.numUb = String.valueOf(dc.table.limit);
            dst.satDcssType = String.valueOf(dc.table.ctrlA);
            dst.loFreq = String.valueOf(dc.table.ctrlC);
            dst.satMode = String.valueOf(dc.table.ctrlB);
        }
    }
}
