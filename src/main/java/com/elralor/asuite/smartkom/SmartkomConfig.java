/*
 * Holds one device configuration: four port modes, a 32-slot channel table, three scalar settings,
 * read-back status and extra data, and copies of the used channels grouped by mode. fromBytes and
 * setChannel decode device bytes into the flat channel table, and groupChannels derives the
 * per-mode lists from it. toBytes calls fromGroups first, so the groups, not the flat table, are
 * what gets encoded. readFlags and readExtra fill the read-back arrays, which equals, isValid and
 * toBytes do not use. Parcel writing and the Parcel constructor must keep the same field order.
 */
package com.elralor.asuite.smartkom;

import android.os.Parcel;
import android.os.Parcelable;

import app.dialogs.ConfigReferences;
import app.dialogs.ParcelableItem;

import java.io.InvalidClassException;
import java.util.ArrayList;

public class SmartkomConfig implements Parcelable, ParcelableItem {

    /**
     * Builds the state isDefault looks for: port modes 2, every channel zeroed with level 3, level
     * 85, offset and flag zero, read-back arrays cleared; the groups end up empty because every
     * sort key is zero.
     */
    public SmartkomConfig(int kind) {
        int i;

        this.kind = kind;
        portModes = new byte[4];
        for (i = 0; i < 4; i++) portModes[i] = 2;
        channels = new ChannelEntry[32];
        for (i = 0; i < 32; i++) {
            channels[i] = new ChannelEntry();
            channels[i].channel = 0;
            channels[i].sortKey = 0;
            channels[i].mode = 0;
            channels[i].group = 0;
            channels[i].level = 3;
        }
        channelGroups = new ArrayList[4];
        channelGroups[0] = new ArrayList();
        channelGroups[1] = new ArrayList();
        channelGroups[2] = new ArrayList();
        channelGroups[3] = new ArrayList();
        level = 85;
        offset = 0;
        flag = 0;
        status = 0;
        firstFlags = new byte[4];
        secondFlags = new byte[4];
        levels = new byte[4];
        for (i = 0; i < 4; i++) {
            secondFlags[i] = 0;
            firstFlags[i] = 0;
            levels[i] = 0;
        }
        lowValues = new byte[32];
        highValues = new byte[32];
        for (i = 0; i < 32; i++) {
            lowValues[i] = 0;
            highValues[i] = 0;
        }
        groupChannels();
        firstPairs = new byte[32];
        secondPairs = new byte[32];
        for (i = 0; i < 32; i++) {
            firstPairs[i] = 0;
            secondPairs[i] = 0;
        }
        extraFirst = new byte[4];
        extraSecond = new byte[4];
        for (i = 0; i < 4; i++) {
            extraFirst[i] = 0;
            extraSecond[i] = 0;
        }
        extraFlag = 0;
    }

    /**
     * Android's Parcelable mechanism finds this field by name and rebuilds instances through the
     * Parcel constructor.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public SmartkomConfig createFromParcel(Parcel in) {
            return new SmartkomConfig(in);
        }

        @Override
        public SmartkomConfig[] newArray(int size) {
            return new SmartkomConfig[size];
        }
    };

    int kind;
    byte[] portModes;
    /**
     * Flat table of 32 slots in device order; a slot counts as used only when its sortKey is
     * non-zero.
     */
    ChannelEntry[] channels;
    /**
     * Four lists indexed by channel mode, each holding copies of used channel entries; toBytes
     * rebuilds channels from these.
     */
    ArrayList[] channelGroups;
    byte level;
    byte offset;
    byte flag;
    byte status;
    byte[] firstFlags;
    byte[] secondFlags;
    byte[] levels;
    byte[] lowValues;
    byte[] highValues;
    byte[] firstPairs;
    byte[] secondPairs;
    byte[] extraFirst;
    byte[] extraSecond;
    byte extraFlag;


    /**
     * Encodes a 133-byte array: byte 0 packs the port modes, bytes 1 to 96 hold three bytes per
     * channel, bytes 97 to 99 hold level, offset and flag, and the rest stay zero.
     */
    public byte[] toBytes() {
        int i;

        // With every port mode at 2, byte 0 packs as 2 | 8 | 32 | 128 = 170, which a Java byte
        // holds as -86.
        byte[] bytes = new byte[133];
        // four 2-bit port modes packed into the first byte
        bytes[0] = (byte) (portModes[0]
                | (portModes[1] & 3) << 2
                | (portModes[2] & 3) << 4
                | (portModes[3] & 3) << 6);
        // The flat table is overwritten from the groups here, so a change made only to channels,
        // without a later groupChannels call, does not reach the output.
        fromGroups();
        // three bytes per channel: packed mode/group/level, channel, sort key
        for (i = 0; i < 32; i++) {
            // Group takes bits 2-3 and level bits 4-6; for example mode 1, group 0, level 3 packs
            // to 1 | 0 | 48 = 49.
            bytes[1 + (i * 3)] = (byte) (channels[i].mode
                    | (channels[i].group & 3) << 2
                    | (channels[i].level & 7) << 4);
            bytes[2 + (i * 3)] = channels[i].channel;
            bytes[3 + (i * 3)] = channels[i].sortKey;
        }
        bytes[97] = level;
        bytes[98] = offset;
        bytes[99] = flag;
        return bytes;
    }

    /**
     * Copies port modes, the channel table, highValues and the three scalars from another
     * SmartkomConfig, then regroups; any other ParcelableItem type raises InvalidClassException
     * before anything is changed.
     */
    @Override
    public void copyFrom(ParcelableItem p) throws InvalidClassException {

        if (! (p instanceof SmartkomConfig)) {
            throw new InvalidClassException("Config_diff", "Invalid class");
        } else {
            SmartkomConfig cp = (SmartkomConfig) p;
            int i;

            for (i = 0; i < 4; i++) portModes[i] = cp.portModes[i];
            for (i = 0; i < 32; i++) {
                channels[i].channel = cp.channels[i].channel;
                channels[i].sortKey = cp.channels[i].sortKey;
                channels[i].mode = cp.channels[i].mode;
                channels[i].group = cp.channels[i].group;
                channels[i].level = cp.channels[i].level;
                highValues[i] = cp.highValues[i];
            }
            level = cp.level;
            offset = cp.offset;
            flag = cp.flag;
            groupChannels();
        }
    }

    // Rebuilds the flat channel table from the per-mode groups, in group order.
    public void fromGroups() {
        int i, j, k;

        // Each slot is first reset to the empty default, so slots past the last grouped entry end
        // up unused.
        for (i = 0; i < 32; i++) {
            channels[i].channel = 0;
            channels[i].sortKey = 0;
            channels[i].mode = 0;
            channels[i].group = 0;
            channels[i].level = 3;
        }
        i = 0;
        for (j = 0; j < 4; j++) {
            for (k = 0; k < channelGroups[j].size(); k++) {
                // After 32 entries are placed, the inner loop stops, and each later group breaks
                // on its first pass, so the table cannot overflow.
                if (i >= 32) break;
                channels[i].channel = ((ChannelEntry) channelGroups[j].get(k)).channel;
                channels[i].sortKey = ((ChannelEntry) channelGroups[j].get(k)).sortKey;
                channels[i].mode = ((ChannelEntry) channelGroups[j].get(k)).mode;
                channels[i].group = ((ChannelEntry) channelGroups[j].get(k)).group;
                channels[i].level = ((ChannelEntry) channelGroups[j].get(k)).level;
                i++;
            }
        }
    }

    // Sorts the used channels (non-zero sort key) into groups by their mode.
    public void groupChannels() {
        // Clears all four groups and refills them in table order, one new ChannelEntry built from
        // each used slot, so later edits to a group entry reach channels only when fromGroups
        // runs.
        int i, j;

        for (i = 0; i < 4; i++)
            channelGroups[i].clear();
        for (i = 0; i < 32; i++) {
            j = channels[i].sortKey;
            if (j != 0) {
                // The mode indexes the list directly, so it must be 0 to 3; fromBytes and
                // setChannel keep it there by masking with 3.
                channelGroups[channels[i].mode].add(new ChannelEntry(
                        channels[i].channel,
                        channels[i].sortKey,
                        channels[i].mode,
                        channels[i].group,
                        channels[i].level));
            }
        }
    }

    /**
     * Compares port modes, each channel's number, sort key, mode and group, and the three scalars;
     * kind and the read-back arrays take no part.
     */
    @Override
    public boolean equals(Object o) {
        if (! (o instanceof SmartkomConfig)) return false;

        SmartkomConfig c = (SmartkomConfig) o;
        boolean b = true;
        int i;

        if (portModes[0] != c.portModes[0]) b = false;
        if (portModes[1] != c.portModes[1]) b = false;
        if (portModes[2] != c.portModes[2]) b = false;
        if (portModes[3] != c.portModes[3]) b = false;
        for (i = 0; i < 32; i++) {
            if (channels[i].channel != c.channels[i].channel) b = false;
            if (channels[i].sortKey != c.channels[i].sortKey) b = false;
            if (channels[i].mode != c.channels[i].mode) b = false;
            if (channels[i].group != c.channels[i].group) b = false;
        }
        if (level != c.level) b = false;
        if (offset != c.offset) b = false;
        if (flag != c.flag) b = false;

        return b;
 
    }

    @Override
    public short getCommandCode() { return (short)100; }

    /**
     * Reverses the toBytes layout for bytes 0 to 99, so the array needs at least 100 bytes.
     */
    public void fromBytes(byte[] bytes) {
        int i;

        portModes[0] = (byte) (bytes[0] & 3);
        portModes[1] = (byte) ((bytes[0] & 12) >> 2);
        portModes[2] = (byte) ((bytes[0] & 48) >> 4);
        portModes[3] = (byte) ((bytes[0] & 192) >> 6);
        for (i = 0; i < 32; i++) {
            channels[i].mode = (byte) (bytes[1 + (i * 3)] & 3);
            channels[i].group = (byte) ((bytes[1+ (i * 3)] & 12) >> 2);
            // Mask 112 keeps bits 4-6, so level falls between 0 and 7 and bit 7 is dropped; the
            // packed byte 49 gives mode 1, group 0, level 3.
            channels[i].level = (byte) ((bytes[1 + (i * 3)] & 112) >> 4);
            channels[i].channel = bytes[2 + (i * 3)];
            channels[i].sortKey = bytes[3 + (i * 3)];
        }
        // Regrouping keeps channelGroups in step with the decoded table, so a following toBytes
        // encodes these channels rather than older groups.
        groupChannels();
        level = bytes[97];
        offset = bytes[98];
        flag = bytes[99];
    }

    /**
     * Checks port modes 0 to 2, every channel slot and the three scalars against the constructor
     * defaults; the table argument is not read.
     */
    public boolean isDefault(int table) {
        int i;

        for (i = 0; i <= 2; i++)
            if (portModes[i] != 2) return false;
        for (i = 0; i < 32; i++) {
            if (channels[i].mode != 0) return false;
            if (channels[i].group != 0) return false;
            if (channels[i].level != 3) return false;
            if (channels[i].channel != 0) return false;
            if (channels[i].sortKey != 0) return false;
        }
        if (level != 85) return false;
        if (offset != 0) return false;
        if (flag != 0) return false;
        return true;
    }

    /**
     * Range check using limits looked up for the given table: port and channel modes at most 2,
     * group 0, channel level 0 to 6, channel equal to its sort key, level 60 to 85, offset 0 to 5
     * and flag 0.
     */
    public boolean isValid(int table) {
        byte maxFreq = ConfigReferences.getFrameLength(table);
        byte minFreq = ConfigReferences.getRetryDelay(table);
        byte maxCFreq = ConfigReferences.getPollInterval(table);
        byte minCFreq = ConfigReferences.getResponseDelay(table) ;
        int i;

        for (i = 0; i < 4; i++) {
            if (portModes[i] > 2) return false;
        }
        for (i = 0; i < 32; i++) {
            if (channels[i].mode > 2) return false;
            if (channels[i].group != 0) return false;
            if (channels[i].level < 0 || channels[i].level > 6) return false;
            if (channels[i].channel != channels[i].sortKey) return false;
            if (channels[i].channel != 0) {
                // A non-zero channel must lie within the getPollInterval and getFrameLength limits
                // inclusive and must not fall strictly between the getResponseDelay and
                // getRetryDelay limits, all compared as signed bytes.
                if (channels[i].channel < maxCFreq
                        || channels[i].channel > maxFreq
                        || (channels[i].channel > minCFreq
                        && channels[i].channel < minFreq)) return false;
            }
        }
        if (level < 60 || level > 85) return false;
        if (offset < 0 || offset > 5) return false;
        if (flag != 0) return false;
        return true;
    }


    /**
     * Restores the constructor defaults, sets kind to table and reuses the existing arrays;
     * clearing the groups matches the table, since every sort key becomes zero.
     */
    public void reset(int table) {
        int i;

        kind = table;
        for (i = 0; i < 4; i++) portModes[i] = 2;
        for (i = 0; i < 32; i++) {
            channels[i].channel = 0;
            channels[i].sortKey = 0;
            channels[i].mode = 0;
            channels[i].group = 0;
            channels[i].level = 3;
        }
        channelGroups[0].clear();
        channelGroups[1].clear();
        channelGroups[2].clear();
        channelGroups[3].clear();
        level = 85;
        offset = 0;
        flag = 0;
        status = 0;
        for (i = 0; i < 4; i++) {
            firstFlags[i] = 0;
            secondFlags[i] = 0;
            levels[i] = 0;
        }
        for (i = 0; i < 32; i++) {
            lowValues[i] = 0;
            highValues[i] = 0;
        }
        for (i = 0; i < 32; i++) {
            firstPairs[i] = 0;
            secondPairs[i] = 0;
        }
        for (i = 0; i < 4; i++) {
            extraFirst[i] = 0;
            extraSecond[i] = 0;
        }
        extraFlag = 0;
    }

    /**
     * Clears the read-back data and sets every channel level back to 3, keeping each channel's
     * mode, group, number and sort key.
     */
    public void clearFlags() {
        int i;

        status = 0;
        for (i = 0; i < 4; i++) {
            firstFlags[i] = 0;
            secondFlags[i] = 0;
            levels[i] = 0;
        }
        for (i = 0; i < 32; i++) {
            channels[i].level = 3;
            lowValues[i] = 0;
            highValues[i] = 0;
        }
    }

    public void clearExtra() {
        int i;

        for (i = 0; i < 32; i++) {
            firstPairs[i] = 0;
            secondPairs[i] = 0;
        }
        for (i = 0; i < 4; i++) {
            extraFirst[i] = 0;
            extraSecond[i] = 0;
        }
        extraFlag = 0;
    }

    /**
     * Decodes a block of at least 69 bytes: status from byte 0, bytes 1 to 4 each split into bit
     * 0, bit 1 and bits 2-7, then 32 low values from byte 5 and 32 high values from byte 37.
     */
    public void readFlags(byte[] bytes) {
        int i;

        status = bytes[0];
        for (i = 0; i < 4; i++) {
            firstFlags[i] = (byte) (bytes[i + 1] & 1);
            secondFlags[i] = (byte) ((bytes[i + 1] & 2) >> 1);
            // Masking before the shift keeps the result non-negative: 0xFF gives flags 1 and 1 and
            // level 63.
            levels[i] = (byte) ((bytes[i + 1] & 252) >> 2);
        }
        System.arraycopy(bytes, 5, lowValues, 0, 32);
        System.arraycopy(bytes, 37, highValues, 0, 32);
    }

    /**
     * Reads 32 interleaved pairs from bytes 0 to 63, four more from bytes 64 to 71 and extraFlag
     * from byte 72, so the array needs at least 73 bytes.
     */
    public void readExtra(byte[] bytes) {
        int i, k;

        i = 0;
        for (k = 0; k < 32; k++) {
            firstPairs[k] = bytes[i];
            secondPairs[k] = bytes[1 + i];
            i += 2;
        }
        for (k = 0; k < 4; k++) {
            extraFirst[k] = bytes[i];
            extraSecond[k] = bytes[1 + i];
            i += 2;
        }
        extraFlag = bytes[i];
    }

    /**
     * Updates one slot from a 4-byte message: slot index, packed mode/group/level as in toBytes,
     * channel, sort key; shorter arrays and indexes of 32 or more are ignored, and the groups are
     * not rebuilt here.
     */
    public void setChannel(byte[] bytes) {
        int sequence;

        if (bytes.length < 4) return;
        // Reading the index unsigned turns a byte such as -1 into 255, which the bound check then
        // skips.
        sequence = bytes[0] & 0xFF;
        if (sequence < 32) {
            channels[sequence].mode = (byte) (bytes[1] & 3);
            channels[sequence].group = (byte) ((bytes[1] & 12) >> 2);
            channels[sequence].level = (byte) ((bytes[1] & 112) >> 4);
            channels[sequence].channel = bytes[2];
            channels[sequence].sortKey = bytes[3];
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The Parcel constructor reads these values in exactly this order, so a change to either must
     * be made in both.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int i;

        parcel.writeInt(kind);
        for (i = 0; i < 4; i++) parcel.writeByte(portModes[i]);
        for (i = 0; i < 32; i++) {
            parcel.writeByte(channels[i].channel);
            parcel.writeByte(channels[i].sortKey);
            parcel.writeByte(channels[i].mode);
            parcel.writeByte(channels[i].group);
            parcel.writeByte(channels[i].level);
        }
        parcel.writeByte(level);
        parcel.writeByte(offset);
        parcel.writeByte(flag);
        parcel.writeByte(status);
        for (i = 0; i < 4; i++) parcel.writeByte(firstFlags[i]);
        for (i = 0; i < 4; i++) parcel.writeByte(secondFlags[i]);
        for (i = 0; i < 4; i++) parcel.writeByte(levels[i]);
        for (i = 0; i < 32; i++) parcel.writeByte(lowValues[i]);
        for (i = 0; i < 32; i++) parcel.writeByte(highValues[i]);
        for (i = 0; i < 32; i++) {
            parcel.writeByte(firstPairs[i]);
            parcel.writeByte(secondPairs[i]);
        }
        for (i = 0; i < 4; i++) {
            parcel.writeByte(extraFirst[i]);
            parcel.writeByte(extraSecond[i]);
        }
        parcel.writeByte(extraFlag);
    }

    public SmartkomConfig(Parcel in) {
        int i;

        kind = in.readInt();
        portModes = new byte[4];
        for (i = 0; i < 4; i++) portModes[i] = in.readByte();
        channels = new ChannelEntry[32];
        for (i = 0; i < 32; i++) {
            channels[i] = new ChannelEntry();
            channels[i].channel = in.readByte();
            channels[i].sortKey = in.readByte();
            channels[i].mode = in.readByte();
            channels[i].group = in.readByte();
            channels[i].level = in.readByte();
        }
        channelGroups = new ArrayList[4];
        channelGroups[0] = new ArrayList();
        channelGroups[1] = new ArrayList();
        channelGroups[2] = new ArrayList();
        channelGroups[3] = new ArrayList();
        // Runs once the table and the four empty lists exist, since groupChannels needs both.
        groupChannels();
        level = in.readByte();
        offset = in.readByte();
        flag = in.readByte();
        status = in.readByte();
        firstFlags = new byte[4];
        for (i = 0; i < 4; i++) firstFlags[i] = in.readByte();
        secondFlags = new byte[4];
        for (i = 0; i < 4; i++) secondFlags[i] = in.readByte();
        levels = new byte[4];
        for (i = 0; i < 4; i++) levels[i] = in.readByte();
        lowValues = new byte[32];
        for (i = 0; i < 32; i++) lowValues[i] = in.readByte();
        highValues = new byte[32];
        for (i = 0; i < 32; i++) highValues[i] = in.readByte();
        firstPairs = new byte[32];
        secondPairs = new byte[32];
        for (i = 0; i < 32; i++) {
            firstPairs[i] = in.readByte();
            secondPairs[i] = in.readByte();
        }
        extraFirst = new byte[4];
        extraSecond = new byte[4];
        for (i = 0; i < 4; i++) {
            extraFirst[i] = in.readByte();
            extraSecond[i] = in.readByte();
        }
        extraFlag = in.readByte();
    }
}
