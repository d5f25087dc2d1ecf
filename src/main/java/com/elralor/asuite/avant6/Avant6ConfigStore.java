/*
 * Keeps a list of Avant6 configuration entries in the inherited items list and moves them between
 * an XML file and AvantConfig objects. listFiles clears the list and refills it from a
 * Configurations document. It hands each Avant6 element to parseConfig, which walks the element's
 * children with readText and skipElement. writeFile serializes the whole list back in the same
 * element layout. saveEntry appends a new entry built from an AvantConfig, addEntry overwrites the
 * entry at a position, and getConfig and getStatus read one entry back by position. Every value is
 * held as text, so numbers are only parsed when getConfig or getStatus runs.
 */
package com.elralor.asuite.avant6;

import android.app.Activity;
import android.util.Xml;

import com.elralor.asuite.R;
import widget.ConfigEntry;
import app.gesture.ModelConfig;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class Avant6ConfigStore extends FileStore {

    /**
     * Null namespace, so tags are written and required without a namespace; this matches
     * listFiles, which turns namespace processing off.
     */
    private static final String namespace = null;

	/**
	 * One stored configuration: the name, ref, zone, date and description fields from ConfigEntry,
	 * plus 32 filter slots and six single values, all kept as decimal text just as they are read
	 * from or written to the XML. As a non-static inner class it can only be created through a
	 * store instance.
	 */
	public class Avant6Config extends ConfigEntry {
		FilterEntry [] filters= new FilterEntry[32];
		String fmOn;
		String outLevel;
		String outEq;
		String satAt;
		String satEq;
		String satLnb;
		/**
		 * Default kept when an entry has no dc element; getConfig narrows it with byteValue, so
		 * 170 becomes -86.
		 */
		String dcValue=String.valueOf(170);
		
		public Avant6Config () {
			super();
			
			// Fills every slot so that parseConfig, saveEntry and writeFile can index filters 0 to
			// 31 without null checks.
			for(byte pos = 0; pos < 32; pos++)
				filters[pos] = new FilterEntry();
			
			fmOn=String.valueOf(0);
			outLevel=String.valueOf(105);
			outEq=String.valueOf(0);
			satAt=String.valueOf(31);
			satEq=String.valueOf(0);
			satLnb=String.valueOf(0);
		}
	}

	/**
	 * One filter slot, written as the ch_in and ch_out attributes of a filter element; both
	 * default to "0".
	 */
	public class FilterEntry {
		String channelIn;
		String channelOut;

		public FilterEntry () {
			channelIn = String.valueOf(0);
			channelOut = String.valueOf(0);
		}
	}

	public Avant6ConfigStore() {
		super();
		items=new ArrayList<ConfigEntry>();
	}
	/**
	 * Reads one Avant6 element, with the parser on its start tag, and returns the entry or null.
	 * Attributes set the header fields. Each child is then consumed whole by readText or
	 * skipElement, so the first END_TAG the loop meets is this element's own, and the parser is
	 * left there for listFiles to continue. Children that are missing keep the constructor
	 * defaults.
	 */
	private Avant6Config parseConfig (XmlPullParser parser) {
		// Depth of the Avant6 start tag; the recovery loop in the catch stops at the end tag with
		// this depth.
		int depth = parser.getDepth();
		try {
			Avant6Config entry = new Avant6Config();;
			if(parser.getName().equalsIgnoreCase("Avant6"))
			{
				if (parser.getEventType()==XmlPullParser.START_TAG)          
				{
					int attcount=parser.getAttributeCount();
					for(int i=0;i<attcount;i++)
					{
						String name=parser.getAttributeName(i);
						String value=parser.getAttributeValue(i);
						if(name.equalsIgnoreCase("name"))
							entry.name=value;
						else if(name.equalsIgnoreCase("ref"))
							entry.ref=value;
						else if(name.equalsIgnoreCase("zone"))
							entry.zone=value;
						else if(name.equalsIgnoreCase("date"))
							entry.date=value;
						else if(name.equalsIgnoreCase("description"))
							entry.description=value;
					}  
					int type;
					// Text and other non-tag events between children fall through both checks and
					// are ignored.
					while (true){
						type=parser.next();
						if(type==XmlPullParser.END_TAG)
							break;
						if(parser.getEventType()==XmlPullParser.START_TAG)
						{
							String name = parser.getName();
							if(name.equalsIgnoreCase("dc"))
								entry.dcValue=readText(parser, name);
							else if(name.equalsIgnoreCase("filter")) {
								String channelInValue="0";
								String channelOutValue="0";
								// A filter with no id, or an id outside 0 to 31, is read but not
								// stored. A non-numeric id throws NumberFormatException, which
								// drops the whole entry through the catch below.
								int id=-1;
								for(int i=0;i<parser.getAttributeCount();i++)
								{
									if(parser.getAttributeName(i).equalsIgnoreCase("id"))
										id=Integer.parseInt(parser.getAttributeValue(i));
									if(parser.getAttributeName(i).equalsIgnoreCase("ch_in"))
										channelInValue=parser.getAttributeValue(i);
									if(parser.getAttributeName(i).equalsIgnoreCase("ch_out"))
										channelOutValue=parser.getAttributeValue(i);
								}
								if(id>=0 && id<32) {
									entry.filters[id].channelIn=channelInValue;
									entry.filters[id].channelOut=channelOutValue;
								}
								// Only moves the parser past the filter's end tag. The text, a
								// single space when written by writeFile, is not used.
								readText(parser, name);
							}
							else if(name.equalsIgnoreCase("fm_on"))
								entry.fmOn=readText(parser, name);
							else if(name.equalsIgnoreCase("out_level"))
								entry.outLevel=readText(parser, name);
							else if(name.equalsIgnoreCase("out_eq"))
								entry.outEq=readText(parser, name);
							else if(name.equalsIgnoreCase("sat_at"))
								entry.satAt=readText(parser, name);
							else if(name.equalsIgnoreCase("sat_eq"))
								entry.satEq=readText(parser, name);
							else if(name.equalsIgnoreCase("sat_lnb"))
								entry.satLnb=readText(parser, name);
							else
								skipElement(parser);
						}
					}
					return entry;
				}
			}
		}
		catch (Exception e) {
			// malformed entries are ignored; the rest of the entry is passed over up to its end tag
			try {
				// getDepth on an END_TAG reports the depth of its start tag, so this stops at the
				// Avant6 end tag rather than a nested one, and listFiles can carry on with the
				// next sibling.
				while (parser.getEventType() != XmlPullParser.END_DOCUMENT
						&& (parser.getEventType() != XmlPullParser.END_TAG || parser.getDepth() > depth))
					parser.next();
			}
			catch (Exception ignored) {
			}
		}
		return null;
	}

	/**
	 * Returns the text of a leaf element and leaves the parser on its end tag. An empty element
	 * such as <dc/> yields an empty string. An element that holds a child element fails the second
	 * require and throws.
	 */
	private String readText(XmlPullParser parser,String name) throws IOException, XmlPullParserException {
		String result = "";
		String ns = namespace;
		parser.require(XmlPullParser.START_TAG, ns, name);
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		parser.require(XmlPullParser.END_TAG, ns, name);
		return result;
	}

	// skips the current element together with all of its children
	private void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		// Counts open tags: for <x><y/></x> it goes 1, 2, 1, 0 and stops with the parser on the
		// end tag of x.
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
	 * Appends a new entry. Each numeric field of config is stored as String.valueOf of its value,
	 * which getConfig parses back.
	 */
	@Override
	public void saveEntry(String name, String ref,String zone, String date, String description, AvantConfig config) {
		Avant6Config entry =new Avant6Config();
		entry.name = name;
		entry.ref = ref;
		entry.zone=zone;
		entry.date = date;
		entry.description = description;
		entry.dcValue = String.valueOf(config.header);
		for(byte f=0;f<32;f++) {
			entry.filters[f].channelIn=String.valueOf(config.slots[f].code);
			entry.filters[f].channelOut=String.valueOf(config.slots[f].value);
		}
		entry.fmOn=String.valueOf(config.mode);
		entry.outLevel=String.valueOf(config.limit);
		entry.outEq=String.valueOf(config.level);
		entry.satAt=String.valueOf(config.range);
		entry.satEq=String.valueOf(config.offset);
		entry.satLnb=String.valueOf(config.option);
		items.add(entry);
	}

	/**
	 * Replaces the fields of the existing entry at position instead of inserting one. A bad
	 * position throws from items.get before anything changes.
	 */
	@Override
	public void addEntry(int position,String name, String ref,String zone, String date, String description, AvantConfig config) {
		Avant6Config entry =(Avant6Config)items.get(position);
		entry.name = name;
		entry.ref = ref;
		entry.zone=zone;
		entry.date = date;
		entry.description = description;
		entry.dcValue = String.valueOf(config.header);
		for(byte f=0;f<32;f++) {
			entry.filters[f].channelIn=String.valueOf(config.slots[f].code);
			entry.filters[f].channelOut=String.valueOf(config.slots[f].value);
		}
		entry.fmOn=String.valueOf(config.mode);
		entry.outLevel=String.valueOf(config.limit);
		entry.outEq=String.valueOf(config.level);
		entry.satAt=String.valueOf(config.range);
		entry.satEq=String.valueOf(config.offset);
		entry.satLnb=String.valueOf(config.option);
	}

	/**
	 * Counts filter slots whose channelOut parses to a nonzero byte. Byte.valueOf throws on
	 * non-numeric text or values outside -128 to 127, and any exception returns 0. For example,
	 * channelOut values "5", "0" and "200" give 0 overall, because "200" fails.
	 */
	@Override
	public int getStatus(int position) {
		try {
			Avant6Config entry =(Avant6Config)items.get(position);
			int activeFilters =0;
			for(byte f=0;f<32;f++) {
				if(Byte.valueOf(entry.filters[f].channelOut)!=0)activeFilters++;
			}
			return activeFilters;
		}
		catch(Exception e) {
			return 0;
		}
	}


	/**
	 * Builds an AvantConfig for model from the stored text. Each value goes through
	 * Integer.valueOf and then byteValue, which keeps the low 8 bits: "300" becomes 44 and "170"
	 * becomes -86. Any failure, such as non-numeric text, a bad position or a failed cast, returns
	 * null instead of a partial config.
	 */
	@Override
	public AvantConfig getConfig(int position,int model) {
		try {
			AvantConfig config =new AvantConfig(model);
			Avant6Config entry =(Avant6Config)items.get(position);
			config.header=Integer.valueOf(entry.dcValue).byteValue();
			for(byte f=0;f<32;f++) {
				config.slots[f].code=Integer.valueOf(entry.filters[f].channelIn).byteValue();
				config.slots[f].value=Integer.valueOf(entry.filters[f].channelOut).byteValue();
			}
			config.mode=Integer.valueOf(entry.fmOn).byteValue();
			config.limit=Integer.valueOf(entry.outLevel).byteValue();
			config.level=Integer.valueOf(entry.outEq).byteValue();
			// The sat_at, sat_eq and sat_lnb values are copied only when this check is true;
			// otherwise those fields keep whatever new AvantConfig(model) gave them.
			if(ModelConfig.isUnsupportedFeature(model)) {
				config.range=Integer.valueOf(entry.satAt).byteValue();
				config.offset=Integer.valueOf(entry.satEq).byteValue();
				config.option=Integer.valueOf(entry.satLnb).byteValue();
			}
			config.rebuildGroups();
			return config;
		}
		catch(Exception e) {
			return null;
		}
	}

	/**
	 * Replaces the list contents with the Avant6 entries in file and returns the same list object.
	 * A missing file or malformed XML is printed, and the list keeps any entries added before the
	 * failure. Other element names under the root are skipped. Entries whose name matches the
	 * config_default_name string, ignoring case, are left out.
	 */
	@Override
	public ArrayList listFiles(Activity activity,String file) {
		InputStream in_s=null;
		try {
			items.clear();
			in_s=new FileInputStream(file);
			XmlPullParser parser= Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in_s,null);
			// Moves to the root start tag; require then throws unless that tag is Configurations.
			parser.nextTag();        

			parser.require(XmlPullParser.START_TAG, null, "Configurations");
			while(true){
				int type=parser .next();
				if(type==XmlPullParser.END_TAG) break;
				if(parser.getEventType()==XmlPullParser.START_TAG) {
					if(parser.getName().equalsIgnoreCase("Avant6")) {
						ConfigEntry entry =parseConfig(parser);
						if (entry != null && !entry.name.equalsIgnoreCase(activity.getResources().getString(R.string.config_default_name)))						items.add(entry);
					}
					else skipElement(parser);
				}
			}    
			in_s.close();
		}
		catch (IOException | XmlPullParserException e) {
			e.printStackTrace();
		}
		finally {
			if(in_s!=null) try { in_s.close(); } catch (IOException ignored) { }
		}
		return (items);
	}

	/**
	 * Serializes the whole list into a string and then writes its bytes to fileName, returning
	 * true on success and false after an IOException. The FileOutputStream is opened before
	 * serializing, so the file is already truncated if serialization then fails.
	 */
	@Override
	public boolean writeFile (Activity activity,String fileName) {
		FileOutputStream fos=null;
		try {
			fos =new FileOutputStream(fileName);
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			StringWriter writer = new StringWriter();
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag(namespace,"Configurations");
			for (ConfigEntry item : (ArrayList<ConfigEntry>) items) {
				Avant6Config entry =(Avant6Config)item;
				serializer.startTag(namespace, "Avant6");
				serializer.attribute(namespace, "ref", entry.ref);
				serializer.attribute(namespace, "zone", entry.zone);
				serializer.attribute(namespace, "name", entry.name);
				serializer.attribute(namespace, "date", entry.date);
				serializer.attribute(namespace, "description", entry.description);
					serializer.startTag(namespace, "dc");
					serializer.text(entry.dcValue);
					serializer.endTag(namespace,"dc");
					// Writes all 32 filters, each with an explicit id, which parseConfig uses to
					// put it back in the same slot.
					for(int f=0;f<32; f++) {
						serializer.startTag(namespace, "filter");
						serializer.attribute(namespace, "id", String.valueOf(f));
						serializer.attribute(namespace, "ch_in", entry.filters[f].channelIn);
						serializer.attribute(namespace, "ch_out", entry.filters[f].channelOut);
						serializer.text(" ");
						serializer.endTag(namespace,"filter");
					}
					serializer.startTag(namespace, "fm_on");
					serializer.text(entry.fmOn);
					serializer.endTag(namespace,"fm_on");
					serializer.startTag(namespace, "out_level");
					serializer.text(entry.outLevel);
					serializer.endTag(namespace,"out_level");
					serializer.startTag(namespace, "out_eq");
					serializer.text(entry.outEq);
					serializer.endTag(namespace,"out_eq");
					serializer.startTag(namespace, "sat_at");
					serializer.text(entry.satAt);
					serializer.endTag(namespace,"sat_at");
					serializer.startTag(namespace, "sat_eq");
					serializer.text(entry.satEq);
					serializer.endTag(namespace,"sat_eq");
					serializer.startTag(namespace, "sat_lnb");
					serializer.text(entry.satLnb);
					serializer.endTag(namespace,"sat_lnb");
				serializer.endTag(namespace, "Avant6");
			}
			serializer.endTag(namespace,"Configurations");
			serializer.endDocument();
			serializer.flush();
			fos.write(writer.toString().getBytes());
			fos.flush();
			fos.close();
			return true;
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			if(fos!=null) try { fos.close(); } catch (IOException ignored) { }
		}
		return false;
	}

}
