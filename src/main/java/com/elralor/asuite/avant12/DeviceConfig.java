/*
 * Holds one device configuration and converts it to and from a 116-byte block: 32 channel
 * settings, four input modes, a row of scalar bytes, a frequency table and separate adjustment
 * data. The channels array and the four groups lists describe the same settings in two shapes.
 * sortGroups sorts channels with a nonzero position into lists by polarity, and rebuildGroups
 * writes those lists back into channels packed from index 0. toBytes calls rebuildGroups first, so
 * the groups are what gets written, while the constructor, readBytes and copyFrom call sortGroups
 * to bring the groups up to date. Adjustment data arrives through setAdjustBytes, and single
 * channel or level updates arrive through updateEntry.
 */
package com.elralor.asuite.avant12;

import android.util.Log;

import app.dialog.AdjustUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class DeviceConfig {
    static final String[] MODE_NAMES = {
            "DEFAULT", "AUTO_BUTTON", "AUTO_APP", "AUTO_BUTTON_MODIF",
            "AUTO_APP_MODIF", "MANUAL", "STORED"
    };

    int mode;
    /**
     * This array always has 32 entries, and each index is a three-byte slot in the serialized
     * block; after rebuildGroups the slots follow group order.
     */
    SwitchSetting[] channels;
    /**
     * Four lists indexed by polarity and derived from channels by sortGroups. They hold copies, so
     * editing a list entry leaves channels unchanged until rebuildGroups runs.
     */
    ArrayList[] groups;
    byte enabled;
    byte level;
    byte slot;
    byte maxIndex;
    byte offset;
    byte limit;
    byte minSlot;
    byte reserved;
    byte count;
    /**
     * Four input modes, each defaulting to 2; isValid accepts at most 2.
     */
    byte[] inputModes;
    FrequencyTable table;

    byte stored;
    /**
     * lowBits, midBits and highBits are filled by setAdjustBytes from one byte per input: bit 0,
     * bit 1 and bits 2 to 7 respectively.
     */
    byte[] lowBits;
    byte[] midBits;
    byte[] highBits;
    byte[] extraA;
    byte[] extraB;
    byte[] firstCodes;
    byte[] secondCodes;
    /**
     * Per-channel levels, limited to 7 bits by setAdjustBytes.
     */
    byte[] levels;
    byte lastIndex;

    /**
     * Sets exactly the values isDefault tests for, so a new instance passes isDefault. Because
     * every position is 0, the sortGroups call leaves all four groups empty.
     */
    public DeviceConfig(int mode) {

        this.mode = mode;

        this.inputModes = new byte[4];
        for (int i0 = 0; i0 < 4; i0++) {
            this.inputModes[i0] = 2;
        }

        this.channels = new SwitchSetting[32];
        for (int i1 = 0; i1 < 32; i1++) {
            this.channels[i1] = new SwitchSetting();
            this.channels[i1].lnbType = 0;
            this.channels[i1].position = 0;
            this.channels[i1].polarity = 0;
            this.channels[i1].band = 0;
            // Tone mode 3 is the channel default that reset, resetMinor and isDefault also use.
            this.channels[i1].toneMode = 3;
        }

        this.groups = new ArrayList[4];
        this.groups[0] = new ArrayList();
        this.groups[1] = new ArrayList();
        this.groups[2] = new ArrayList();
        this.groups[3] = new ArrayList();

        this.enabled = 0;
        this.level = 5;
        this.slot = 0;
        this.maxIndex = 31;
        this.offset = 0;
        this.limit = 118;
        this.minSlot = 0;
        this.reserved = 0;
        this.count = 5;
        this.stored = 0;

        this.table = new FrequencyTable();

        this.lowBits = new byte[4];
        this.midBits = new byte[4];
        this.highBits = new byte[4];
        for (byte i2 = 0; i2 < 4; i2 = (byte) (i2 + 1)) {
            this.midBits[i2] = 0;
            this.lowBits[i2] = 0;
            this.highBits[i2] = 0;
        }

        this.levels = new byte[32];
        for (byte i3 = 0; i3 < 32; i3 = (byte) (i3 + 1)) {
            this.levels[i3] = 0;
        }

        this.lastIndex = 0;

        sortGroups();

        this.firstCodes = new byte[32];
        this.secondCodes = new byte[32];
        for (byte i4 = 0; i4 < 32; i4 = (byte) (i4 + 1)) {
            this.firstCodes[i4] = 0;
            this.secondCodes[i4] = 0;
        }

        this.extraA = new byte[4];
        this.extraB = new byte[4];
        for (byte i5 = 0; i5 < 4; i5 = (byte) (i5 + 1)) {
            this.extraA[i5] = 0;
            this.extraB[i5] = 0;
        }
    }

    /**
     * Copies input modes, channels, levels, enabled, level, limit, minSlot, reserved and count.
     * slot, maxIndex and offset are left to copyLimits, and the table to copyFields. The source
     * must have arrays of 32 and 4 entries, like every instance built here.
     */
    public void copyFrom(DeviceConfig source) {

        for (byte i0 = 0; i0 < 4; i0 = (byte) (i0 + 1)) {
            this.inputModes[i0] = source.inputModes[i0];
        }

        for (byte i1 = 0; i1 < 32; i1 = (byte) (i1 + 1)) {
            this.channels[i1].lnbType = source.channels[i1].lnbType;
            this.channels[i1].position = source.channels[i1].position;
            this.channels[i1].polarity = source.channels[i1].polarity;
            this.channels[i1].band = source.channels[i1].band;
            this.channels[i1].toneMode = source.channels[i1].toneMode;
            this.levels[i1] = source.levels[i1];
        }

        this.enabled = source.enabled;
        this.level = source.level;
        this.limit = source.limit;
        this.minSlot = source.minSlot;
        this.reserved = source.reserved;
        this.count = source.count;

        // Without this call the groups would still describe the old channels, and toBytes would
        // rebuild the channels from them.
        sortGroups();
    }

    public void copyLimits(DeviceConfig source) {
        this.slot = source.slot;
        this.maxIndex = source.maxIndex;
        this.offset = source.offset;
    }

    /**
     * The caller picks any of three independent parts to copy, and with all flags false nothing
     * changes. Copying the table moves entries, limit and control values, but not the start
     * frequency or the steps.
     */
    public void copyFields(DeviceConfig source, boolean copyConfig, boolean copyLimits, boolean copyTable) {
        if (copyConfig) {
            copyFrom(source);
        }

        if (copyLimits) {
            copyLimits(source);
        }

        if (copyTable) {
            this.table.copyFrom(source.table);
        }
    }

    /**
     * Clears every channel to the default, then copies the entries of groups 0, 1, 2 and 3 in turn
     * into consecutive slots. For example, two entries in group 0 and one in group 2 fill slots 0,
     * 1 and 2, leaving 3 to 31 at defaults. Channels with position 0 belong to no group, so they
     * come back as defaults.
     */
    public void rebuildGroups() {

        int index = 0;

        for (byte i0 = 0; i0 < 32; i0 = (byte) (i0 + 1)) {
            this.channels[i0].lnbType = 0;
            this.channels[i0].position = 0;
            this.channels[i0].polarity = 0;
            this.channels[i0].band = 0;
            this.channels[i0].toneMode = 3;
        }

        for (int i1 = 0; i1 < 4; i1++) {
            for (byte i2 = 0; i2 < this.groups[i1].size(); i2 = (byte) (i2 + 1)) {
                // Keeps to the 32-slot limit if the lists hold more than 32 entries in total.
                if (index >= 32) {
                    return;
                }
                this.channels[index].lnbType = ((SwitchSetting) this.groups[i1].get(i2)).lnbType;
                this.channels[index].position = ((SwitchSetting) this.groups[i1].get(i2)).position;
                this.channels[index].polarity = ((SwitchSetting) this.groups[i1].get(i2)).polarity;
                this.channels[index].band = ((SwitchSetting) this.groups[i1].get(i2)).band;
                this.channels[index].toneMode = ((SwitchSetting) this.groups[i1].get(i2)).toneMode;
                index++;
            }
        }
    }

    /**
     * Rebuilds the groups from scratch, so repeated calls give the same result. A positioned
     * channel's polarity indexes the four lists, so it must be 0 to 3. Each list is then ordered
     * by SwitchSetting's natural ordering.
     */
    public void sortGroups() {

        for (int i0 = 0; i0 < 4; i0++) {
            this.groups[i0].clear();
        }

        // channels with a position are grouped by their polarity
        for (byte i = 0; i < 32; i = (byte) (i + 1)) {
            // Channels at position 0 are treated as empty and left out of every group.
            if (this.channels[i].position != 0) {
                this.groups[this.channels[i].polarity].add(new SwitchSetting(this.channels[i].lnbType, this.channels[i].position, this.channels[i].polarity, this.channels[i].band, this.channels[i].toneMode));
            }
        }

        for (int i1 = 0; i1 < 4; i1++) {
            Collections.sort(this.groups[i1]);
        }
    }

    /**
     * Channel settings are compared through the sorted groups, not the channels array. level,
     * count, mode and the adjustment arrays take no part. The loop keeps going after a mismatch,
     * but the result matches returning at the first one.
     */
    @Override
    public boolean equals(Object other) {
        boolean equal = true;

        if (!(other instanceof DeviceConfig)) {
            return false;
        }

        DeviceConfig entry = (DeviceConfig) other;

        for (int i = 0; i < 4; i++) {
            if (this.inputModes[i] != entry.inputModes[i]) {
                equal = false;
            }

            // ArrayList.equals compares sizes and then the elements pairwise in order, using their
            // equals.
            if (!this.groups[i].equals(entry.groups[i])) {
                equal = false;
            }
        }

        if (this.enabled != entry.enabled) {
            equal = false;
        }

        if (this.slot != entry.slot) {
            equal = false;
        }

        if (this.maxIndex != entry.maxIndex) {
            equal = false;
        }

        if (this.offset != entry.offset) {
            equal = false;
        }

        if (this.limit != entry.limit) {
            equal = false;
        }

        if (this.minSlot != entry.minSlot) {
            equal = false;
        }

        if (this.reserved != entry.reserved) {
            equal = false;
        }

        if (!this.table.equals(entry.table)) {
            return false;
        }

        return equal;
    }

    /**
     * Layout of the 116 bytes: bytes 0 to 3 are the input modes; bytes 4 to 99 hold three bytes
     * per channel (flags, lnbType, position); bytes 100 to 108 hold enabled through count; bytes
     * 109 to 115 are zero. Channels are rebuilt from the groups first, so this call also rewrites
     * the channels array.
     */
    public byte[] toBytes() {
        byte[] out = new byte[116];

        for (int i = 0; i < 4; i++) {
            out[i] = this.inputModes[i];
        }

        rebuildGroups();

        for (int i2 = 0; i2 < 32; i2++) {
            // polarity in bits 0-1, band in bits 2-3, tone mode in bits 4-6
            int flags = ((this.channels[i2].band & 3) << 2) | (this.channels[i2].toneMode & 7) << 4 | this.channels[i2].polarity;
            // Channel 2 starts at byte 10, and channel 31 occupies bytes 97 to 99.
            int offset = (i2 * 3) + 4;
            out[offset + 0] = (byte) flags;
            out[offset + 1] = this.channels[i2].lnbType;
            out[offset + 2] = this.channels[i2].position;
        }

        out[100] = this.enabled;
        out[101] = this.level;
        out[102] = this.slot;
        out[103] = this.maxIndex;
        out[104] = this.offset;
        out[105] = this.limit;
        out[106] = this.minSlot;
        out[107] = this.reserved;
        out[108] = this.count;
        for (int i3 = 109; i3 < 116; i3++) {
            out[i3] = 0;
        }

        return out;
    }

    /**
     * Returns the group holding an entry that covers index, where an entry covers position through
     * position plus band. For example, position 5 with band 2 covers 5, 6 and 7. The first match
     * in group order wins, and -1 means nothing covers index.
     */
    public int groupOf(int index) {
        for (int i = 0; i < 4; i++) {
            Iterator it2 = this.groups[i].iterator();
            while (it2.hasNext()) {
                SwitchSetting entry = (SwitchSetting) it2.next();
                int tmp = entry.position;
                for (int i2 = 0; i2 <= entry.band; i2++) {
                    if (tmp + i2 == index) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Matches the array length that toBytes produces and readBytes reads.
     */
    public short byteLength() {
        return 116;
    }

    /**
     * True only when the fields hold constructor defaults. Only the first three input modes are
     * checked, and count, the table and the adjustment data are not examined. The channel loop
     * stops at the first channel that differs from the default.
     */
    public boolean isDefault(int mode) {
        boolean defaults = true;

        for (int i2 = 0; i2 <= 2; i2++) {
            if (this.inputModes[i2] != 2) {
                defaults = false;
                break;
            }
        }

        int i3 = 0;
        while (true) {
            if (i3 >= 32) {
                break;
            } else if (this.channels[i3].polarity != 0) {
                defaults = false;
                break;
            } else if (this.channels[i3].band != 0) {
                defaults = false;
                break;
            } else if (this.channels[i3].toneMode != 3) {
                defaults = false;
                break;
            } else if (this.channels[i3].lnbType != 0) {
                defaults = false;
                break;
            } else if (this.channels[i3].position != 0) {
                defaults = false;
                break;
            } else {
                i3++;
            }
        }
        if (this.enabled != 0) {
            defaults = false;
        }
        if (this.level != 5) {
            defaults = false;
        }
        if (this.slot != 0) {
            defaults = false;
        }
        if (this.maxIndex != 31) {
            defaults = false;
        }
        if (this.offset != 0) {
            defaults = false;
        }
        if (this.limit != 118) {
            defaults = false;
        }
        if (this.minSlot != 0) {
            defaults = false;
        }
        return this.reserved != 0 ? false : defaults;
    }

    /**
     * Checks each field against fixed ranges, and lnbType and position against the ranges
     * AdjustUtils gives for mode, returning false at the first failure. The fields are signed
     * bytes, so a stored 200 reads as -56 and fails a lower bound of 0.
     */
    public boolean isValid(int mode) {
        byte maxEntryPosition = AdjustUtils.getMaxEntryPosition(mode);
        byte maxSlotPosition = AdjustUtils.getMaxSlotPosition(mode);
        byte minSlotPosition = AdjustUtils.getMinSlotPosition(mode);
        byte minAdjIndex = AdjustUtils.getMinAdjIndex(mode);
        byte maxAdjIndex = AdjustUtils.getMaxAdjIndex(mode);

        for (int i = 0; i < 4; i++) {
            if (this.inputModes[i] > 2) {
                return false;
            }
        }

        for (int i2 = 0; i2 < 32; i2 = (byte) (i2 + 1)) {
            if (this.channels[i2].polarity > 4) {
                return false;
            }
            // Any nonzero band makes the configuration invalid in every mode.
            if (this.channels[i2].band != 0) {
                return false;
            }
            if (this.channels[i2].toneMode < 0 || this.channels[i2].toneMode > 6) {
                return false;
            }
            // A nonzero lnbType passes if it lies in minAdjIndex..maxAdjIndex or in
            // minSlotPosition..maxEntryPosition. Otherwise it is accepted only as the auto entry
            // (lnbType 1, position 1, band 0, polarity 3), and only in a mode where
            // AdjustUtils.isAutoEntryAllowed holds.
            if (this.channels[i2].lnbType != 0 && ((this.channels[i2].lnbType < minAdjIndex || this.channels[i2].lnbType > maxAdjIndex) && (this.channels[i2].lnbType < minSlotPosition || this.channels[i2].lnbType > maxEntryPosition))) {
                if (this.channels[i2].lnbType != 1 || this.channels[i2].position != 1 || this.channels[i2].band != 0 || this.channels[i2].polarity != 3 || !AdjustUtils.isAutoEntryAllowed(mode)) {
                    return false;
                }
            }
            // Applies the same test to position, except that its second range ends at
            // maxSlotPosition.
            if (this.channels[i2].position != 0 && ((this.channels[i2].position < minAdjIndex || this.channels[i2].position > maxAdjIndex) && (this.channels[i2].position < minSlotPosition || this.channels[i2].position > maxSlotPosition))) {
                if (this.channels[i2].lnbType != 1 || this.channels[i2].position != 1 || this.channels[i2].band != 0 || this.channels[i2].polarity != 3 || !AdjustUtils.isAutoEntryAllowed(mode)) {
                    return false;
                }
            }
        }

        if (this.enabled < 0 || this.enabled > 1) {
            return false;
        }
        if (this.level < 0 || this.level > 10) {
            return false;
        }
        if (this.slot < 0 || this.slot > 5) {
            return false;
        }
        if (this.maxIndex < 0 || this.maxIndex > 31) {
            return false;
        }
        if (this.offset < 0 || this.offset > 15) {
            return false;
        }
        // limit must lie between 90 and 118, and the default of 118 is the top of that range.
        if (this.limit < 90 || this.limit > 118) {
            return false;
        }
        if (this.minSlot < 0 || this.minSlot > 5) {
            return false;
        }
        if (this.reserved != 0) {
            return false;
        }
        // count has only an upper bound here.
        if (this.count > 6) {
            return false;
        }

        if (!this.table.isValid()) {
            return false;
        }

        return true;
    }

    /**
     * index is a group number from 0 to 3, that is, a polarity. An entry at position 1 counts as
     * automatic, matching the auto-entry pattern that isValid allows. This reads the groups, so
     * the result reflects channels only as of the last sortGroups.
     */
    public boolean hasAutoEntry(int index) {
        Iterator it = this.groups[index].iterator();
        while (it.hasNext()) {
            if (((SwitchSetting) it.next()).position == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns input modes, channels, scalars, the table and the adjustment data to defaults. It
     * empties the groups directly, which gives the same result sortGroups would give with every
     * position at 0.
     */
    public void reset(int mode) {

        this.mode = mode;

        for (byte i0 = 0; i0 < 4; i0 = (byte) (i0 + 1)) {
            this.inputModes[i0] = 2;
        }

        for (byte i1 = 0; i1 < 32; i1 = (byte) (i1 + 1)) {
            this.channels[i1].lnbType = 0;
            this.channels[i1].position = 0;
            this.channels[i1].polarity = 0;
            this.channels[i1].band = 0;
            this.channels[i1].toneMode = 3;
        }

        this.groups[0].clear();
        this.groups[1].clear();
        this.groups[2].clear();
        this.groups[3].clear();

        this.enabled = 0;
        this.slot = 0;
        this.maxIndex = 31;
        this.offset = 0;
        this.limit = 118;
        this.minSlot = 0;
        this.reserved = 0;
        this.count = 5;
        this.stored = 0;

        // The table's start frequency and steps survive this reset.
        this.table.reset();

        for (byte i2 = 0; i2 < 4; i2 = (byte) (i2 + 1)) {
            this.lowBits[i2] = 0;
            this.midBits[i2] = 0;
            this.highBits[i2] = 0;
        }

        for (byte i3 = 0; i3 < 32; i3 = (byte) (i3 + 1)) {
            this.levels[i3] = 0;
        }
        this.lastIndex = 0;

        for (byte i4 = 0; i4 < 32; i4 = (byte) (i4 + 1)) {
            this.firstCodes[i4] = 0;
            this.secondCodes[i4] = 0;
        }

        for (byte i5 = 0; i5 < 4; i5 = (byte) (i5 + 1)) {
            this.extraA[i5] = 0;
            this.extraB[i5] = 0;
        }
    }

    /**
     * Clears the adjustment data and sets every channel's tone mode back to 3 and level to 5.
     * Positions, lnbType, polarity, band and the other scalars stay as they are. The groups are
     * not rebuilt, so their copies keep the old tone modes until sortGroups runs.
     */
    public void resetMinor() {

        this.stored = 0;
        for (byte i0 = 0; i0 < 4; i0 = (byte) (i0 + 1)) {
            this.lowBits[i0] = 0;
            this.midBits[i0] = 0;
            this.highBits[i0] = 0;
            this.extraA[i0] = 0;
            this.extraB[i0] = 0;
        }

        for (byte i1 = 0; i1 < 32; i1 = (byte) (i1 + 1)) {
            this.channels[i1].toneMode = 3;
            this.levels[i1] = 0;
            this.firstCodes[i1] = 0;
            this.secondCodes[i1] = 0;
        }
        this.level = 5;

        this.lastIndex = 0;
    }

    /**
     * Layout: byte 0 is stored; bytes 1 to 4 are one packed byte per input; bytes 5 to 12 are
     * extraA/extraB pairs; bytes 13 to 76 are firstCodes/secondCodes pairs per channel; bytes 77
     * to 108 are levels; byte 109 is lastIndex. That makes 110 bytes in all. A shorter array is
     * logged and then throws ArrayIndexOutOfBoundsException partway through, with earlier fields
     * already changed.
     */
    public void setAdjustBytes(byte[] data) {

        if (data.length < 110) {
            Log.d("ASUITE", "config.setAdjustBytes() Number of bytes error : " + data.length);
        }

        this.stored = data[0];

        for (int i = 0; i < 4; i++) {
            this.lowBits[i] = (byte) (data[i + 1] & 1);
            this.midBits[i] = (byte) ((data[i + 1] & 2) >> 1);
            // Example: byte 0x0B gives lowBits 1, midBits 1 and highBits 2. Masking with 0xfc
            // before the shift keeps highBits between 0 and 63 even for negative bytes.
            this.highBits[i] = (byte) ((data[i + 1] & 0xfc) >> 2);
        }

        // offset reaches 13 after this loop, 77 after the codes and 109 after the levels.
        int offset = 5;
        for (int i2 = 0; i2 < 4; i2++) {
            this.extraA[i2] = data[offset];
            this.extraB[i2] = data[offset + 1];
            offset += 2;
        }

        for (int i3 = 0; i3 < 32; i3++) {
            this.firstCodes[i3] = data[offset];
            this.secondCodes[i3] = data[offset + 1];
            offset += 2;
        }

        for (int i4 = 0; i4 < 32; i4++) {
            // Bit 7 of each level byte is dropped.
            this.levels[i4] = (byte) (data[offset] & 127);
            offset++;
        }

        this.lastIndex = data[offset];
    }

    /**
     * Reverses toBytes for bytes 0 to 108, so it needs at least 109 bytes. Values are taken as raw
     * bytes without range checks, which are left to isValid.
     */
    public void readBytes(byte[] data) {

        for (byte i = 0; i < 4; i = (byte) (i + 1)) {
            this.inputModes[i] = data[i];
        }

        for (int i2 = 0; i2 < 32; i2++) {
            int index = (i2 * 3) + 4;
            this.channels[i2].polarity = (byte) (data[index + 0] & 3);
            this.channels[i2].band = (byte) ((data[index + 0] & 12) >> 2);
            // Example: flag byte 54 decodes to polarity 2, band 1 and toneMode 3.
            this.channels[i2].toneMode = (byte) ((data[index + 0] & 112) >> 4);
            this.channels[i2].lnbType = data[index + 1];
            this.channels[i2].position = data[index + 2];
        }

        // Regroups so the groups match the new channels; the 2-bit mask keeps polarity between 0
        // and 3, as sortGroups needs.
        sortGroups();

        this.enabled = data[100];
        this.level = data[101];
        this.slot = data[102];
        this.maxIndex = data[103];
        this.offset = data[104];
        this.limit = data[105];
        this.minSlot = data[106];
        this.reserved = data[107];
        this.count = data[108];
    }

    /**
     * The first byte picks the target. A value from 0 to 31 updates that channel from bytes 1 to 3
     * in the toBytes encoding, and 32 sets level from bits 4 to 6 of byte 1. Values above 32, or
     * fewer than 4 bytes, change nothing. The groups are not refreshed, and toBytes rebuilds
     * channels from them, so sortGroups must run before toBytes for a channel update to last.
     */
    public void updateEntry(byte[] data) {

        if (data.length >= 4 && data[0] < 32) {
            this.channels[data[0]].polarity = (byte) (data[1] & 3);
            this.channels[data[0]].band = (byte) ((data[1] & 12) >> 2);
            this.channels[data[0]].toneMode = (byte) ((data[1] & 112) >> 4);
            this.channels[data[0]].lnbType = data[2];
            this.channels[data[0]].position = data[3];
        } else if (data.length >= 4 && data[0] == 32) {
            this.level = (byte) ((data[1] & 112) >> 4);
        }
    }
}
