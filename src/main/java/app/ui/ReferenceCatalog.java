/*
 * Maps the five known product reference numbers to a display name, a configuration file name and
 * two feature flags. 532021 and 532022 share the name PRO and the 532021 config file. Any other
 * number gets "INVALID REFERENCE" as its name, a config name built from the number itself, and
 * false for every flag.
 */
package app.ui;

public abstract class ReferenceCatalog {

    public static String nameFor(int reference) {

    	// Every switch path overwrites this initial value.
    	String name = "";

    	switch (reference) {
            case 532001: name = "BASIC"; break;
            case 532011: name = "BASIC\u00B7SAT"; break;
            case 532021:
            case 532022: name = "PRO"; break;
	        case 532031: name = "PRO\u00B7SAT"; break;
	        default: name = "INVALID REFERENCE";
        }

        return name;
    }
	
	
	// conjunto de ficheros de configuración 
    public static String configFileFor(int reference) {

    	// obtener el fichero de configuración adecuado a la referencia elegida
    	String config = "config_";
    	
    	// For example, 532022 gives "config_532021.xml", 123 gives "config_123.xml" and -5 gives
    	// "config_-5.xml".
    	switch (reference) {
            case 532001: config += "532001" + ".xml"; break;
            case 532011: config += "532011" + ".xml"; break;
            case 532021:
            case 532022: config += "532021" + ".xml"; break;
            case 532031: config += "532031" + ".xml"; break;
	        default: config += String.valueOf(reference) + ".xml";
        }

        
        return config;
    }
    
    
    /**
     * For every input this matches isProVariant: it is true only for 532021, 532022 and 532031.
     */
    public static boolean isPro(int reference) {

    	boolean pro = false;

    	switch (reference) {
            case 532001:  pro = false; break;
            case 532011: pro = false; break;
            case 532021:  pro = true; break;
            case 532022: pro = true; break;
            case 532031: pro = true; break;
        }

        return pro;
    }


    /**
     * True only for 532011 and 532031.
     */
    public static boolean hasSatellite(int reference) {

        boolean sat = false;

        switch (reference) {
            case 532001:  sat = false; break;
            case 532011: sat = true; break;
            case 532021:  sat = false; break;
            case 532022: sat = false; break;
            case 532031: sat = true; break;
        }

        return sat;
    }

    public static boolean isProVariant(int reference) {
        boolean result;

        switch (reference) {
            case 532021:
            case 532022:
            case 532031:
                result = true;
                break;

            default:
                result = false;
                break;
        }

        return result;
    }

    /**
     * The same five numbers as the named cases in nameFor, so the two must change together.
     */
    public static boolean isKnownReference(int reference) {

        return reference == 532001 	||
                reference == 532011 	||
                reference == 532021 ||
                reference == 532022 ||
                reference == 532031;

    }


}
