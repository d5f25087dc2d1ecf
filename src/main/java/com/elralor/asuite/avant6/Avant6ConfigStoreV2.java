/*
 * Keeps Avant6 configuration entries in the inherited items list and converts them to and from an
 * XML file and AvantConfig objects. listFiles clears and refills the list from a Configurations
 * document. It passes each Avant6 element to parseConfig, which reads the element's children
 * through readText and skipElement. writeFile builds the whole document in memory and writes it to
 * disk only at the end. saveEntry appends, addEntry overwrites by position, and getConfig and
 * getStatus read an entry back. ref must parse as an int in saveEntry, addEntry and writeFile, and
 * getConfig copies only as many filter slots as the model's record length.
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

public class Avant6ConfigStoreV2 extends FileStore {

    /**
     * Null namespace, so elements are written and required without a namespace, in line with
     * listFiles turning namespace processing off.
     */
    private static final String namespace = null;

	/**
	 * One stored configuration: the name, ref, zone, date and description fields from ConfigEntry,
	 * plus 32 filter slots and six single values, all held as decimal text. Being a non-static
	 * inner class, it needs a store instance to be created.
	 */
	public class Avant6ConfigV2 extends ConfigEntry {
		FilterEntryV2 [] filters= new FilterEntryV2[32];
		String fmOn;
		String outLevel;
		String outEq;
		String satAt;
		String satEq;
		String satLnb;
		/**
		 * Kept when the XML has no dc element; getConfig narrows it with byteValue, which turns
		 * 170 into -86.
		 */
		String dcValue=String.valueOf(170);
		
		public Avant6ConfigV2() {
			super();
			
			// Creates every slot up front so that indexing filters 0 to 31 never meets a null.
			for(byte pos = 0; pos < 32 ;pos++)
				filters[pos] = new FilterEntryV2();
			
			fmOn=String.valueOf(0);
			outLevel=String.valueOf(105);
			outEq=String.valueOf(0);
			satAt=String.valueOf(31);
			satEq=String.valueOf(0);
			satLnb=String.valueOf(0);
		}
	}

	/**
	 * One filter slot, stored as the ch_in and ch_out attributes of a filter element, each "0" by
	 * default.
	 */
	public class FilterEntryV2 {
		String channelIn;
		String channelOut;

		public FilterEntryV2() {
			channelIn = String.valueOf(0);
			channelOut = String.valueOf(0);
		}
	}

	public Avant6ConfigStoreV2() {
		super();
		items=new ArrayList<ConfigEntry>();
	}
	/**
	 * Reads one Avant6 element, starting on its start tag, and returns the entry or null.
	 * Attributes fill the header fields. Each child is consumed up to its own end tag by readText
	 * or skipElement, so the loop's first END_TAG belongs to this element, and the parser is left
	 * there. Values that are absent stay at the constructor defaults.
	 */
	private Avant6ConfigV2 parseConfig (XmlPullParser parser) {
		// Depth of this Avant6 start tag, used by the recovery loop to find the matching end tag.
		int depth = parser.getDepth();
		try {
			Avant6ConfigV2 entry = new Avant6ConfigV2();;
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
					// Text events between children match neither check and are passed over.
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
								// A filter with no id, or one outside 0 to 31, is parsed but
								// discarded. A non-numeric id throws NumberFormatException, and
								// the catch below drops the whole entry.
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
								// Only advances the parser to the filter's end tag; its text is
								// not used.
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
				// On an END_TAG, getDepth equals its start tag's depth, so this halts on the
				// Avant6 end tag and not on a nested one; listFiles then continues with the next
				// sibling.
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
	 * Returns a leaf element's text and leaves the parser on its end tag. An empty element gives
	 * an empty string, and an element with a child element fails the second require and throws.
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
		// Tracks open tags: for <x><y/></x> it runs 1, 2, 1, 0 and ends on the end tag of x.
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
	 * Appends a new entry built from config. The ref check runs before any field is set or the
	 * entry is added, so a non-numeric or null ref throws NumberFormatException and the list stays
	 * unchanged.
	 */
	@Override
	public void saveEntry(String name, String ref,String zone, String date, String description, AvantConfig config) {
		Avant6ConfigV2 entry =new Avant6ConfigV2();
		// rejects a non-numeric reference
		Integer.parseInt(ref);
		entry.name = name;
		entry.ref = ref;
		entry.zone=zone;
		entry.date = date;
		entry.description = description;
		entry.dcValue = String.valueOf(config.header);
		for(byte f=0;f<32; f++) {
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
	 * Overwrites the entry at position rather than inserting. Both items.get and the ref check run
	 * before any field changes, so a bad position or ref leaves the entry as it was.
	 */
	@Override
	public void addEntry(int position,String name, String ref,String zone, String date, String description, AvantConfig config) {
		Avant6ConfigV2 entry =(Avant6ConfigV2)items.get(position);
		// rejects a non-numeric reference
		Integer.parseInt(ref);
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
	 * Counts filter slots whose channelOut parses to a nonzero byte. Text that is non-numeric or
	 * outside -128 to 127 makes Byte.valueOf throw, and any exception returns 0. For example,
	 * channelOut values "3", "0" and "128" give 0, because "128" fails.
	 */
	@Override
	public int getStatus(int position) {
		try {
			Avant6ConfigV2 entry =(Avant6ConfigV2)items.get(position);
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
	 * Builds an AvantConfig for model from the stored text. Integer.valueOf then byteValue keeps
	 * only the low 8 bits, so "300" gives 44 and "170" gives -86. Any exception returns null
	 * instead of a partly filled config.
	 */
	@Override
	public AvantConfig getConfig(int position,int model) {
		try {
			AvantConfig config =new AvantConfig(model);
			Avant6ConfigV2 entry =(Avant6ConfigV2)items.get(position);
			config.header=Integer.valueOf(entry.dcValue).byteValue();
			// Copies only the first getRecordLength(model) slots; the rest keep what new
			// AvantConfig(model) set. A length above 32 runs past filters, and the exception makes
			// the method return null.
			for(byte f=0;f<ModelConfig.getRecordLength(model);f++) {
				config.slots[f].code=Integer.valueOf(entry.filters[f].channelIn).byteValue();
				config.slots[f].value=Integer.valueOf(entry.filters[f].channelOut).byteValue();
			}
			config.mode=Integer.valueOf(entry.fmOn).byteValue();
			config.limit=Integer.valueOf(entry.outLevel).byteValue();
			config.level=Integer.valueOf(entry.outEq).byteValue();
			// The sat_at, sat_eq and sat_lnb values are copied only when this check is true;
			// otherwise those fields keep their values from new AvantConfig(model).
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
	 * A missing file or malformed XML is printed, and the list keeps the entries read before the
	 * failure. Elements other than Avant6 under the root are skipped. Entries named like the
	 * config_default_name string, ignoring case, are not added.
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
			// Advances to the root start tag; require throws unless it is Configurations.
			parser.nextTag();        

			parser.require(XmlPullParser.START_TAG, null, "Configurations");
			while(true){
				int type=parser .next();
				if(type==XmlPullParser.END_TAG) break;
				if(parser.getEventType()==XmlPullParser.START_TAG) {
					if(parser.getName().equalsIgnoreCase("Avant6")) {
						ConfigEntry entry =parseConfig(parser);
						if (entry != null && !entry.name.equalsIgnoreCase(activity.getResources().getString(R.string.config_default_name)))	items.add(entry);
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
			if (in_s != null) {
				try {
					in_s.close();
				}
				catch (IOException e) {
				}
			}
		}
		return (items);
	}

	/**
	 * Serializes into a StringWriter and opens fileName only once the document is complete, so a
	 * NumberFormatException from a bad ref returns false and leaves the file untouched. An
	 * IOException also returns false.
	 */
	@Override
	public boolean writeFile (Activity activity,String fileName) {
		FileOutputStream fos = null;
		try {
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			StringWriter writer = new StringWriter();
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag(namespace,"Configurations");
			for (ConfigEntry item : (ArrayList<ConfigEntry>) items) {
				Avant6ConfigV2 entry =(Avant6ConfigV2)item;
				serializer.startTag(namespace, "Avant6");
				serializer.attribute(namespace, "ref", entry.ref);
				serializer.attribute(namespace, "zone", entry.zone);
				serializer.attribute(namespace, "name", entry.name);
				serializer.attribute(namespace, "date", entry.date);
				serializer.attribute(namespace, "description", entry.description);
				// rejects a non-numeric reference
				Integer.parseInt(entry.ref);
					serializer.startTag(namespace, "dc");
					serializer.text(entry.dcValue);
					serializer.endTag(namespace,"dc");
					// Writes all 32 filters with explicit ids, which parseConfig uses to restore
					// each one to its slot.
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
			fos =new FileOutputStream(fileName);
			fos.write(writer.toString().getBytes());
			fos.flush();
			fos.close();
			return true;
		}
		catch (IOException | NumberFormatException e) {
			e.printStackTrace();
		}
		finally {
			if (fos != null) {
				try {
					fos.close();
				}
				catch (IOException e) {
				}
			}
		}
		return false;
	}

}
