/*
 * One channel record held in five bytes; compareTo orders records by sortKey alone, ascending, and
 * ignores the other four fields.
 */
package com.elralor.asuite.smartkom;

public class ChannelEntry implements Comparable{
    byte channel;
    byte sortKey;
    byte group;
    byte mode;
    byte level;

    public ChannelEntry(){
        channel = 0;
        sortKey = 0;
        group = 0;
        mode = 0;
        level = 3;
    }
    public int compareSortKey(ChannelEntry other) {

        //ascending order
        return this.sortKey < other.sortKey ? -1
                : this.sortKey > other.sortKey ? 1 : 0;

    }

    @Override
    public int compareTo(Object o) {
        // The argument must be a ChannelEntry or the cast throws; keys compare as signed bytes, so
        // a key of (byte)200 is -56 and sorts before 0.
        return compareSortKey((ChannelEntry) o);
    }

    public ChannelEntry(byte num_ch, byte key, byte mode_ch, byte group_ch, byte level_ch){
        channel = num_ch;
        sortKey = key;
        group = group_ch;
        mode = mode_ch;
        level = level_ch;
    }

}
