package app.channel;

/**
 * Static lookups per smartnova reference, read by the launcher and the smartnova family. Only
 * 144711 is known; any other reference gets the default branch. No firmware threshold is known,
 * so the version arguments do not narrow the feature checks.
 */
public abstract class ChannelCapacity {

    public static boolean isSmartnovaReference(int reference) {
        return reference == 144711;
    }

    public static String getName(int reference) {
        String productName;

        switch(reference) {
            case 144711:
                productName = "SMARTNOVA";
                break;
            default:
                productName = "INVALID REFERENCE";
                break;
        }
        return productName;
    }

    /**
     * True where the output level may be shown in dBmV.
     */
    public static boolean isUnitsSelectable(int reference) {
        return isSmartnovaReference(reference);
    }

    /**
     * Channels of the three inputs together: one per entry of the 32-entry filter table.
     */
    public static int getMaxChannels(int reference) {
        return 32;
    }

    /**
     * Whether the amplifier answers the levels request (1,9).
     */
    public static boolean supportsExtraData(int reference, byte fwA, byte fwB, byte fwC) {
        return isSmartnovaReference(reference);
    }

    /**
     * Whether the report carries the monitoring levels; the same levels supportsExtraData reads.
     */
    public static boolean supportsMonitoring(int reference, int major, int minor, int bugfix) {
        return isSmartnovaReference(reference);
    }
}
