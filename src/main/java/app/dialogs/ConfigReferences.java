/*
 * Maps an integer reference to its configuration file name, product name, channel limits, timing
 * bytes and version validity, each through a static switch or comparison. Four references are
 * known: 531910, 531920, 531980 and 531982. Of these, 531980 and 531982 form the special group
 * that picks the first value of each timing pair.
 */
package app.dialogs;

public abstract class ConfigReferences {
    /**
     * Pairs share one file: 531920 maps to config_531910.xml and 531982 to config_531980.xml. Any
     * other reference, such as 12345, gives config_12345.xml.
     */
    public static String getConfigFileName(int reference) {
        String configFn;
        switch(reference) {
            case 531910:
            case 531920:
                configFn = "config_531910.xml";
                break;
            case 531980:
            case 531982:
                configFn = "config_531980.xml";
                break;
            default:
                configFn = "config_" + reference + ".xml";
                break;
        }
        return configFn;
    }

    /**
     * Any reference outside the four known ones gets the text INVALID REFERENCE.
     */
    public static String getProductName(int reference) {
        String productName;

        switch(reference) {
            case 531910:
            case 531920:
            case 531980:
            case 531982:
                productName = "SMARTKOM";
                break;
            default:
                productName = "INVALID REFERENCE";
                break;
        }
        return productName;
    }

    /**
     * Both branches give 32, so the result is 32 for any reference, and getHighChannelLimit
     * behaves the same way.
     */
    public static int getLowChannelLimit(int reference) {
        int lowLimit;
        switch(reference) {
            case 531910:
            case 531920:
            case 531980:
            case 531982:
                lowLimit = 32;
                break;
            default:
                lowLimit = 32;
                break;
        }
        return lowLimit;
    }

    public static int getHighChannelLimit(int reference) {
        int highLimit;
        switch(reference) {
            case 531910:
            case 531920:
            case 531980:
            case 531982:
                highLimit = 32;
                break;
            default:
                highLimit = 32;
                break;
        }
        return highLimit;
    }

    /**
     * The special references 531980 and 531982 get 36 and all others get 48. The three methods
     * below follow the same split, each with its own pair of values.
     */
    public static byte getFrameLength(int reference) {
        byte length;

        if(isSpecialReference(reference))
            length = 36;
        else
            length = 48;

        return length;
    }

    public static byte getRetryDelay(int reference) {
        byte delay;

        if(isSpecialReference(reference))
            delay = 14;
        else
            delay = 21;

        return delay;
    }

    public static byte getResponseDelay(int reference) {
        byte delay;

        if(isSpecialReference(reference))
            delay = 13;
        else
            delay = 12;

        return delay;
    }

    public static byte getPollInterval(int reference) {
        byte interval;

        if(isSpecialReference(reference))
            interval = 2;
        else
            interval = 5;

        return interval;
    }

    /**
     * Checks the version major.minor.build against each reference. 531910 and 531920 need at least
     * 1.1.20, so 1.1.19 fails and 1.2.0 passes. 531980 needs a build above 0 on 1.1, so 1.1.0
     * fails and 1.1.1 passes. 531982 accepts any version, and unknown references never pass. For
     * the first three, any 0.x or 1.0.x version fails.
     */
    public static boolean isValidConfig(int reference, int major, int minor, int build) {
        boolean isValid;
        switch(reference) {
            case 531910:
            case 531920:
                isValid = major >= 2 || (major == 1 && minor > 1)
                        || (major == 1 && minor == 1 && build >= 20);
                break;
            case 531980:
                isValid = major >= 2 || (major == 1 && minor > 1)
                        || (major == 1 && minor == 1 && build > 0);
                break;
            case 531982:
                isValid = true;
                break;
            default:
                isValid = false;
                break;
        }
        return isValid;
    }

    public static boolean isKnownReference(int reference) {
        boolean isKnown;

        switch(reference) {
            case 531910:
            case 531920:
            case 531980:
            case 531982:
                isKnown = true;
                break;
            default:
                isKnown = false;
                break;
        }
        return isKnown;
    }

    /**
     * Unlike isKnownReference, this set leaves out 531920.
     */
    public static boolean isSupportedReference(int reference) {
        return (reference == 531980) || (reference == 531982) || (reference == 531910);
    }

    public static boolean isSpecialReference(int reference) {
        return (reference == 531980) || (reference == 531982);
    }

    public static boolean isMultiReference(int reference) {
        // 531982 is the one reference the picker offers in all its rows: one unit for several masts.
        return reference == 531982;
    }
}
