/*
 * Holds one channel's five byte fields and orders entries by sortKey alone, so Collections.sort on
 * a list of them puts lower keys first.
 */
package com.elralor.asuite.smartnova;

public class ChannelEntry implements Comparable {
    byte channel;
    byte sortKey;
    byte flag;
    byte group;
    byte variant;

    public ChannelEntry() {
        channel = 0;
        sortKey = 0;
        flag = 0;
        group = 0;
        variant = 3;
    }

    public int compareByKey(ChannelEntry channelEntry) {
        return sortKey < channelEntry.sortKey ? -1 :
                (sortKey > channelEntry.sortKey ? 1 : 0);
    }

    @Override
    public int compareTo(Object o) {
        // Throws ClassCastException if handed anything but a ChannelEntry.
        return compareByKey((ChannelEntry) o);
    }

    public ChannelEntry(byte channel, byte sortKey, byte group, byte flag, byte variant) {
        this.channel = channel;
        this.sortKey = sortKey;
        this.flag = flag;
        this.group = group;
        this.variant = variant;
    }
}
