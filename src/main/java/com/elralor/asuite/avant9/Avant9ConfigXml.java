/*
 * Reads and writes a list of Avant9 configuration entries as XML using the Android pull parser and
 * serializer. parseConfig places a parser on the root element, and readAvant9List walks that
 * element's children. Each Avant9 child goes to readAvant9, which fills an Avant9Settings from its
 * attributes and child elements through readTextValue, while skipElement drops any unknown element
 * with its whole subtree. writeConfig does the reverse: it serializes every entry of a raw
 * ArrayList into an indented string and then writes the bytes to the given stream. Parsing returns
 * null on I/O or XML errors, and writing returns false on any exception.
 */
package com.elralor.asuite.avant9;

import android.util.Xml;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * The class keeps no state between calls other than the constant namespace and the unused sample
 * string, so one instance can parse and write any number of times.
 */
public class Avant9ConfigXml {

    /**
     * A null namespace makes parser.require skip the namespace check and makes the serializer emit
     * plain, unprefixed names, so reading and writing match on local names only.
     */
    private static final String namespace = null;

    /**
     * Example of the layout the parser accepts. Its VHF_on has no ch0..ch7 attributes, so parsing
     * it leaves vhfCh0..vhfCh7 at "0" (no VHF channel).
     */
    private String sampleXml =
            "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
            "<ConfigureAvant9>\n" +
            "<Avant9 ref=\"532001\" zone=\"Santiago1\" name=\"aaa\" date=\"15/09/2015\" description = \"Configuración zona de Santiago 1\">\n" +
                "    <UHF_ce>0</UHF_ce>\n" +
                "    <UHF_dc>0</UHF_dc>\n" +
                "    <F0_ini>21</F0_ini><F0_fin>21</F0_fin>\n" +
                "    <F1_ini>24</F1_ini><F1_fin>26</F1_fin>\n" +
                "    <F2_ini>0</F2_ini><F2_fin>0</F2_fin>\n" +
                "    <F3_ini>0</F3_ini><F3_fin>0</F3_fin>\n" +
                "    <F4_ini>30</F4_ini><F4_fin>31</F4_fin>\n" +
                "    <F5_ini>0</F5_ini><F5_fin>0</F5_fin>\n" +
                "    <F6_ini>44</F6_ini><F6_fin>44</F6_fin>\n" +
                "    <F7_ini>0</F7_ini><F7_fin>0</F7_fin>\n" +
                "    <F8_ini>50</F8_ini><F8_fin>52</F8_fin>\n" +
                "    <F9_ini>54</F9_ini><F9_fin>55</F9_fin>\n" +
                "    <UHF_sal>115</UHF_sal>\n" +
                "    <UHF_eq>0</UHF_eq>\n" +
                "    <FI_at>1</FI_at>\n" +
                "    <FI_eq>2</FI_eq>\n" +
                "    <FI_lnb>3</FI_lnb>\n" +
                "    <VHF_on>1</VHF_on>\n" +
                "    <FM_on>1</FM_on>\n" +
            "</Avant9>\n" +
            "</ConfigureAvant9>";


    /**
     * One Avant9 entry. The attribute fields and uhfCe start as "" and the VHF channels as "0",
     * while every other field stays null unless its element or attribute appears in the input.
     */
    public static class Avant9Settings {


        /**
         * readAvant9 fills these from the Avant9 element's attributes of the same names, and
         * writeConfig writes them back in the order ref, zone, name, date, description.
         */
        String name = "";
        String ref = "";
        String zone = "";
        String date = "";
        String description = "";


        /**
         * uhfCe through fiLnb each hold the raw text of the matching child element. A present but
         * empty element sets "" through readTextValue, not null.
         */
        String uhfCe = "";
        String uhfDc;
        String f0Ini;
        String f0Fin;
        String f1Ini;
        String f1Fin;
        String f2Ini;
        String f2Fin;
        String f3Ini;
        String f3Fin;
        String f4Ini;
        String f4Fin;
        String f5Ini;
        String f5Fin;
        String f6Ini;
        String f6Fin;
        String f7Ini;
        String f7Fin;
        String f8Ini;
        String f8Fin;
        String f9Ini;
        String f9Fin;
        String uhfSal;
        String uhfEq;
        String fiAt;
        String fiEq;
        String fiLnb;
        String vhfOn;
        /**
         * vhfCh0..vhfCh7 come from the ch0..ch7 attributes of VHF_on, while vhfOn holds that
         * element's text content.
         */
        String vhfCh0 = "0";
        String vhfCh1 = "0";
        String vhfCh2 = "0";
        String vhfCh3 = "0";
        String vhfCh4 = "0";
        String vhfCh5 = "0";
        String vhfCh6 = "0";
        String vhfCh7 = "0";
        /**
         * Read from the FM_on element's text and written back as the last child of each Avant9
         * element.
         */
        String fmOn;


    }

    /**
     * Requires the parser to sit on the ConfigureAvant9 start tag, or require throws
     * XmlPullParserException. Returns a raw list of Avant9Settings in document order, which is
     * empty if the root has no Avant9 children.
     */
    private ArrayList readAvant9List(XmlPullParser parser) throws XmlPullParserException, IOException {
        ArrayList list = new ArrayList();

        parser.require(XmlPullParser.START_TAG, namespace, "ConfigureAvant9");

        // The first END_TAG seen at this level is the root's own, because readAvant9 and
        // skipElement each consume a child up to and including its end tag. Whitespace and other
        // non-start events are passed over by the check below.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;


            // Children other than Avant9 are skipped whole, so unknown or nested elements under
            // the root never end the loop early.
            String name = parser.getName();
            // Starts by looking for the entry tag
            if (name.equals("Avant9"))
                list.add(readAvant9(parser));
            else
                skipElement(parser);
        }

        return list;



    }

    /**
     * Requires the parser on an Avant9 start tag and leaves it on that element's end tag, which is
     * where readAvant9List expects it.
     */
    private Avant9Settings readAvant9(XmlPullParser parser) throws XmlPullParserException, IOException {
        Avant9Settings avant9 = new Avant9Settings();
        int i;

        parser.require(XmlPullParser.START_TAG, namespace, "Avant9");


        // Attributes can only be read while the parser is on the start tag, so they are taken
        // before the loop advances. Names other than the five below are ignored.
        int count = parser.getAttributeCount();
        String key;
        String value;
        for (i = 0; i < count; i++) {
            key = parser.getAttributeName(i);
            value = parser.getAttributeValue(i);
            if (key.equals("name")) {
                avant9.name = value;
            } else if (key.equals("ref")) {
                avant9.ref = value;
            } else if (key.equals("zone")) {
                avant9.zone = value;
            } else if (key.equals("date")) {
                avant9.date = value;
            } else if (key.equals("description")) {
                avant9.description = value;
            }

        }

        // Reads child elements until the Avant9 end tag. If a known element appears twice, the
        // later value overwrites the earlier one.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG)
                continue;
            String name = parser.getName();



            // Each known element is read by readTextValue, which checks that the tag name matches
            // and consumes through its end tag.
            if (name.equals("UHF_ce"))
                avant9.uhfCe = readTextValue(parser, "UHF_ce");
            else if (name.equals("UHF_dc"))
                avant9.uhfDc = readTextValue(parser, "UHF_dc");
            else if (name.equals("F0_ini"))
                avant9.f0Ini = readTextValue(parser, "F0_ini");
            else if (name.equals("F0_fin"))
                avant9.f0Fin = readTextValue(parser, "F0_fin");
            else if (name.equals("F1_ini"))
                avant9.f1Ini = readTextValue(parser, "F1_ini");
            else if (name.equals("F1_fin"))
                avant9.f1Fin = readTextValue(parser, "F1_fin");
            else if (name.equals("F2_ini"))
                avant9.f2Ini = readTextValue(parser, "F2_ini");
            else if (name.equals("F2_fin"))
                avant9.f2Fin = readTextValue(parser, "F2_fin");
            else if (name.equals("F3_ini"))
                avant9.f3Ini = readTextValue(parser, "F3_ini");
            else if (name.equals("F3_fin"))
                avant9.f3Fin = readTextValue(parser, "F3_fin");
            else if (name.equals("F4_ini"))
                avant9.f4Ini = readTextValue(parser, "F4_ini");
            else if (name.equals("F4_fin"))
                avant9.f4Fin = readTextValue(parser, "F4_fin");
            else if (name.equals("F5_ini"))
                avant9.f5Ini = readTextValue(parser, "F5_ini");
            else if (name.equals("F5_fin"))
                avant9.f5Fin = readTextValue(parser, "F5_fin");
            else if (name.equals("F6_ini"))
                avant9.f6Ini = readTextValue(parser, "F6_ini");
            else if (name.equals("F6_fin"))
                avant9.f6Fin = readTextValue(parser, "F6_fin");
            else if (name.equals("F7_ini"))
                avant9.f7Ini = readTextValue(parser, "F7_ini");
            else if (name.equals("F7_fin"))
                avant9.f7Fin = readTextValue(parser, "F7_fin");
            else if (name.equals("F8_ini"))
                avant9.f8Ini = readTextValue(parser, "F8_ini");
            else if (name.equals("F8_fin"))
                avant9.f8Fin = readTextValue(parser, "F8_fin");
            else if (name.equals("F9_ini"))
                avant9.f9Ini = readTextValue(parser, "F9_ini");
            else if (name.equals("F9_fin"))
                avant9.f9Fin = readTextValue(parser, "F9_fin");
            else if (name.equals("UHF_sal"))
                avant9.uhfSal = readTextValue(parser, "UHF_sal");
            else if (name.equals("UHF_eq"))
                avant9.uhfEq = readTextValue(parser, "UHF_eq");
            else if (name.equals("FI_at"))
                avant9.fiAt = readTextValue(parser, "FI_at");
            else if (name.equals("FI_eq"))
                avant9.fiEq = readTextValue(parser, "FI_eq");
            else if (name.equals("FI_lnb"))
                avant9.fiLnb = readTextValue(parser, "FI_lnb");


            else if (name.equals("VHF_on")) {
                // The ch0..ch7 attributes must be read here, before readTextValue advances past
                // the VHF_on start tag. count and i are reused because the outer attribute loop
                // has already finished. A missing chN keeps the default "0".
                count = parser.getAttributeCount();
                String key2;
                String value2;
                for (i = 0; i < count; i++) {
                    key2 = parser.getAttributeName(i);
                    value2 = parser.getAttributeValue(i);
                    if (key2.equals("ch0")) {
                        avant9.vhfCh0 = value2;
                    } else if (key2.equals("ch1")) {
                        avant9.vhfCh1 = value2;
                    } else if (key2.equals("ch2")) {
                        avant9.vhfCh2 = value2;
                    } else if (key2.equals("ch3")) {
                        avant9.vhfCh3 = value2;
                    } else if (key2.equals("ch4")) {
                        avant9.vhfCh4 = value2;
                    } else if (key2.equals("ch5")) {
                        avant9.vhfCh5 = value2;
                    } else if (key2.equals("ch6")) {
                        avant9.vhfCh6 = value2;
                    } else if (key2.equals("ch7")) {
                        avant9.vhfCh7 = value2;
                    }
                }
                // Called after the attribute loop, while the parser is still on the VHF_on start
                // tag that readTextValue requires.
                avant9.vhfOn = readTextValue(parser, "VHF_on");
            }

            else if (name.equals("FM_on"))
                avant9.fmOn = readTextValue(parser, "FM_on");


            else
                skipElement(parser);
        }

        // Any element that did not appear in the input leaves its field at the default from
        // Avant9Settings.
        return avant9;
    }


    // Reads the text content of a simple element; empty if it has none
    private String readTextValue(XmlPullParser parser, String tag_name) throws IOException, XmlPullParserException {
        // Stays "" when the element has no text, as with <UHF_ce/> or <UHF_ce></UHF_ce>, where the
        // next event is already END_TAG.
        String result = "";

        parser.require(XmlPullParser.START_TAG, namespace, tag_name);
        // For <UHF_sal>115</UHF_sal> the next event is TEXT "115", taken as is with no trimming.
        // nextTag then moves to the end tag, and it throws if it meets non-whitespace text or any
        // event other than a tag.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        // Confirms the parser ends on this element's end tag, so a nested child such as
        // <F0_ini><x/></F0_ini> raises XmlPullParserException instead of being silently read.
        parser.require(XmlPullParser.END_TAG, namespace, tag_name);

        return result;
    }


    /**
     * Consumes the current element and all of its descendants, leaving the parser on that
     * element's end tag. The callers here only call it on a start tag.
     */
    private void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // depth counts open elements. For <X><Y/></X>, starting on X gives depth 1, Y's start
        // raises it to 2, Y's end lowers it to 1, and X's end brings it to 0, which stops the
        // loop.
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
     * Returns the list of Avant9Settings, or null when reading or parsing fails, so callers must
     * check for null before use.
     */
    public ArrayList parseConfig(InputStream is) {


        // Extract the entries from XML
        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, element names are compared exactly as written, prefix
            // included.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect the encoding from the XML declaration or the
            // byte stream itself.
            parser.setInput(is, null);
            // Moves past the XML declaration and any leading whitespace to the root start tag,
            // which readAvant9List requires.
            parser.nextTag();

            ArrayList list = readAvant9List(parser);
            // The input stream is closed here once the whole list has been built.
            is.close();

            return list;

        } catch (IOException e_ioxml) {
            // Not possible to read the XML
            return null;

        } catch (XmlPullParserException e_ioxml) {
            // Not possible to read the XML
            return null;

        }


    }


    /**
     * Every element of configList must be an Avant9Settings. A wrong type causes a
     * ClassCastException, which the catch below turns into false.
     */
    public boolean writeConfig(ArrayList configList, FileOutputStream fos) {

        try {
            // The whole document is built in a StringWriter first, so a failure during
            // serialization writes nothing to fos.
            XmlSerializer serializer = Xml.newSerializer();

            // The standard XmlPull indent-output feature puts each element on its own indented
            // line.
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);

            // Writes an XML declaration with encoding UTF-8 and standalone set to yes.
            serializer.startDocument("UTF-8", true);

            serializer.startTag(namespace, "ConfigureAvant9");


            for (Object aConfigList : configList) {
                Avant9Settings avant9 = (Avant9Settings) aConfigList;

                // The attributes go right after startTag, as the serializer requires, and before
                // any child content.
                serializer.startTag(namespace, "Avant9");
                serializer.attribute(namespace, "ref", avant9.ref);
                serializer.attribute(namespace, "zone", avant9.zone);
                serializer.attribute(namespace, "name", avant9.name);
                serializer.attribute(namespace, "date", avant9.date);
                serializer.attribute(namespace, "description", avant9.description);



                // The child elements are written in the same order and with the same names that
                // readAvant9 accepts, so output from this method can be parsed back.
                serializer.startTag(namespace, "UHF_ce");
                serializer.text(avant9.uhfCe);
                serializer.endTag(namespace, "UHF_ce");

                serializer.startTag(namespace, "UHF_dc");
                serializer.text(avant9.uhfDc);
                serializer.endTag(namespace, "UHF_dc");

                serializer.startTag(namespace, "F0_ini");
                serializer.text(avant9.f0Ini);
                serializer.endTag(namespace, "F0_ini");

                serializer.startTag(namespace, "F0_fin");
                serializer.text(avant9.f0Fin);
                serializer.endTag(namespace, "F0_fin");

                serializer.startTag(namespace, "F1_ini");
                serializer.text(avant9.f1Ini);
                serializer.endTag(namespace, "F1_ini");

                serializer.startTag(namespace, "F1_fin");
                serializer.text(avant9.f1Fin);
                serializer.endTag(namespace, "F1_fin");

                serializer.startTag(namespace, "F2_ini");
                serializer.text(avant9.f2Ini);
                serializer.endTag(namespace, "F2_ini");

                serializer.startTag(namespace, "F2_fin");
                serializer.text(avant9.f2Fin);
                serializer.endTag(namespace, "F2_fin");

                serializer.startTag(namespace, "F3_ini");
                serializer.text(avant9.f3Ini);
                serializer.endTag(namespace, "F3_ini");

                serializer.startTag(namespace, "F3_fin");
                serializer.text(avant9.f3Fin);
                serializer.endTag(namespace, "F3_fin");

                serializer.startTag(namespace, "F4_ini");
                serializer.text(avant9.f4Ini);
                serializer.endTag(namespace, "F4_ini");

                serializer.startTag(namespace, "F4_fin");
                serializer.text(avant9.f4Fin);
                serializer.endTag(namespace, "F4_fin");

                serializer.startTag(namespace, "F5_ini");
                serializer.text(avant9.f5Ini);
                serializer.endTag(namespace, "F5_ini");

                serializer.startTag(namespace, "F5_fin");
                serializer.text(avant9.f5Fin);
                serializer.endTag(namespace, "F5_fin");

                serializer.startTag(namespace, "F6_ini");
                serializer.text(avant9.f6Ini);
                serializer.endTag(namespace, "F6_ini");

                serializer.startTag(namespace, "F6_fin");
                serializer.text(avant9.f6Fin);
                serializer.endTag(namespace, "F6_fin");

                serializer.startTag(namespace, "F7_ini");
                serializer.text(avant9.f7Ini);
                serializer.endTag(namespace, "F7_ini");

                serializer.startTag(namespace, "F7_fin");
                serializer.text(avant9.f7Fin);
                serializer.endTag(namespace, "F7_fin");

                serializer.startTag(namespace, "F8_ini");
                serializer.text(avant9.f8Ini);
                serializer.endTag(namespace, "F8_ini");

                serializer.startTag(namespace, "F8_fin");
                serializer.text(avant9.f8Fin);
                serializer.endTag(namespace, "F8_fin");

                serializer.startTag(namespace, "F9_ini");
                serializer.text(avant9.f9Ini);
                serializer.endTag(namespace, "F9_ini");

                serializer.startTag(namespace, "F9_fin");
                serializer.text(avant9.f9Fin);
                serializer.endTag(namespace, "F9_fin");


                serializer.startTag(namespace, "UHF_sal");
                serializer.text(avant9.uhfSal);
                serializer.endTag(namespace, "UHF_sal");



                serializer.startTag(namespace, "UHF_eq");
                serializer.text(avant9.uhfEq);
                serializer.endTag(namespace, "UHF_eq");

                serializer.startTag(namespace, "FI_at");
                serializer.text(avant9.fiAt);
                serializer.endTag(namespace, "FI_at");

                serializer.startTag(namespace, "FI_eq");
                serializer.text(avant9.fiEq);
                serializer.endTag(namespace, "FI_eq");

                serializer.startTag(namespace, "FI_lnb");
                serializer.text(avant9.fiLnb);
                serializer.endTag(namespace, "FI_lnb");

                // The ch0..ch7 attributes must come before text(), because the serializer does not
                // accept attributes once content has been written for a tag.
                serializer.startTag(namespace, "VHF_on");
                serializer.attribute(namespace, "ch0", avant9.vhfCh0);
                serializer.attribute(namespace, "ch1", avant9.vhfCh1);
                serializer.attribute(namespace, "ch2", avant9.vhfCh2);
                serializer.attribute(namespace, "ch3", avant9.vhfCh3);
                serializer.attribute(namespace, "ch4", avant9.vhfCh4);
                serializer.attribute(namespace, "ch5", avant9.vhfCh5);
                serializer.attribute(namespace, "ch6", avant9.vhfCh6);
                serializer.attribute(namespace, "ch7", avant9.vhfCh7);
                serializer.text(avant9.vhfOn);
                serializer.endTag(namespace, "VHF_on");

                serializer.startTag(namespace, "FM_on");
                serializer.text(avant9.fmOn);
                serializer.endTag(namespace, "FM_on");






                // Closes this entry. The next loop pass opens a sibling Avant9 element under the
                // same root.
                serializer.endTag(namespace, "Avant9");





            }

            serializer.endTag(namespace, "ConfigureAvant9");

            // Ends the document, after which flush pushes the buffered output into the
            // StringWriter.
            serializer.endDocument();
            serializer.flush();

            // getBytes uses the platform default charset, which on Android is UTF-8, matching the
            // declaration above.
            fos.write(writer.toString().getBytes());
            // The stream is flushed but not closed, so closing it is left to the caller.
            fos.flush();

        } catch (Exception e) {
            e.printStackTrace();
            return false;

        }


        // Reached only when every entry has been serialized and written without an exception.
        return true;

    }



}
